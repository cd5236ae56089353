package com.nd.dianjin;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.nd.dianjin.DianJinPlatform.OfferWallStyle;
import com.nd.dianjin.DianJinPlatform.Oriention;
import com.nd.dianjin.activity.OfferAppActivity;
import com.nd.dianjin.customcontrol.XListView;
import com.nd.dianjin.other.AppBean;
import com.nd.dianjin.other.AppBeanRegistry;
import com.nd.dianjin.other.ImageFileCache;
import com.nd.dianjin.other.ImageMemoryCache;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The offer wall against the stand-in (13 software apps, 13 games). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfferWallTest extends HostTest {
	OfferAppActivity wall;

	@Before
	public void setUp() {
		initialize();
	}

	@After
	public void tearDown() {
		for (android.app.Activity a : host.activities) a.finish(); // the system then destroys it
		host.deliver();
	}

	/** Opens the wall and waits until the first tab shows its first page. */
	OfferAppActivity open(OfferWallStyle style) {
		if (style == null) {
			DianJinPlatform.showOfferWall(app, Oriention.PORTRAIT);
		} else {
			DianJinPlatform.showOfferWall(app, Oriention.PORTRAIT, style);
		}
		assertTrue(host.runUntil(() -> !host.activities.isEmpty()));
		wall = (OfferAppActivity) host.activities.get(0);
		assertTrue(host.runUntil(() -> names(list(0)).size() == 10));
		return wall;
	}

	View decor() {
		View decor = wall.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		return decor;
	}

	XListView list(int page) {
		return find(decor(), XListView.class, new ArrayList<>()).get(page);
	}

	static <T extends View> List<T> find(View v, Class<T> c, List<T> out) {
		if (c.isInstance(v)) out.add(c.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			find(((ViewGroup) v).getChildAt(i), c, out);
		}
		return out;
	}

	static TextView text(View root, String s) {
		for (TextView t : find(root, TextView.class, new ArrayList<>())) {
			if (s.contentEquals(t.getText())) return t;
		}
		return null;
	}

	/** Names on the rows the list has laid out. */
	static List<String> names(XListView list) {
		List<String> out = new ArrayList<>();
		for (TextView t : find(list, TextView.class, new ArrayList<>())) {
			if (t.getId() == 10001) out.add(t.getText().toString());
		}
		return out;
	}

	List<String> catalogue(int from, int to) {
		List<String> out = new ArrayList<>();
		for (int id = from; id <= to; id++) out.add(server.app(id).optString("app_name"));
		return out;
	}

	boolean sameAsAsset(Drawable d, String asset) throws Exception {
		Bitmap b = BitmapFactory.decodeStream(app.getAssets().open(asset));
		return ((BitmapDrawable) d.getCurrent()).getBitmap().sameAs(b);
	}

	@Test
	public void styledWallShowsBarTabsFirstPageAndTellsItsState() throws Exception {
		List<Integer> states = new ArrayList<>();
		DianJinPlatform.setOfferWallStateListener(states::add);
		open(OfferWallStyle.PINK);
		assertEquals(Collections.singletonList(1), states);

		TextView title = text(decor(), "精品软件推荐");
		ViewGroup bar = (ViewGroup) title.getParent();
		assertTrue(sameAsAsset(bar.getBackground(), "dianjin_navbar_pink.png"));
		assertTrue(sameAsAsset(bar.getChildAt(0).getBackground(), "dianjin_bt_pink.png"));
		assertTrue(sameAsAsset(bar.getChildAt(1).getBackground(), "dianjin_bt_download_manager_rosy.png"));
		assertNotNull(text(decor(), "应用"));
		assertNotNull(text(decor(), "游戏"));

		assertEquals(catalogue(101, 110), names(list(0)));
		assertEquals("版本1.0.0|20K\n安装激活赚取5.0个金币", ((TextView) list(0).findViewById(10010)).getText().toString());
		assertTrue(text(list(0), "查看更多").isShown());

		// the icon comes over HTTP from the stand-in, then sits in both caches
		String icon = AppBeanRegistry.softwareAppBeans.get(0).getIconUrl();
		ImageView iconView = (ImageView) list(0).findViewById(10000);
		assertTrue(host.runUntil(() -> {
			Bitmap b = ImageMemoryCache.getInstance().get(icon);
			Drawable d = ((ImageView) list(0).findViewById(10000)).getDrawable();
			return b != null && d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == b;
		}));
		assertEquals(72, ((BitmapDrawable) iconView.getDrawable()).getBitmap().getWidth());
		assertTrue(new java.io.File(new ImageFileCache(app).getCacheDirectory(),
				icon.substring(icon.lastIndexOf('/') + 1) + ".macache").exists());

		View back = bar.getChildAt(0); // tapped where it shows, under the title's text view
		long t = SystemClock.uptimeMillis();
		float x = back.getLeft() + 10, y = back.getTop() + 10;
		decor().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		decor().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.deliver();
		assertEquals(java.util.Arrays.asList(1, 0), states);
	}

	@Test
	public void plainWallShowsGamesBySwipeAndByTitleTap() throws Exception {
		open(null);
		ViewGroup bar = (ViewGroup) text(decor(), "精品软件推荐").getParent();
		assertTrue(sameAsAsset(bar.getBackground(), "dianjin_navbar_blue.png"));
		ViewPager pager = find(decor(), ViewPager.class, new ArrayList<>()).get(0);

		pager.setCurrentItem(1);
		assertTrue(host.runUntil(() -> names(list(1)).size() == 10));
		assertEquals(catalogue(201, 210), names(list(1)));
		assertEquals(Color.rgb(0, 118, 214), text(decor(), "游戏").getCurrentTextColor());
		assertNotEquals(Color.rgb(0, 118, 214), text(decor(), "应用").getCurrentTextColor());

		text(decor(), "应用").performClick();
		assertEquals(0, pager.getCurrentItem());
		text(decor(), "游戏").performClick();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void loadMoreShowsTheRest() {
		open(OfferWallStyle.BROWN);
		((View) text(list(0), "查看更多").getParent()).performClick();
		assertTrue(host.runUntil(() -> list(0).getAdapter().getCount() == 13 + 2));
		list(0).setSelection(14); // scrolled to the end
		List<String> shown = names(list(0));
		assertEquals(catalogue(111, 113), shown.subList(shown.size() - 3, shown.size()));
		assertFalse(text(list(0), "查看更多").isShown()); // all 13 there: the footer goes
	}

	static void pull(XListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y <= 400; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	@Test
	public void pullToRefreshReloadsTheList() {
		open(OfferWallStyle.ORANGE);
		AppBean before = AppBeanRegistry.softwareAppBeans.get(0);
		int lists = Collections.frequency(server.acts(), 2002);
		XListView list = list(0);
		pull(list);
		assertNotNull(text(list, "正在刷新..."));

		assertTrue(host.runUntil(() -> text(list, "下拉可以刷新") != null));
		assertEquals(lists + 1, Collections.frequency(server.acts(), 2002));
		assertNotSame(before, AppBeanRegistry.softwareAppBeans.get(0));
		assertEquals(catalogue(101, 110), names(list(0)));
	}

	@Test
	public void pullToRefreshWhileMoreIsLoadingHearsTheRefresh() {
		open(OfferWallStyle.ORANGE);
		XListView list = list(0);
		((View) text(list, "查看更多").getParent()).performClick();
		pull(list); // the page request still on its way is cancelled
		assertTrue(host.runUntil(() -> text(list, "下拉可以刷新") != null));
		host.run(1000);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(10, AppBeanRegistry.softwareAppBeans.size());
		assertEquals(10 + 2, list(0).getAdapter().getCount());
	}

	@Test
	public void tappingARowShowsItsDetailStrip() {
		open(OfferWallStyle.BLUE);
		View row = find(list(0), TextView.class, new ArrayList<>()).stream()
				.filter(v -> v.getId() == 10001).skip(2).findFirst().get();
		((View) row.getParent()).performClick();
		host.deliver();
		List<View> shown = new ArrayList<>();
		for (TextView b : find(list(0), TextView.class, new ArrayList<>())) {
			if (b.getId() == 10100 && b.isShown()) shown.add(b);
		}
		assertEquals(1, shown.size());
		ViewGroup strip = (ViewGroup) shown.get(0).getParent();
		assertEquals("删除", ((TextView) strip.getChildAt(1)).getText().toString());
		assertFalse(strip.getChildAt(1).isEnabled()); // nothing downloaded to delete
		assertEquals(catalogue(103, 103).get(0),
				((TextView) ((ViewGroup) strip.getParent()).findViewById(10001)).getText().toString());
		((View) row.getParent()).performClick(); // tapped again: folds
		host.deliver();
		decor();
		assertFalse(strip.isShown());
	}

	@Test
	public void stoppedServerGivesAToast() {
		server.stop();
		DianJinPlatform.showOfferWall(app, Oriention.LANDSCAPE);
		assertTrue(host.runUntil(() -> "网络可能有问题,请检查网络".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, host.activities.size());
	}
}
