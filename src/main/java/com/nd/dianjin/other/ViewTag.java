/*
 * A plain holder pairing a download URL with the name of whoever registered the view. Both fields
 * stay null until set.
 */
package com.nd.dianjin.other;

/**
 * DownloadReceiver 给注册的 View 设置的标记：下载地址和注册者名称
 */
public class ViewTag {
	private String url;
	private String parentName;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}
}
