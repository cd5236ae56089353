/*
 * Serializable pairing of an app model with its download URL. The URL is copied from the model
 * once, at construction, and can later change on its own, while progress reads and writes pass
 * straight through to the model.
 */
package com.nd.dianjin.other;

import java.io.Serializable;

public class DownloadBean implements Serializable {
	private static final long serialVersionUID = 8237834787823478234L;
	private String mDownloadUrl;//网址URL
	private AppBean mAppBean;//Model类
	
	public AppBean getAppBean() {
		return mAppBean;
	}
	
	public void setAppBean(AppBean appBean) {
		this.mAppBean = appBean;
	}
	
	public DownloadBean(AppBean appBean) {
		this.mAppBean = appBean;
		// Reads the URL from appBean, so a null model fails here; a later setAppBean does not
		// refresh the URL.
		this.mDownloadUrl = appBean.getDownloadUrl();
	}
	
	public String getDownloadUrl() {
		return mDownloadUrl;
	}
	
	public void setDownloadUrl(String downloadUrl) {
		this.mDownloadUrl = downloadUrl;
	}
	
	/**
	 * 
	 * <br><b>Function</b>: getProgress
	 * <br>功能描述：获取当前任务进度
	 * <br>
	 * @return int
	 */
	public int getProgress(){
		return mAppBean.getProgress();
	}
	/**
	 * 
	 * <br><b>Function</b>: setProgress
	 * <br>功能描述：设置当前任务进度
	 * <br>
	 * @param progress
	 */
	public void setProgress(int progress){
		mAppBean.setProgress(progress);
	}
}
