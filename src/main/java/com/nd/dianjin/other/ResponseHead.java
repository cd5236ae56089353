/*
 * Holds the response-header fields as the setters fill them in. getStatus reduces the encryption
 * byte to 0 for an empty response and to 1 for any other value.
 */
package com.nd.dianjin.other;

/**
 * 响应头：加密方式（0 无内容, 1 gzip, 2 明文）、协议版本、act、错误码
 */
public class ResponseHead {
	private byte encryption;
	private short version;
	private int act;
	private int errorCode;

	public byte getEncryption() {
		return encryption;
	}

	public void setEncryption(byte encryption) {
		this.encryption = encryption;
	}

	public void setVersion(short version) {
		this.version = version;
	}

	public int getAct() {
		return act;
	}

	public void setAct(int act) {
		this.act = act;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/** 0 表示响应没有内容，此时错误码即结果 */
	public int getStatus() {
		// Any non-zero encryption value gives 1, not only 1 or 2.
		return encryption == 0 ? 0 : 1;
	}
}
