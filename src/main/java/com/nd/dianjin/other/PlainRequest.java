/*
 * Sends only the common JSON from buildRequestJson, with no extra fields, encrypted with
 * CipherUtil and Base64 encoded, and leaves act and encryption to the caller.
 */
package com.nd.dianjin.other;

import android.content.Context;

import org.json.JSONObject;

public class PlainRequest extends ServiceRequest {

    public PlainRequest(Context context) {
        super(context);
    }

    @Override
    public byte[] buildBody() throws Exception {
        JSONObject body = buildRequestJson();
        byte[] bodyBytes = body.toString().getBytes();
        bodyBytes = CipherUtil.encrypt(bodyBytes);
        bodyBytes = Base64Util.encode(bodyBytes).getBytes();

        return bodyBytes;
    }
}
