/*
 * Encrypts a byte array with an RSA public key built from an exponent and a modulus given as
 * hexadecimal strings.
 */
package com.nd.dianjin.other;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA公钥加密（PKCS#1填充），公钥由十六进制的指数和模给出
 */
public class RsaUtil {

	public static byte[] encrypt(byte[] data, String exponentHex, String modulusHex) throws Exception {
		// Both strings are parsed in base 16, and a non-hex character throws
		// NumberFormatException. The spec takes the modulus first.
		RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulusHex, 16), new BigInteger(exponentHex, 16));
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// PKCS#1 padding uses 11 bytes, so a 1024-bit modulus accepts at most 117 bytes of data,
		// and longer input throws.
		return cipher.doFinal(data);
	}
}
