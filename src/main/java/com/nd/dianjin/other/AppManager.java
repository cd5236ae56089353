/*
 * Turns download commands into Intents for DownloadService and keeps per-url download records in a
 * PreferenceStore file. The static flags are process-wide state: send refreshes dataDir before
 * each command, and clear resets the other flags through init. Each url has up to three keys,
 * prefixed status_, name_ and progress_. mark, saveProgress and removeRecord write them;
 * loadRecords, getStatus and getProgress read them back.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.Intent;

import com.nd.dianjin.appdownload.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载入口：把下载、暂停、继续、删除交给 DownloadService，
 * 并在 PreferenceStore 中保存 DownloadTaskManager 重启时恢复的下载记录。
 */
public class AppManager {

	/** 下载目录，由 getDownloadDir 设定 */
	public static String dataDir = "";
	/** 是否有任务正在下载（DownloadReceiver 维护） */
	public static boolean downloading = false;
	/** 正在下载的地址，没有时为 "" */
	public static String currentUrl = "";
	/** 宿主暂停时为 true，横幅不再轮换 */
	public static boolean isPaused = false;
	/** 静默模式：不发下载广播，除下载中外的按钮不可用 */
	public static boolean silent = false;

	private static final String PREF_NAME = "dianjin_download";
	private static final String KEY_STATUS = "status_";
	private static final String KEY_NAME = "name_";
	private static final String KEY_PROGRESS = "progress_";

	/** 一条下载记录 */
	public static class DownloadRecord {
		public String url;
		/**
		 * May be null when only a status key was stored for the url.
		 */
		public String name;

		public DownloadRecord(String url, String name) {
			this.url = url;
			this.name = name;
		}
	}

	public static void init() {
		// Resets only the in-memory flags; stored records and dataDir are left as they are.
		downloading = false;
		currentUrl = "";
		isPaused = false;
	}

	/**
	 * 平台销毁时调用：有下载在进行时让 DownloadService 暂停全部任务（记录保留，可继续），并复位状态
	 */
	public static void clear(Context context) {
		// Type 7 goes out only while a download runs, so clear does not start DownloadService when
		// there is nothing to stop.
		if (downloading) {
			send(context, 7, null, null);
		}
		init();
	}

	public static void startDownload(Context context, String url, String name) {
		send(context, 6, url, name);
	}

	public static void pauseDownload(Context context, String url) {
		send(context, 3, url, null);
	}

	public static void resumeDownload(Context context, String url) {
		send(context, 4, url, null);
	}

	public static void deleteDownload(Context context, String url) {
		send(context, 5, url, null);
	}

	/**
	 * type 即 DownloadService.onStartCommand 读的操作：3 暂停，4 继续，5 删除，6 添加，7 全部停止
	 */
	private static void send(Context context, int type, String url, String name) {
		// Recomputes dataDir before every command, so the static field is set even if nothing else
		// has called getDownloadDir in this process.
		getDownloadDir(context);
		Intent intent = new Intent(context, DownloadService.class);
		intent.setAction(DownloadService.actionName);
		intent.putExtra("type", type);
		// Extras are added only when given, so a command such as 7 carries just its type.
		if (url != null) {
			intent.putExtra("file_url", url);
		}
		if (name != null) {
			intent.putExtra("file_name", name);
		}
		context.startService(intent);
	}

	/**
	 * 下载目录：应用私有文件目录下的 download
	 */
	public static String getDownloadDir(Context context) {
		// The directory is not created here; DownloadTask creates it before writing.
		dataDir = context.getFilesDir().getAbsolutePath() + File.separator + "download";
		return dataDir;
	}

	/*
	 * 下载记录：每个地址存状态（downloading / waiting / pause）、名称和暂停时的进度
	 */
	private static PreferenceStore store(Context context) {
		return PreferenceStore.getInstance(context, PREF_NAME);
	}

	/**
	 * 所有有状态的下载记录
	 */
	public static List<DownloadRecord> loadRecords(Context context) {
		PreferenceStore store = store(context);
		List<DownloadRecord> records = new ArrayList<DownloadRecord>();
		// Only status_ keys mark a record, so a url whose status was removed is skipped even if
		// its name or progress key remains. The url is the key minus the prefix: status_abc gives
		// abc.
		for (String key : store.getAll().keySet()) {
			if (key.startsWith(KEY_STATUS)) {
				String url = key.substring(KEY_STATUS.length());
				// The name falls back to null when no name_ key exists, for example after
				// saveProgress for a url that was never marked.
				records.add(new DownloadRecord(url, store.getString(KEY_NAME + url, null)));
			}
		}
		return records;
	}

	public static String getStatus(Context context, String url) {
		return store(context).getString(KEY_STATUS + url, null);
	}

	public static String getProgress(Context context, String url) {
		return store(context).getString(KEY_PROGRESS + url, null);
	}

	/**
	 * 暂停：保存进度，状态记为 pause
	 */
	public static synchronized void saveProgress(Context context, String url, String progress) {
		// Synchronized together with mark and removeRecord, so two threads cannot interleave their
		// edits to one url's keys before commit.
		PreferenceStore store = store(context);
		store.putString(KEY_PROGRESS + url, progress);
		store.putString(KEY_STATUS + url, "pause");
		store.commit();
	}

	public static void markDownloading(Context context, String url, String name) {
		mark(context, url, name, "downloading");
	}

	public static void markWaiting(Context context, String url, String name) {
		mark(context, url, name, "waiting");
	}

	private static synchronized void mark(Context context, String url, String name, String status) {
		// Writes name and status in one commit. For an existing url it overwrites both and keeps
		// any saved progress.
		PreferenceStore store = store(context);
		store.putString(KEY_NAME + url, name);
		store.putString(KEY_STATUS + url, status);
		store.commit();
	}

	public static synchronized void removeRecord(Context context, String url) {
		PreferenceStore store = store(context);
		// All three keys are removed, so loadRecords no longer lists the url and getProgress
		// returns null.
		store.remove(KEY_STATUS + url);
		store.remove(KEY_NAME + url);
		store.remove(KEY_PROGRESS + url);
		store.commit();
	}
}
