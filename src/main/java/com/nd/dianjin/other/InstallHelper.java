/*
 * Asks the package manager whether apps are installed and hands downloaded apks to the system
 * installer. It also sets each AppBean's install state from the package manager and
 * DownloadListBean. installApk records the app in pendingInstall and starts the installer from the
 * Activity given to setContext when there is one. updateInstallState walks the three
 * AppBeanRegistry lists through refreshInstallState.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.Toast;

import com.nd.dianjin.other.AppStorageConfig.AppStatus;

import java.io.File;
import java.util.List;

/**
 * 安装辅助：检查应用是否已安装，调用系统安装器安装已下载的安装包，
 * 并按包管理器和下载列表刷新应用的安装状态。
 */
public class InstallHelper {

	/** 已交给系统安装器、等待安装的应用；界面回到前台时清空 */
	public static AppBean pendingInstall;

	/** 等待安装的按钮；积分墙回到前台时清空 */
	public static Button button;

	/** 启动安装器所用的 Activity（由积分墙设置） */
	private static Context activityContext;

	public static void setContext(Context context) {
		activityContext = context;
	}

	/**
	 * 应用是否已安装
	 */
	public static boolean isInstalled(Context context, String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for an unknown package, which means not
			// installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 应用第一次安装的时间（毫秒）；未安装时为 0
	 */
	public static long getInstallTime(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * 用系统安装器安装 url 下载的安装包。安装包不存在时返回 false，什么也不做。
	 */
	public static boolean installApk(Context context, String url) {
		File apk = new File(FileUtil.getFilePath(context, url));
		// Checked first, so the installer is never started on a missing file.
		if (!apk.isFile()) {
			Logger.warning("InstallHelper", "apk not found: " + apk);
			return false;
		}

		pendingInstall = AppBeanRegistry.getAppBean(url);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The package-archive MIME type makes the system installer handle the file.
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK lets the start succeed from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 有积分墙的 Activity 时从它启动，安装器返回后回到积分墙
		Context starter = activityContext != null ? activityContext : context;
		starter.startActivity(intent);
		return true;
	}

	/**
	 * 安装包已不存在：提示重新下载，并刷新安装状态
	 */
	public static void handleInstallFailure(Context context) {
		Toast.makeText(context, "安装包不存在，请重新下载", Toast.LENGTH_SHORT).show();
		updateInstallState(context);
	}

	/**
	 * 刷新 AppBeanRegistry 中所有应用的安装状态
	 */
	public static void updateInstallState(Context context) {
		refreshAll(context, AppBeanRegistry.appBeans);
		refreshAll(context, AppBeanRegistry.gameAppBeans);
		refreshAll(context, AppBeanRegistry.softwareAppBeans);
	}

	private static void refreshAll(Context context, List<AppBean> beans) {
		for (AppBean bean : beans) {
			refreshInstallState(context, bean);
		}
	}

	/**
	 * 刷新一个应用的安装状态：已安装以包管理器为准；否则取下载列表中的记录
	 * （暂停、下载中，或安装包仍在时的已下载未安装），并让记录此后更新这个应用；都没有则为未安装。
	 */
	public static void refreshInstallState(Context context, AppBean bean) {
		// The package manager wins over any download record: an installed app shows as installed
		// even if its record still says downloading.
		if (isInstalled(context, bean.getPackageName())) {
			bean.setAppInstallState(AppStatus.APP_INSTALLED);
			return;
		}

		String url = bean.getDownloadUrl();
		DownloadBean record = DownloadListBean.getInstance().getDownloadBeanByUrl(url);
		// A missing record gives a null state, which matches none of the cases below, so
		// record.getProgress is reached only when a record exists.
		AppStatus state = record == null ? null : record.getAppBean().getAppInstallState();
		// A downloaded-not-installed record counts only while its apk still exists. If the file
		// was deleted, the app falls back to not installed with progress 0.
		if (state == AppStatus.APP_DOWNLOADING || state == AppStatus.APP_DOWNLOAD_PAUSE
				|| (state == AppStatus.APP_DOWNLOADED_NOT_INSTALL && FileUtil.exists(context, url))) {
			bean.setAppInstallState(state);
			bean.setProgress(record.getProgress());
			record.setAppBean(bean);
		} else {
			bean.setAppInstallState(AppStatus.APP_NOT_INSTALLED);
			bean.setProgress(0);
		}
	}
}
