/*
 * Splits a short or int into bytes, high byte first: toBytes((short) 258) gives {1, 2}.
 */
package com.nd.dianjin.other;

/**
 * 数值转字节（大端序，与 DataInputStream 读法一致）
 */
public class ByteUtil {

	public static byte[] toBytes(short value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static byte[] toBytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}
