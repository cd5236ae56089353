/*
 * Builds an encrypted request that reports an activation for the offer app. The common JSON gets
 * app_id, activetime and action, then it is encrypted with CipherUtil and Base64 encoded.
 */
package com.nd.dianjin.other;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class EarnMoneyRequest extends ServiceRequest {

    private long activatingTime;

    /**
     * The value is read only when buildBody runs, so it has to be set before the request is sent.
     */
    public void setActivatingTime(long activatingTime) {
        this.activatingTime = activatingTime;
        Logger.debug("EarnMMoneyRequest", "activatingTime=" + activatingTime);
    }

    public EarnMoneyRequest(Context context) {
        super(context);
        // Fixed to act 2004 and encryption byte 2, which NetworkRequester writes into the
        // frame header.
        setAct((short) 2004);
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
            // app_id comes from the inherited offerAppId field, and action is always 1.
            body.put("app_id", offerAppId);
            body.put("activetime", activatingTime);
            body.put("action", 1);
            return body.toString().getBytes();
        } catch (JSONException e) {
        	Logger.error("EarnMMoneyRequest", e.toString());
            return null;
        }
    }
}
