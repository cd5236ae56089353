/*
 * Builds a request whose outer JSON holds the public key, a sign, and a CipherUtil-encrypted body
 * of app and device details. The channel is static, shared by every instance, and sent only once
 * it is set to a non-empty string.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionIdRequest extends ServiceRequest {

    /**
     * Affects every later buildBody of any instance, since channel is static.
     */
    public static void setChannel(String channel) {
        SessionIdRequest.channel = channel;
    }

    private static String channel = "";

    public SessionIdRequest(Context context) {
        super(context);
        // Act 2001 with encryption byte 0. The outer JSON goes out as plain text, and only its
        // "body" field is encrypted.
        setAct((short) 2001);
        setEncryption((byte) 0);
    }

    @Override
    public byte[] buildBody() throws Exception {
        return buildSessionBody();
    }

    private byte[] buildSessionBody() throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("publickey", Context.MODE_PRIVATE);
        // A key saved in the private publickey preferences under key is used first, and otherwise
        // the built-in default. The result is kept in the inherited publicKey field.
        publicKey = preferences.getString(
                "key",
                "B60D4628BF8F98B4E85FA949DEDC393DD155F9115B59D4910E37116F4AB426F51E686701BD8B1509453A8485C40962AF05E5EECF11854675210432CA1ABBC305");

        // modulus 模 为 B60D4628BF8F98B4E85FA949DEDC393DD155F9115B59D4910E37116F4AB426F51E686701BD8B1509453A8485C40962AF05E5EECF11854675210432CA1ABBC305
        String publicExponent = "010001";

        JSONObject head = new JSONObject();
        try {
            head.put("publickey", publicKey);
            // sign is CipherUtil.key encrypted by RsaUtil with exponent publicExponent and modulus
            // publicKey. The inner body below is encrypted with CipherUtil.
            head.put(
                    "sign",
                    Base64Util.encode(RsaUtil.encrypt(CipherUtil.key.getBytes(), publicExponent, publicKey)
                    ));

            JSONObject body = new JSONObject();
            body.put("secret_id", secretId);
            // secret_key carries the inherited appId value, while secret_id carries secretId.
            body.put("secret_key", appId);
            body.put("sdk_version", "1.11");
            body.put("imsi", getImsi());
            body.put("imei", getImei());
            body.put("os", 4);
            body.put("model", android.os.Build.MODEL);
            body.put("version", android.os.Build.VERSION.RELEASE);
            body.put("country", Locale.getDefault().getCountry());
            body.put("language", Locale.getDefault().getLanguage());
            body.put("network", String.valueOf(getNetworkType()));
            // TextUtils.isEmpty is true for null as well as for an empty string, so
            // dianjin_channel is left out until setChannel is given a non-empty value.
            if (!TextUtils.isEmpty(channel)) {
                body.put("dianjin_channel", channel);
            }
            head.put(
                    "body",
                    Base64Util.encode(
                            CipherUtil.encrypt(body.toString().getBytes())
                    ));
            return head.toString().getBytes();
        } catch (JSONException e) {
        	Logger.error("GetSessionIdServiceRequest", e.toString());
            return null;
        }
    }

}
