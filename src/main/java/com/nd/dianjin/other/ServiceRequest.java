/*
 * Base for request bodies: subclasses supply buildBody, and the class holds the per-request head
 * fields (encryption, act, protocol, error code). Session id, secret id, appId and channel are
 * static, so every request in the process shares them. buildRequestJson gathers device and network
 * details, with fallbacks from the device id to a MAC-derived id.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServiceRequest {
	protected int offerAppId;

	protected Context context;

	private byte encryption = 0;

	private short act = 1;

	private short protocol = 2; // 协议版本

	/**
	 * Static and shared by all requests; setSessionId replaces the array for every later request.
	 */
	protected static byte[] sessionId = new byte[32];
	
	public static String channel;
	
	static{
		CipherUtil.init(24);
		sessionId = "00000000000000000000000000000000".getBytes();
	}

	private int errorCode;

	/**
	 * getHead returns this array itself, not a copy.
	 */
	private byte[] head = new byte[23];

	protected static int secretId;

	protected static String appId;

	protected String publicKey;

	public ServiceRequest(Context context) {
		this.context = context;
	}

	public void setOfferAppId(int offerAppId) {
		this.offerAppId = offerAppId;
	}

	public byte getEncryption() {
		return encryption;
	}

	public void setEncryption(byte encryption) {
		this.encryption = encryption;
	}

	public static byte[] getSessionId() {
		return sessionId;
	}

	public static void setSessionId(byte[] newSessionId) {
		// newSessionId must be non-null; toString on an array logs its identity, not its bytes.
		Logger.info("AbstractServiceRequest","setSessionId调用了" + newSessionId.toString());
		sessionId = newSessionId;
	}

	public byte[] getHead() {
		return head;
	}

	public static void setSecretId(int secretid) {
		secretId = secretid;
	}

	public static int getSecretId() {
		return secretId;
	}

	public static void setAppId(String id) {
		appId = id;
	}

	public static String getAppId() {
		return appId;
	}

	public abstract byte[] buildBody() throws Exception;

	public short getProtocol() {
		return protocol;
	}

	public void setAct(short act) {
		this.act = act;
	}

	public short getAct() {
		return act;
	}

	public void setErrorCode(int code) {
		this.errorCode = code;
	}

	public void handleResponse(JSONObject jsonObject, Handler uiHandler) {
		// do nothing
	}

	/**
	 * Returns null if any put throws JSONException. os is always 4, and simulator is 1 only when
	 * Build.MODEL is exactly "sdk", otherwise 2. interference is a new 32-character random string
	 * on each call.
	 */
	protected JSONObject buildRequestJson() {
		JSONObject res = new JSONObject();
		try {
			res.put("secret_id", secretId);

			res.put("imei", getImei());

			res.put("os", 4);

			res.put("model", Build.MODEL);

			res.put("version", Build.VERSION.RELEASE);

			res.put("network", getNetworkType());

			res.put("simulator", Build.MODEL.equals("sdk") ? 1 : 2);

			// 干扰码
			res.put("interference", randomString(32));

			return res;
		} catch (JSONException e) {
			Logger.error("AbstractServiceRequest", e.toString());
		}
		return null;
	}

	/**
	 * If getDeviceId returns null, the toLowerCase call throws inside the try. This, like an empty
	 * id, falls back to getMacDerivedId.
	 */
	protected String getImei() {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;
		try {
			imei = telephonyManager.getDeviceId().toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(imei)) {
			imei = getMacDerivedId();
			return imei;
		} else {
			Logger.info("imei", "imei--->" + imei);
			return imei;
		}
	}

	/**
	 * Uses the subscriber id when it is non-empty, otherwise the same MAC-derived id as getImei.
	 */
	protected String getImsi() {
		String imsi = null;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			imsi = telephonyManager.getSubscriberId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (imsi != null && !imsi.equals("")) {
			return imsi;
		} else {
			imsi = getMacDerivedId();
		}

		return imsi;
	}

	/**
	 * Joins the MAC's hex pairs and appends "000". Example: "12:34:56:78:9a:bc" becomes
	 * "123456789abc000", 15 characters.
	 */
	protected String getMacDerivedId() {
		final int MAC_LENGTH = 15;
		StringBuffer mac = new StringBuffer(MAC_LENGTH);
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		String addr = info.getMacAddress();
		// With WiFi off there may be no address: the id is then the suffix alone.
		String[] macs = addr == null ? new String[0] : addr.split(":");
		for (int i = 0; i < macs.length; i++) {
			mac.append(macs[i]);
		}
		return mac.toString() + "000";
	}

	protected int getNetworkType() {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 1 = wifi, 2 = any other network
		int network = 2;
		// A null ConnectivityManager or no active network also gives 2.
		if (connectivity != null
				&& connectivity.getActiveNetworkInfo() != null
				&& connectivity.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
			network = 1;
		}
		return network;
	}

	/**
	 * nextInt(36) already returns 0 to 35, so each pass appends one character and the loop runs
	 * exactly length times. A length of 0 gives "". Each call seeds its own Random.
	 */
	public static String randomString(int length) {
		int i;
		int count = 0;
		char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
		int maxLength = chars.length;
		StringBuffer randomString = new StringBuffer();
		Random random = new Random();
		while (count < length) {
			i = Math.abs(random.nextInt(maxLength));
			if (i >= 0 && i < maxLength) {
				randomString.append(chars[i]);
				count++;
			}
		}
		return randomString.toString();
	}

}
