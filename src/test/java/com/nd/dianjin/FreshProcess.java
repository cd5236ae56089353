package com.nd.dianjin;

import com.nd.dianjin.appdownload.DownloadReceiver;
import com.nd.dianjin.other.AppBeanRegistry;
import com.nd.dianjin.other.AppListManager;
import com.nd.dianjin.other.DownloadListBean;
import com.nd.dianjin.other.ImageMemoryCache;
import com.nd.dianjin.other.InstallHelper;
import com.nd.dianjin.other.OfferAppAdapter;

import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps the SDK's static state from one test to the next, and drops the main-looper
 * messages a test left unanswered: this puts the statics the tests rest on back as a new process
 * has them.
 */
final class FreshProcess {

	static void reset() {
		AppBeanRegistry.appBeans.clear();
		AppBeanRegistry.primaryAppBeans.clear();
		AppBeanRegistry.backupAppBeans.clear();
		AppBeanRegistry.sortToTypeMap.clear();
		AppListManager.statusType0 = -1;
		AppListManager.statusType1 = -2;
		AppListManager.statusType2 = -3;
		ReflectionHelpers.setStaticField(AppListManager.class, "requestState", 0);
		ReflectionHelpers.<List<?>>getStaticField(AppListManager.class, "pendingListeners").clear();
		DownloadListBean.getInstance().getDownloadList().clear();
		ReflectionHelpers.<List<?>>getField(DownloadReceiver.getInstance(), "observedViews").clear();
		ImageMemoryCache.getInstance().clear();
		OfferAppAdapter.selectedAppId = -1;
		InstallHelper.setContext(null);
		DianJinPlatform.setOfferWallStateListener(null);
		DianJinPlatform.setAppActivatedListener(null);
	}
}
