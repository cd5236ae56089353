package com.nd.dianjin.other;

/**
 * 下载任务的回调，均在主线程执行
 */
public interface DownloadListener {
	/** 进度（百分比）变化 */
	void onProgress(DownloadTask task);

	/** 任务开始下载 */
	void onStarted(DownloadTask task);

	/** 任务结束：0 完成，1 空间不足，4 文件已存在，其他为网络错误 */
	void onResult(DownloadTask task, int errorCode);
}
