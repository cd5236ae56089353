package com.nd.dianjin;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.nd.dianjin.appdownload.DownloadReceiver;
import com.nd.dianjin.other.AppBeanRegistry;
import com.nd.dianjin.other.AppListManager;
import com.nd.dianjin.other.BusinessProcess;
import com.nd.dianjin.other.DownloadListBean;
import com.nd.dianjin.other.ImageMemoryCache;
import com.nd.dianjin.other.InstallHelper;
import com.nd.dianjin.other.OfferAppAdapter;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import adserver.StubAdServer;
import example.HostSystem;

/** Each test runs against a new stand-in ad server, with the host system's part played by HostSystem. */
abstract class HostTest {
	static StubAdServer server;
	static Application app;
	static HostSystem host;

	@Before
	public void startHost() {
		freshProcess();
		server = StubAdServer.start();
		BusinessProcess.serverUrl = server.url();
		app = RuntimeEnvironment.getApplication();
		host = new HostSystem(app);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** initialize as a host does; the installed-app report it sends first makes the session. */
	static void initialize() {
		DianJinPlatform.initialize(app, StubAdServer.SECRET_ID, StubAdServer.APP_KEY);
		assertTrue("installed-app report never reached the stand-in", host.runUntil(() -> !server.installedLists().isEmpty()));
	}

	/**
	 * Robolectric keeps the SDK's static state from one test to the next, and drops the main-looper
	 * messages a test left unanswered: this puts the statics the tests rest on back as a new process
	 * has them.
	 */
	private static void freshProcess() {
		AppBeanRegistry.appBeans.clear();
		AppBeanRegistry.gameAppBeans.clear();
		AppBeanRegistry.softwareAppBeans.clear();
		AppBeanRegistry.totalCountByType.clear();
		AppListManager.lastAllStart = -1;
		AppListManager.lastSoftwareStart = -2;
		AppListManager.lastGameStart = -3;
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
