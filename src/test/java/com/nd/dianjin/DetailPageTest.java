/*
 * Loads the first software page, then opens DetailActivity with the extras the wall passes. It
 * checks the title and version, the date and icon that load asynchronously, the expand link
 * toggling between short and full description, and the gallery dots following the selection. It
 * also checks downloading up to the install step, and that after closing, DownloadReceiver
 * observes no views.
 */
package com.nd.dianjin;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.nd.dianjin.activity.DetailActivity;
import com.nd.dianjin.activity.DetailView;
import com.nd.dianjin.appdownload.DownloadReceiver;
import com.nd.dianjin.appdownload.DownloadService;
import com.nd.dianjin.other.AppBean;
import com.nd.dianjin.other.AppBeanRegistry;
import com.nd.dianjin.other.AppListManager;
import com.nd.dianjin.webservice.WebServiceListener;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DetailPageTest extends HostTest {

	@Before
	public void setUp() {
		initialize();
	}

	private static int dot(DetailView view, int i) {
		// Reads the colour that GalleryIndicator gave the dot's oval drawable.
		return ((GradientDrawable) view.galleryIndicator.getChildAt(i).getBackground()).getColor().getDefaultColor();
	}

	@Test
	public void showsDetailExpandsGalleryDownloadsAndCloses() {
		// a software row's bean, in the intent OfferAppAdapter.openDetail starts
		final Object[] done = new Object[1];
		// Any response code fills done, so the wait also ends on failure. The get(0) that follows
		// needs the load to have succeeded.
		AppListManager.loadAppList(app, 0, 10, DianJinPlatform.REQUEST_SOFTWARE, new WebServiceListener<Integer>() {
			public void onResponse(int code, Integer count) { done[0] = code; }
		});
		assertTrue(host.runUntil(() -> done[0] != null));
		AppBean bean = AppBeanRegistry.softwareAppBeans.get(0);
		Intent intent = new Intent(app, DetailActivity.class);
		intent.putExtra("style", 0);
		intent.putExtra("detail", bean);
		intent.putExtra("oriention", 1);
		intent.putExtra("moneyName", bean.getMoneyName());
		ActivityController<DetailActivity> page = Robolectric.buildActivity(DetailActivity.class, intent).setup();
		DetailActivity activity = page.get();
		DetailView view = ReflectionHelpers.getField(activity, "detailView");
		assertEquals("记事本", view.moduleTitle.getText().toString());
		assertEquals("1.0.0 | 20K", view.versionView.getText().toString());

		// The date and icon arrive asynchronously after setup, so they are polled.
		assertTrue(host.runUntil(() -> view.updateDateView.getText().length() > 0
				&& ((BitmapDrawable) view.iconView.getDrawable()).getBitmap().getWidth() == 72));
		// The date is shown exactly as the catalogue's app_time.
		assertEquals(server.app(101).optString("app_time"), view.updateDateView.getText().toString());
		assertTrue(view.descriptionView.getText().toString().startsWith("这是一段较长的应用介绍"));

		TextView expand = activity.findViewById(300011);
		assertEquals("+展开", expand.getText().toString());
		// the link's text is 10 sp, so 20 px on a screen of twice the base density
		Configuration xhdpi = new Configuration(app.getResources().getConfiguration());
		xhdpi.densityDpi = 320;
		// A separate DetailView is built on the xhdpi context, because the activity's own view
		// uses the default density.
		TextView link = new DetailView(app.createConfigurationContext(xhdpi), 0, bean.getMoneyName()).findViewById(300011);
		assertEquals(20, link.getTextSize(), 0.01);
		expand.performClick();
		assertEquals("-收缩", expand.getText().toString());
		assertEquals(View.VISIBLE, view.descriptionFullView.getVisibility());
		assertEquals(View.GONE, view.descriptionView.getVisibility());
		expand.performClick();
		assertEquals("+展开", expand.getText().toString());
		assertEquals(View.VISIBLE, view.descriptionView.getVisibility());

		assertEquals(2, view.gallery.getCount());
		assertEquals(2, view.galleryIndicator.getChildCount());
		// Stores the highlighted colour, then checks that it moves to dot 1.
		int selected = dot(view, 0);
		view.gallery.setSelection(1);
		// Gives the gallery's selection callback time to run before the dots are read.
		host.run(100);
		assertEquals(selected, dot(view, 1));
		assertNotEquals(selected, dot(view, 0));

		// the action bar's button downloads, with progress, up to the install step
		TextView button = activity.findViewById(300012);
		assertEquals("下载", button.getText().toString());
		button.performClick();
		assertTrue(host.runUntil(() -> "安装".contentEquals(button.getText())));
		assertTrue(host.isRunning(DownloadService.class));
		assertEquals(View.VISIBLE, view.getDownloadProgress().getVisibility());

		activity.findViewById(300007).performClick();
		assertTrue(activity.isFinishing());
		// Destroying the activity must unregister its views from DownloadReceiver, leaving
		// observedViews empty.
		page.pause().stop().destroy();
		assertTrue(ReflectionHelpers.<List<?>>getField(DownloadReceiver.getInstance(), "observedViews").isEmpty());
	}
}
