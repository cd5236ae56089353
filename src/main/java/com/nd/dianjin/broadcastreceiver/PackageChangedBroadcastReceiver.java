/*
 * Turns a package broadcast into an offer-wall reward report and cleans up the matching download
 * record. onReceive takes the package name from the intent's data URI and passes it to
 * handlePackageChanged. That method finds the package's launcher activities and its download
 * record, then, if the record belongs to OfferAppAdapter.selectedAppId, starts a two-step server
 * exchange. ReportInstallListener handles the install report; on code 0 it sends an
 * EarnMoneyRequest, whose EarnMoneyListener shows the result and, on success, launches the app.
 * Both listeners report to the static activatedListener, which must be set beforehand to receive
 * an error or a success with the reward amount.
 */
package com.nd.dianjin.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import com.nd.dianjin.DianJinPlatform;
import com.nd.dianjin.listener.AppActivatedListener;
import com.nd.dianjin.other.AppBean;
import com.nd.dianjin.other.AppStorageConfig;
import com.nd.dianjin.other.DownloadBean;
import com.nd.dianjin.other.DownloadListBean;
import com.nd.dianjin.other.EarnMoneyRequest;
import com.nd.dianjin.other.FileUtil;
import com.nd.dianjin.other.InstallHelper;
import com.nd.dianjin.other.Logger;
import com.nd.dianjin.other.OfferAppAdapter;
import com.nd.dianjin.other.ReportInstallCompleteRequest;
import com.nd.dianjin.other.RequestHelper;
import com.nd.dianjin.webservice.WebServiceListener;

import java.util.List;

/**
 * 
 * 广播接收者的作用；监听应用包的更改，进而调用积分墙的接口进行积分上报。
 * 
 */
