/*
 * Builds its body as the common JSON plus app_id, then encrypts it with CipherUtil and Base64
 * encodes it.
 */
package com.nd.dianjin.other;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Act 2003, encryption byte 2. Reports an install, sending the inherited offerAppId field as app_id.
 */
public class ReportInstallCompleteRequest extends ServiceRequest {

    public ReportInstallCompleteRequest(Context context) {
        super(context);
        setAct((short) 2003);
        setEncryption((byte) 2);
    }

    @Override
    public byte[] buildBody() throws Exception {
        JSONObject body = buildRequestJson();
        byte[] bodyBytes = buildBody(body);
        bodyBytes = CipherUtil.encrypt(bodyBytes);
        bodyBytes = Base64Util.encode(bodyBytes).getBytes();

        return bodyBytes;
    }

    private byte[] buildBody(JSONObject body) {
        try {
            // offerAppId is read only when buildBody runs, so it has to be set before the request
            // is sent.
            body.put("app_id", offerAppId);
            return body.toString().getBytes();
        } catch (JSONException e) {
        	Logger.error("ReportInstallCompleteRequest", e.toString());
            return null;
        }
    }
}
