/*
 * Exercises downloads through the wall adapter's row buttons and the download manager screen.
 * Beans are built from the test server's catalogue, and taps start, pause and resume downloads.
 * The tests check labels, bean states, progress, files on disk and stored status across
 * completion, resuming from saved bytes, one download at a time, a queued file already on disk,
 * deletion, a simulated process restart, edit mode, destroy and a dropped connection.
 */
package com.nd.dianjin;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.nd.dianjin.activity.DownloadManagerActivity;
import com.nd.dianjin.customcontrol.DownloadProgressBar;
import com.nd.dianjin.other.*;
import com.nd.dianjin.other.AppStorageConfig.AppStatus;
import example.HostSystem;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Downloads driven through a wall row's button (OfferAppAdapter), as a user taps 下载/暂停/继续. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends HostTest {
	/**
	 * The adapter's data list. tap appends beans to it so that getView can find each one by index.
	 */
	List<AppBean> beans = new ArrayList<>();
	OfferAppAdapter adapter;

	@Before
	public void setUp() throws Exception {
		initialize();
		host.installs = false; // the downloaded APKs stay downloaded, not installed
		// Clears records left by earlier tests, so getStatus and the manager screen see only this
		// test's downloads.
		for (AppManager.DownloadRecord r : AppManager.loadRecords(app)) {
			AppManager.removeRecord(app, r.url);
		}
		adapter = new OfferAppAdapter(app, beans, 1);
	}

	static AppBean bean(int id) {
		// the catalogue entry as a list reply gives it
		JSONObject app = server.app(id);
		AppBean b = new AppBean();
		b.setId(id);
		b.setName(app.optString("app_name"));
		b.setPackageName(app.optString("app_key"));
		b.setDownloadUrl(app.optString("app_package"));
		b.setSize(app.optInt("app_size"));
		// Ids above 200 are games (sort 1, game registry) and the rest are software; for example,
		// 202 is a game and 111 is software.
		b.setSort(id > 200 ? 1 : 0);
		(id > 200 ? AppBeanRegistry.gameAppBeans : AppBeanRegistry.softwareAppBeans).add(b);
		return b;
	}

	/** Taps the row's download button and returns the label it showed. */
	String tap(AppBean b) {
		if (!beans.contains(b)) beans.add(b);
		// A fresh row each time, so the label reflects the bean's current state rather than a
		// reused view.
		View row = adapter.getView(beans.indexOf(b), null, new FrameLayout(app));
		Button button = row.findViewById(10009);
		// Read before the click, so it names the action that the tap performs.
		String label = button.getText().toString();
		button.performClick();
		return label;
	}

	/** Starts the app's download slowly and pauses it once bytes have come. */
	AppBean pausedDownload(int id) {
		// Slow chunks leave time to pause before the file completes.
		server.apkChunkDelay = 150;
		AppBean b = bean(id);
		tap(b);
		assertTrue(host.runUntil(() -> b.getProgress() > 0));
		// A second tap on a running download pauses it.
		tap(b);
		assertTrue(host.runUntil(() -> state(b, AppStatus.APP_DOWNLOAD_PAUSE)));
		return b;
	}

	static void assertWholeApk(AppBean b) throws Exception {
		File file = new File(FileUtil.getFilePath(app, b.getDownloadUrl()));
		byte[] served;
		// Fetches the APK again from the server to compare it byte for byte with the file on disk.
		try (InputStream in = new URL(b.getDownloadUrl()).openStream()) {
			served = in.readAllBytes();
		}
		assertEquals(b.getSize(), served.length);
		assertTrue(FileUtil.exists(app, b.getDownloadUrl()));
		assertTrue(Arrays.equals(served, Files.readAllBytes(file.toPath())));
	}

	static boolean state(AppBean b, AppStatus s) {
		return b.getAppInstallState() == s;
	}

	@Test
	public void downloadShowsProgressAndEndsDownloaded() throws Exception {
		server.apkChunkDelay = 50;
		AppBean b = bean(104);
		assertEquals("下载", tap(b));
		List<Integer> seen = new ArrayList<>();
		assertTrue(host.runUntil(() -> {
			seen.add(b.getProgress());
			return state(b, AppStatus.APP_DOWNLOADED_NOT_INSTALL);
		}));
		// At least one reading strictly between 0 and 100 shows that progress was reported along
		// the way, not only at the end.
		assertTrue(seen.stream().anyMatch(p -> p > 0 && p < 100));
		assertEquals(100, b.getProgress());
		assertWholeApk(b);
		// A completed download leaves no stored record.
		assertTrue(AppManager.loadRecords(app).isEmpty());
	}

	@Test
	public void pauseThenResumeContinuesFromTheBytesOnDisk() throws Exception {
		server.apkChunkDelay = 150;
		AppBean b = bean(111);
		tap(b);
		assertTrue(host.runUntil(() -> b.getProgress() > 0));
		assertEquals("暂停", tap(b));
		assertTrue(host.runUntil(() -> state(b, AppStatus.APP_DOWNLOAD_PAUSE)));
		// Lets any chunk still in flight settle before the file is measured.
		host.run(300);
		File file = new File(FileUtil.getFilePath(app, b.getDownloadUrl()));
		long kept = file.length();
		int paused = b.getProgress();
		assertTrue(kept > 0 && kept < b.getSize());
		assertEquals("pause", AppManager.getStatus(app, b.getDownloadUrl()));
		host.run(200);
		// The length is unchanged after another 200 ms, showing that writing stopped at the pause.
		assertEquals(kept, file.length());

		server.apkChunkDelay = 0;
		assertEquals("继续", tap(b));
		List<Integer> seen = new ArrayList<>();
		assertTrue(host.runUntil(() -> {
			seen.add(b.getProgress());
			return state(b, AppStatus.APP_DOWNLOADED_NOT_INSTALL);
		}));
		// No reading falls below the paused value, so the resumed download continued from the kept
		// bytes instead of starting over.
		assertTrue(seen.stream().allMatch(p -> p >= paused));
		assertWholeApk(b);
	}

	@Test
	public void aSecondDownloadWaitsForTheFirst() throws Exception {
		server.apkChunkDelay = 50;
		AppBean first = bean(106), second = bean(202);
		tap(first);
		tap(second);
		assertTrue(host.runUntil(() -> first.getProgress() > 0));
		// The second tap queues behind the running download.
		assertEquals("waiting", AppManager.getStatus(app, second.getDownloadUrl()));
		boolean[] overlap = {false};
		assertTrue(host.runUntil(() -> {
			// Records any moment when the second file exists while the first is unfinished; this
			// must never happen.
			overlap[0] |= FileUtil.exists(app, second.getDownloadUrl()) && !state(first, AppStatus.APP_DOWNLOADED_NOT_INSTALL);
			return state(second, AppStatus.APP_DOWNLOADED_NOT_INSTALL);
		}));
		assertFalse(overlap[0]);
		assertWholeApk(first);
		assertWholeApk(second);
	}

	@Test
	public void aWaitingFileAlreadyOnDiskEndsItsTurnAndTheNextStarts() throws Exception {
		// whole is written to disk in full beforehand, so when its queued turn comes it ends at
		// once as downloaded, and next must still start after it.
		AppBean first = bean(105), whole = bean(109), next = bean(205);
		File file = new File(FileUtil.getFilePath(app, whole.getDownloadUrl()));
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(whole.getDownloadUrl()).openStream()) {
			Files.write(file.toPath(), in.readAllBytes());
		}
		server.apkChunkDelay = 50;
		tap(first);
		tap(whole);
		tap(next);
		assertTrue(host.runUntil(() -> state(whole, AppStatus.APP_DOWNLOADED_NOT_INSTALL)));
		assertTrue(host.runUntil(() -> state(next, AppStatus.APP_DOWNLOADED_NOT_INSTALL)));
		assertWholeApk(next);
	}

	@Test
	public void progressBarShowsItsShareOfItsOwnMax() {
		DownloadProgressBar bar = new DownloadProgressBar(app);
		bar.setMax(1000);
		bar.setProgress(500);
		// The inner bar's raw progress field, read by reflection, must equal the value set.
		assertEquals(500, (int) ReflectionHelpers.getField(bar.getProgressBar(), "progress"));
	}

	@Test
	public void deleteRemovesTaskRecordAndPartialFile() {
		server.apkChunkDelay = 150;
		AppBean b = bean(110);
		tap(b);
		assertTrue(host.runUntil(() -> b.getProgress() > 0));
		assertTrue(FileUtil.exists(app, b.getDownloadUrl()));
		// Deleted while still downloading.
		AppManager.deleteDownload(app, b.getDownloadUrl());
		assertTrue(host.runUntil(() -> state(b, AppStatus.APP_NOT_INSTALLED)));
		// Gives the stopped worker time to finish before the file is checked.
		host.run(300);
		assertFalse(FileUtil.exists(app, b.getDownloadUrl()));
		assertNull(AppManager.getStatus(app, b.getDownloadUrl()));
		assertNull(DownloadListBean.getInstance().getDownloadBeanByUrl(b.getDownloadUrl()));
		server.apkChunkDelay = 0;
		// After deletion the row offers a fresh download, which then completes.
		assertEquals("下载", tap(b));
		assertTrue(host.runUntil(() -> state(b, AppStatus.APP_DOWNLOADED_NOT_INSTALL)));
	}

	@Test
	public void aPausedDownloadOutlivesTheProcess() throws Exception {
		AppBean b = pausedDownload(209);

		// A new process: the saved download list is read again and a new DownloadService restores its records.
		java.lang.reflect.Field f = DownloadListBean.class.getDeclaredField("mListBean");
		f.setAccessible(true);
		f.set(null, null);
		AppBeanRegistry.gameAppBeans.clear();
		AppManager.init();
		host = new HostSystem(app);
		host.installs = false;
		int kept = DownloadListBean.getInstance().getDownloadBeanByUrl(b.getDownloadUrl()).getProgress();
		// the wall's list arrives with a new bean for the app, and its install state is refreshed
		beans.clear();
		AppBean listed = bean(209);
		// After refreshing install state, the new bean carries the saved progress and resumes from
		// it.
		InstallHelper.updateInstallState(app);
		assertEquals(kept, listed.getProgress());
		server.apkChunkDelay = 0;
		assertEquals("继续", tap(listed));
		assertTrue(host.runUntil(() -> state(listed, AppStatus.APP_DOWNLOADED_NOT_INSTALL)));
		assertEquals(100, listed.getProgress());
		// Once the download is complete, the row's label is 安装.
		assertEquals("安装", tap(listed));
		assertWholeApk(b);
	}

	/** The screen's lines top down: group titles, and "name:button label" for each entry. */
	static List<String> lines(Activity screen, Map<String, Button> buttons) {
		View root = screen.findViewById(android.R.id.content);
		// Measuring and laying out at 480×800 makes the ExpandableListView create its visible
		// rows, which exist only after layout.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		ViewGroup list = (ExpandableListView) ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(1);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			Button b = row.findViewById(10009);
			// Rows without button 10009 are group headers, and their first child holds the title.
			if (b == null) {
				out.add(((TextView) row.getChildAt(0)).getText().toString());
			} else {
				String name = ((TextView) row.findViewById(10016)).getText().toString();
				out.add(name + ":" + b.getText());
				buttons.put(name, b);
			}
		}
		return out;
	}

	/** Opens the download manager as the wall's download-manager button starts it. */
	static Activity downloadManager() {
		app.startActivity(new Intent(app, DownloadManagerActivity.class).putExtra("style", 0)
				.putExtra("oriention", 1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// Delivers the pending start so the activity is created; it is the last entry in
		// host.activities.
		host.deliver();
		return host.activities.get(host.activities.size() - 1);
	}

	/** Taps the title bar's edit button. */
	static void edit(Activity screen) {
		ViewGroup titleBar = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// The edit button is the title bar's second child.
		titleBar.getChildAt(1).performClick();
	}

	@Test
	public void deletingAPausedDownloadInEditModeTakesItsRowAway() {
		pausedDownload(203);
		Activity screen = downloadManager();
		Map<String, Button> b = new HashMap<>();
		edit(screen);
		// In edit mode every entry's button reads 删除. Deleting the only entry leaves just the two
		// group headers.
		assertEquals(Arrays.asList("应用", "游戏", "五子棋:删除"), lines(screen, b));
		b.get("五子棋").performClick();
		assertEquals(Arrays.asList("应用", "游戏"), lines(screen, b));
		screen.finish();
		host.deliver();
	}

	@Test
	public void downloadManagerScreen() {
		AppBean soft = bean(101);
		tap(soft);
		assertTrue(host.runUntil(() -> state(soft, AppStatus.APP_DOWNLOADED_NOT_INSTALL)));
		AppBean game = pausedDownload(212);
		Activity screen = downloadManager();
		Map<String, Button> b = new HashMap<>();
		// One finished software download and one paused game, each under its own group.
		assertEquals(Arrays.asList("应用", "记事本:安装", "游戏", "钓鱼达人:继续"), lines(screen, b));

		// The manager's button resumes, pauses and resumes again, and its label follows the state
		// each time.
		b.get("钓鱼达人").performClick();
		assertTrue(host.runUntil(() -> state(game, AppStatus.APP_DOWNLOADING)));
		assertEquals("钓鱼达人:暂停", lines(screen, b).get(3));
		b.get("钓鱼达人").performClick();
		assertTrue(host.runUntil(() -> state(game, AppStatus.APP_DOWNLOAD_PAUSE)));
		assertEquals("钓鱼达人:继续", lines(screen, b).get(3));
		server.apkChunkDelay = 0;
		b.get("钓鱼达人").performClick();
		assertTrue(host.runUntil(() -> state(game, AppStatus.APP_DOWNLOADED_NOT_INSTALL)));
		assertEquals("钓鱼达人:安装", lines(screen, b).get(3));

		edit(screen);
		assertEquals(Arrays.asList("应用", "记事本:删除", "游戏", "钓鱼达人:删除"), lines(screen, b));
		b.get("记事本").performClick();
		// Lets work queued by the delete run before the rows are read again.
		host.deliver();
		assertEquals(Arrays.asList("应用", "游戏", "钓鱼达人:删除"), lines(screen, b));
		assertFalse(FileUtil.exists(app, soft.getDownloadUrl()));
		assertNull(DownloadListBean.getInstance().getDownloadBeanByUrl(soft.getDownloadUrl()));
		screen.finish();
		host.deliver();
		// back on the wall the deleted app downloads again
		assertEquals("下载", tap(soft));
		assertTrue(host.runUntil(() -> state(soft, AppStatus.APP_DOWNLOADED_NOT_INSTALL)));
	}

	@Test
	public void destroyPausesTheRunningAndTheWaitingDownload() {
		server.apkChunkDelay = 150;
		AppBean first = bean(108), second = bean(208);
		tap(first);
		tap(second);
		assertTrue(host.runUntil(() -> first.getProgress() > 0));
		// Destroy must pause both the running download and the queued one.
		DianJinPlatform.destroy();
		host.run(1500);
		assertEquals("pause", AppManager.getStatus(app, first.getDownloadUrl()));
		assertEquals("pause", AppManager.getStatus(app, second.getDownloadUrl()));
		// The queued file never completed.
		assertTrue(new File(FileUtil.getFilePath(app, second.getDownloadUrl())).length() < second.getSize());
	}

	@Test
	public void aBrokenConnectionLeavesTheDownloadPaused() {
		server.apkChunkDelay = 150;
		AppBean b = bean(107);
		tap(b);
		assertTrue(host.runUntil(() -> b.getProgress() > 0));
		// Stopping the server mid-download breaks the connection. The download ends paused, with a
		// failure toast naming the app.
		server.stop();
		assertTrue(host.runUntil(() -> state(b, AppStatus.APP_DOWNLOAD_PAUSE)));
		assertEquals("pause", AppManager.getStatus(app, b.getDownloadUrl()));
		assertEquals("闹钟 下载失败，请检查网络后重试", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