public class PackageChangedBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Static, so every receiver instance and both inner listeners share one callback; while it is
	 * null, results are only shown as toasts.
	 */
	private static AppActivatedListener activatedListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info("PackagedChangedBroadcastReceiver", "onReceive()>>");

		// Package broadcasts carry a package: URI, whose scheme-specific part is the bare package
		// name.
		String packageName = intent.getData().getSchemeSpecificPart();
		handlePackageChanged(context, packageName);
	}

	/**
	 * Replaces any earlier listener; passing null stops the callbacks.
	 */
	public static void setActivatedListener(AppActivatedListener listener) {
		activatedListener = listener;
	}

	// 处理已安装的应用：上报安装并删除安装包
	public void handlePackageChanged(Context context,
			final String packageName) {
		Logger.debug("PackagedChangedBroadcastReceiver", "runApplication执行--packagename="
				+ packageName + "----");

		PackageManager pm = context.getPackageManager();
		try {
			// Every launcher activity on the device is queried and then filtered by package. A
			// package with no launcher entry is skipped entirely, including the installer-file
			// cleanup below.
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// 获取应用的intent
			List<ResolveInfo> resolves = pm.queryIntentActivities(intent, 0);
			for (ResolveInfo ri : resolves) {
				// The body runs once for each launcher activity of the package. The activity name
				// taken here is the one launchActivity later starts.
				if (packageName.equals(ri.activityInfo.applicationInfo.packageName)) {
					String activity = ri.activityInfo.name;
					// A null record means the package was not downloaded through this list, so
					// nothing more is done for it.
					final DownloadBean downloadBean = DownloadListBean
							.getInstance().getDownloadBeanByPackageName(
									packageName);
					if (null != downloadBean) {

						// 如果是设定的应用，由积分墙进行积分上报
						if (downloadBean.getAppBean().getId() == OfferAppAdapter.selectedAppId) {
							// The report is sent only when this app is the offer currently
							// selected in OfferAppAdapter.
							reportInstallForReward(context, packageName,activity, downloadBean.getAppBean());
						}

						// 把安装包删除
						AppStorageConfig.AppStatus status = downloadBean.getAppBean()
								.getAppInstallState();
						// Cleanup runs only for records still marked downloaded-not-installed. The
						// record is removed and the list saved before the file at the download URL
						// is deleted.
						if (status == AppStorageConfig.AppStatus.APP_DOWNLOADED_NOT_INSTALL) {
							DownloadListBean.getInstance().removeDownloadBean(
									downloadBean);
							DownloadListBean.getInstance().save();

							// 删除安装包
							FileUtil.delete(context,
									downloadBean.getAppBean()
											.getDownloadUrl());
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.error("PackagedChangedBroadcastReceiver", "自动打开失败");
		}
	}

	// 报告安装，从而获取奖励。
	private void reportInstallForReward(Context context,
			final String packageName,final String activity, final AppBean appBean) {
		Logger.debug("PackagedChangedBroadcastReceiver", "earnMMoney方法执行");

		// The id sent is selectedAppId read at call time. The caller has just checked that it
		// equals the bean's id.
		ReportInstallCompleteRequest request = new ReportInstallCompleteRequest(context);
		request.setOfferAppId(OfferAppAdapter.selectedAppId);
		RequestHelper helper = new RequestHelper();
		// The listener carries the package, activity and bean so that the follow-up reward request
		// can be built from the response.
		ReportInstallListener listener = new ReportInstallListener(context,packageName,activity,appBean);
		helper.request(context, request, listener);
	}

	// 实现报告安装集成的服务监听器
	class ReportInstallListener extends WebServiceListener {
		private Context context;
		AppBean appBean;
		String packageName;
		
		String activity;

		public ReportInstallListener(Context context,String packageName,String activity, AppBean appBean) {
			this.context = context;
			this.packageName = packageName;
			this.activity = activity;
			this.appBean = appBean;
		}

		@Override
		public void onResponse(int responseCode, Object data) {
			Logger.debug("PackagedChangedBroadcastReceiver", "ReportInstallListener的onResponse方法执行responseCode="
					+ responseCode);
			// Only code 0 continues to the reward request. Codes 3000, 3001 and all others show a
			// toast and report APP_ACTIVATED_ERROR with a reward of 0.
			switch (responseCode) {
			case 0:
				EarnMoneyRequest req = new EarnMoneyRequest(context);
				req.setOfferAppId(appBean.getId());
				// The activation time sent to the server is the package's install time as read by
				// InstallHelper.
				long activatingTime = InstallHelper.getInstallTime(context,packageName);
				req.setActivatingTime(activatingTime);
				RequestHelper helper = new RequestHelper();
				EarnMoneyListener listener = new EarnMoneyListener(context, packageName, activity, appBean);
				helper.request(context, req, listener);
				break;
			case 3000:
				Toast.makeText(context, "本手机已安装过该应用，不再奖励！", Toast.LENGTH_SHORT)
						.show();
				if (activatedListener != null) {
					activatedListener.onAppActivatedResponse(
							DianJinPlatform.APP_ACTIVATED_ERROR, 0.0F);
				}
				break;
			case 3001:
				Toast.makeText(context, "由于网络原因，程序激活失败，请检查网络连接！",
						Toast.LENGTH_SHORT).show();
				if (activatedListener != null) {
					activatedListener.onAppActivatedResponse(
							DianJinPlatform.APP_ACTIVATED_ERROR, 0.0F);
				}
				break;
			default:
				Toast.makeText(context, "应用激活失败", Toast.LENGTH_SHORT).show();
				if (activatedListener != null) {
					activatedListener.onAppActivatedResponse(
							DianJinPlatform.APP_ACTIVATED_ERROR, 0.0F);
				}
				break;
			}
		}

	}

	// 侦听请求的类
	class EarnMoneyListener extends WebServiceListener {

		private Context context;
		AppBean appBean;
		String packageName;
		String activity;

		public EarnMoneyListener(Context context, String packageName,String activity,
				AppBean appBean) {
			this.context = context;
			this.packageName = packageName;
			this.activity = activity;
			this.appBean = appBean;
		}

		// onResponse方法中处理获得的数据
		@Override
		public void onResponse(int responseCode, Object data) {
			Logger.debug("PackagedChangedBroadcastReceiver",
					"EarnMoneyServiceListener的onResponse方法执行responseCode="
							+ responseCode);
			Logger.debug("PackagedChangedBroadcastReceiver",
					"EarnMoneyServiceListener方法responseCode=" + responseCode);
			switch (responseCode) {
			case 0:
				Toast.makeText(context, "获取奖励成功", Toast.LENGTH_SHORT).show();
				long activatingTime = InstallHelper.getInstallTime(context,packageName);
				appBean.setActivationTime(activatingTime);
				if(activatedListener!=null){
					activatedListener.onAppActivatedResponse(DianJinPlatform.APP_ACTIVATED_SUCESS, appBean.getMoney());
				}
				launchActivity(context, packageName, activity);
				break;
			// Code 4000 still records the install time on the bean, but the reward reported is 0.
			case 4000:
				Toast.makeText(context, "本手机已安装过该应用，不再奖励！", Toast.LENGTH_SHORT).show();
				activatingTime = InstallHelper.getInstallTime(context,packageName);
				appBean.setActivationTime(activatingTime);
				if(activatedListener!=null){
					activatedListener.onAppActivatedResponse(DianJinPlatform.APP_ACTIVATED_ERROR, 0.0F);
				}
				break;
			case 4001:
				Toast.makeText(context, "由于网络原因，程序激活失败，请检查网络连接！", Toast.LENGTH_SHORT).show();
				if(activatedListener!=null){
					activatedListener.onAppActivatedResponse(DianJinPlatform.APP_ACTIVATED_ERROR, 0.0F);
				}
				break;
			case 4004:
				Toast.makeText(context, "该应用已下架，请刷新广告墙！", Toast.LENGTH_SHORT).show();
				if(activatedListener!=null){
					activatedListener.onAppActivatedResponse(DianJinPlatform.APP_ACTIVATED_ERROR, 0.0F);
				}
				break;
			default:
				Toast.makeText(context, "应用激活失败", Toast.LENGTH_SHORT).show();
				if(activatedListener!=null){
					activatedListener.onAppActivatedResponse(DianJinPlatform.APP_ACTIVATED_ERROR, 0.0F);
				}
				break;
			}
		}
	}

	/**
	 * Starts the exact launcher activity found earlier. FLAG_ACTIVITY_NEW_TASK is required because
	 * the context here need not be an Activity.
	 */
	private void launchActivity(Context context, final String packageName,
			final String activity) {
		// 启动应用
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName(packageName, activity);
		intent.setComponent(cn);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
