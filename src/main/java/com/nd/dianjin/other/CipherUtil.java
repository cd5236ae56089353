/*
 * Holds one process-wide random key string and encrypts bytes with DESede in ECB mode with PKCS5
 * padding under that key. init creates a key only once, while generateKey always replaces it.
 * encrypt uses whatever key is current, so one of them must run first; until then key is null.
 */
package com.nd.dianjin.other;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES加密，密钥为随机生成的字符串，会话请求时用RSA发给服务器
 */
public class CipherUtil {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	public static String key;

	/** 生成第一个密钥 */
	public static void init(int length) {
		if (key == null) {
			generateKey(length);
		}
	}

	/** 生成新的随机密钥 */
	public static void generateKey(int length) {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		key = sb.toString();
	}

	public static byte[] encrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		// The key string's bytes are the raw key, so the length passed to init decides whether
		// DESede accepts it.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "DESede"));
		return cipher.doFinal(data);
	}
}
