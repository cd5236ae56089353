/*
 * While running, listens for package-added broadcasts through a receiver registered in onCreate
 * and unregistered in onDestroy. On creation it also sends the installed-app list report once
 * through RequestHelper and only logs the response code. It offers no binding.
 */
package com.nd.dianjin.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.nd.dianjin.broadcastreceiver.PackageChangedBroadcastReceiver;
import com.nd.dianjin.other.Logger;
import com.nd.dianjin.other.ReportAppListRequest;
import com.nd.dianjin.other.RequestHelper;
import com.nd.dianjin.webservice.WebServiceListener;

/**
 * 后台监听安装程序的Service：由 DianJinPlatform.initialize 启动，destroy 停止。
 * 运行期间注册应用安装的广播，启动时上报一次已安装的应用列表。
 */
public class PackageChangedService extends Service {

	private PackageChangedBroadcastReceiver receiver;

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.info("PackageChangedService", "onCreate()>>");

		// 监听应用安装
		receiver = new PackageChangedBroadcastReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: URI, so without this data scheme the filter would
		// match none of them.
		filter.addDataScheme("package");
		// The broadcast comes from the system, so from Android 13 the receiver must be exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

		// 上报已安装的应用列表
		ReportAppListRequest request = new ReportAppListRequest(this);
		// The report is sent once each time the service is created. Its result is only logged, so
		// a failure is not retried here.
		RequestHelper helper = new RequestHelper();
		helper.request(this, request, new WebServiceListener<Object>() {
			@Override
			public void onResponse(int responseCode, Object response) {
				Logger.debug("PackageChangedService", "ReportAppList responseCode=" + responseCode);
			}
		});
	}

	@Override
	public void onDestroy() {
		// 注销应用安装的广播
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it can only be started and stopped.
		return null;
	}
}
