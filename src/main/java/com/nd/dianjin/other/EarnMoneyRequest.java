package com.nd.dianjin.other;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class EarnMoneyRequest extends ServiceRequest {

    private long activatingTime;

    public void setActivatingTime(long activatingTime) {
        this.activatingTime = activatingTime;
        Logger.debug("EarnMMoneyRequest", "activatingTime=" + activatingTime);
    }

    public EarnMoneyRequest(Context context) {
        super(context);
        // Fixed to version 2004 and encryption byte 2, which NetworkRequester writes into the
        // frame header.
        setVersion((short) 2004);
        setEncryption((byte) 2);
    }

    @Override
    public byte[] buildBody() throws Exception {
        byte[] bodyBytes = null;
        JSONObject body = buildRequestJson();
        bodyBytes = buildBody(body);
        bodyBytes = CipherUtil.encrypt(bodyBytes);
        bodyBytes = Base64Util.encode(bodyBytes).getBytes();

        return bodyBytes;
    }

    private byte[] buildBody(JSONObject body) {
        try {
            // app_id comes from the inherited type field, and action is always 1.
            body.put("app_id", type);
            body.put("activetime", activatingTime);
            body.put("action", 1);
            return body.toString().getBytes();
        } catch (JSONException e) {
        	Logger.error("EarnMMoneyRequest", e.toString());
            return null;
        }
    }
}
