package com.nd.dianjin.other;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for one app's detail. setAppId stores into detailAppId, and that value is sent as app_id.
 * Act and encryption are not set in this class.
 */
public class GetAppDetailRequest extends ServiceRequest {
    private String logTag = "GetAppDetailRequest";

    private int detailAppId;

    public int getDetailAppId() {
        return detailAppId;
    }

    /**
     * 应用Id
     * 
     * @param appId
     *            应用Id
     */
    public void setAppId(int appId) {
        this.detailAppId = appId;
    }

    public GetAppDetailRequest(Context context) {
        super(context);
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
            body.put("app_id", getDetailAppId());
            return body.toString().getBytes();
        } catch (JSONException e) {
        	Logger.error(logTag, e.toString());
            return null;
        }
    }
}
