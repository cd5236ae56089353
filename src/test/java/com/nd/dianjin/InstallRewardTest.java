package com.nd.dianjin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.nd.dianjin.activity.OfferAppActivity;
import com.nd.dianjin.broadcastreceiver.PackageChangedBroadcastReceiver;
import com.nd.dianjin.other.AppBean;
import com.nd.dianjin.other.AppStorageConfig.AppStatus;
import com.nd.dianjin.other.DownloadBean;
import com.nd.dianjin.other.DownloadListBean;
import com.nd.dianjin.other.FileUtil;
import com.nd.dianjin.other.InstallHelper;
import com.nd.dianjin.other.OfferAppAdapter;
import com.nd.dianjin.service.PackageChangedService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloaded APK -> installer -> package added -> install report -> reward. */
@RunWith(RobolectricTestRunner.class)
public class InstallRewardTest extends HostTest {
	private final List<Object[]> heard = Collections.synchronizedList(new ArrayList<Object[]>());

	@Before
	public void setUp() {
		DianJinPlatform.setAppActivatedListener((code, money) -> heard.add(new Object[] { code, money }));
	}

	@After
	public void tearDown() {
		DianJinPlatform.setAppActivatedListener(null);
	}

	/** Opens the offer wall and returns the download button of the app's row. */
	private Button rowButton(int appId) {
		DianJinPlatform.showOfferWall(app, DianJinPlatform.Oriention.PORTRAIT);
		final Button[] found = new Button[1];
		assertTrue(host.runUntil(() -> (found[0] = rowButton(appId, null)) != null));
		return found[0];
	}

	/** The download button of the app's row as the wall's list shows it now (null while not shown). */
	private Button rowButton(int appId, View v) {
		if (v == null) {
			for (Activity a : host.activities) {
				if (a instanceof OfferAppActivity) {
					return rowButton(appId, a.getWindow().getDecorView());
				}
			}
			return null;
		}
		if (v.getId() == 10009 && v.getTag() instanceof AppBean && ((AppBean) v.getTag()).getId() == appId) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = rowButton(appId, ((ViewGroup) v).getChildAt(i));
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/** As after a finished download: the APK on disk and its record in the download list. */
	private void downloaded(AppBean bean) throws Exception {
		File apk = new File(FileUtil.getFilePath(app, bean.getDownloadUrl()));
		apk.getParentFile().mkdirs();
		try (InputStream in = new URL(bean.getDownloadUrl()).openStream()) {
			Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		bean.setAppInstallState(AppStatus.APP_DOWNLOADED_NOT_INSTALL);
		DownloadListBean.getInstance().addDownloadBean(new DownloadBean(bean));
	}

	private int count(int act) {
		return Collections.frequency(server.acts(), act);
	}

	@Test
	public void downloadFromRowInstallsReportsAndRewards() {
		initialize();
		server.setBalance(20);
		Button download = rowButton(101);
		String url = ((AppBean) download.getTag()).getDownloadUrl();
		assertEquals("下载", download.getText().toString());
		download.performClick();
		assertTrue(host.runUntil(() -> !heard.isEmpty() && !host.launched.isEmpty()));
		assertEquals(7, heard.get(0)[0]);
		assertEquals(5f, (Float) heard.get(0)[1], 0.001);
		assertEquals(25f, server.balance(), 0.001);
		assertTrue(server.acts().indexOf(2003) < server.acts().indexOf(2004));
		assertEquals("com.stubapps.soft.notes/.MainActivity", host.launched.get(0).getComponent().flattenToShortString());
		assertFalse(FileUtil.exists(app, url));
		assertNull(DownloadListBean.getInstance().getDownloadBeanByUrl(url));
	}

	@Test
	public void installOnDownloadedRowStartsInstaller() throws Exception {
		initialize();
		Button row = rowButton(102);
		downloaded((AppBean) row.getTag());
		// the wall's list shows the new state once its adapter is told (as DownloadReceiver does)
		ListView list = null;
		for (View v = row; list == null; v = (View) v.getParent()) {
			list = v instanceof ListView ? (ListView) v : null;
		}
		((BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		host.deliver();
		Button install = rowButton(102, null);
		assertEquals("安装", install.getText().toString());
		install.performClick();
		assertTrue(host.runUntil(() -> !heard.isEmpty()));
		assertTrue(InstallHelper.isInstalled(app, "com.stubapps.soft.weather"));
		assertEquals(7, heard.get(0)[0]);
	}

	@Test
	public void secondInstallOfSameAppGetsNoReward() throws Exception {
		initialize();
		AppBean bean = (AppBean) rowButton(103).getTag();
		for (int round = 1; round <= 2; round++) {
			downloaded(bean);
			// what the row's 安装 runs
			OfferAppAdapter.selectedAppId = bean.getId();
			assertTrue(InstallHelper.installApk(app, bean.getDownloadUrl()));
			final int n = round;
			assertTrue(host.runUntil(() -> heard.size() == n));
			shadowOf(app.getPackageManager()).removePackage(bean.getPackageName());
		}
		assertEquals(7, heard.get(0)[0]);
		assertEquals(8, heard.get(1)[0]);
		assertEquals(0f, (Float) heard.get(1)[1], 0.001);
		assertEquals(15f, server.balance(), 0.001);
		assertEquals(2, count(2003));
		assertEquals(1, count(2004));
	}

	@Test
	public void installNotStartedFromWallIsNotReported() throws Exception {
		initialize();
		AppBean bean = (AppBean) rowButton(104).getTag();
		downloaded(bean);
		OfferAppAdapter.selectedAppId = 105;
		assertTrue(InstallHelper.installApk(app, bean.getDownloadUrl()));
		assertTrue(host.runUntil(() -> InstallHelper.isInstalled(app, bean.getPackageName())));
		host.run(500);
		assertEquals(0, count(2003));
		assertTrue(heard.isEmpty());
		assertFalse(FileUtil.exists(app, bean.getDownloadUrl()));
		assertNull(DownloadListBean.getInstance().getDownloadBeanByUrl(bean.getDownloadUrl()));
	}

	@Test
	public void missingApkStartsNoInstaller() {
		assertFalse(InstallHelper.installApk(app, server.baseUrl() + "/apk/101.apk"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void installedUserAppsAreReportedAfterInitialize() {
		install("com.example.user", 0);
		install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
		initialize();
		assertTrue(host.runUntil(() -> !server.installedLists().isEmpty()));
		String list = server.installedLists().get(0);
		assertTrue(list, list.contains("\"com.example.user\""));
		assertFalse(list, list.contains("com.example.system"));
	}

	private void install(String pkg, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void destroyStopsPackageChangedService() {
		initialize();
		host.deliver();
		assertTrue(host.isRunning(PackageChangedService.class));
		DianJinPlatform.destroy();
		host.deliver();
		assertFalse(host.isRunning(PackageChangedService.class));
		for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x")))) {
			assertFalse(r instanceof PackageChangedBroadcastReceiver);
		}
	}
}
