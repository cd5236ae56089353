package com.nd.dianjin.other;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for one app's detail. setAppId stores into appId2, and that value is sent as app_id.
 * Version and encryption are not set in this class.
 */
public class GetAppDetailRequest extends ServiceRequest {
    private String logTag = "GetAppDetailRequest";

    private int appId2;

    public int getAppId2() {
        return appId2;
    }

    /**
     * 应用Id
     * 
     * @param appId
     *            应用Id
     */
    public void setAppId(int appId) {
        this.appId2 = appId;
    }

    public GetAppDetailRequest(Context context) {
        super(context);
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
            body.put("app_id", getAppId2());
            return body.toString().getBytes();
        } catch (JSONException e) {
        	Logger.error(logTag, e.toString());
            return null;
        }
    }
}
