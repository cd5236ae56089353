package com.nd.dianjin.other;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries an order serial and an amount. Act and encryption are not set in this class.
 */
public class ConsumeRequest extends ServiceRequest {

    private String orderSerial;
    private float amount;

    /**
     * 消费订单号
     * 
     * @param orderSerial
     *            消费订单号
     */
    public void setOrderSerial(String orderSerial) {
        this.orderSerial = orderSerial;
    }

    /**
     * 消费数额
     * 
     * @param amount
     *            消费数额
     */
    public void setAmount(float amount) {
        this.amount = amount;
    }

    public ConsumeRequest(Context context) {
        super(context);
    }

    /**
     * Body pipeline: base JSON from buildRequestJson, then the extra fields, CipherUtil
     * encryption, and finally Base64 text as bytes.
     */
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
            body.put("order_serial", orderSerial);
            body.put("amount", amount);
            // action echoes the request act.
            body.put("action", getAct());
            return body.toString().getBytes();
        } catch (JSONException e) {
        	Logger.error("ConsumeRequest", e.toString());
            return null;
        }
    }
}
