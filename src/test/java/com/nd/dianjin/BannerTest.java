/*
 * Drives OfferBanner under Robolectric against the test host and server. start shows a banner in a
 * visible activity, advances the main looper by one refresh interval and waits for the first ad.
 * The tests then advance virtual time to check ad rotation, pausing while hidden, loading the next
 * page, receiver registration on attach, download progress, and attributes read from layout XML.
 */
package com.nd.dianjin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.nd.dianjin.activity.BannerView;
import com.nd.dianjin.appdownload.DownloadService;
import com.nd.dianjin.other.AppBeanRegistry;
import com.nd.dianjin.utility.BannerColorConfig;
import com.nd.dianjin.OfferBanner.AnimationType;
import example.HostSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BannerTest extends HostTest {

	@Before
	public void setUp() {
		initialize();
	}

	private static Activity visibleActivity() {
		Activity activity = HostSystem.show(Robolectric.buildActivity(Activity.class).setup().get());
		tick(100);
		return activity;
	}

	private static void tick(long ms) {
		// Advances the paused main looper's clock by ms and runs every task due in that span, so
		// refresh timers fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static BannerView shown(OfferBanner banner) {
		return (BannerView) banner.viewAnimator.getCurrentView();
	}

	private static String name(OfferBanner banner) {
		return shown(banner).mName.getText().toString();
	}

	/** Shows the banner; one interval later it loads the list and shows the first ad. */
	private BannerView start(OfferBanner banner, long interval) {
		((Activity) banner.getContext()).setContentView(banner);
		// Nothing is fetched before the first interval passes, so the time given must match the
		// banner's interval.
		tick(interval);
		assertTrue(host.runUntil(() -> shown(banner).getAppInfo() != null));
		assertTrue(server.acts().contains(2002));
		return shown(banner);
	}

	@Test
	public void showsAdsInTurnAndPausesWhileHidden() {
		OfferBanner banner = new OfferBanner(visibleActivity(), 5000, AnimationType.ANIMATION_PUSHLEFT, new BannerColorConfig());
		BannerView view = start(banner, 5000);
		assertEquals("记事本", view.mName.getText().toString());
		assertEquals("版本:1.0.0 | 20K", view.mVersion.getText().toString());
		assertEquals("激活获得5.0个金币", view.mReward.getText().toString());
		assertEquals("下载", view.mDownloadButton.getText().toString());
		assertEquals(View.VISIBLE, view.mDownloadButton.getVisibility());
		assertTrue(host.runUntil(() -> ((BitmapDrawable) view.mDianJinLogo.getDrawable()).getBitmap().getWidth() == 72));
		// 4900 ms after the first ad the flip is still pending. The next 100 ms complete the 5000
		// ms interval and show the second ad.
		tick(4900);
		assertEquals("记事本", name(banner));
		tick(100);
		assertEquals("天气预报", name(banner));

		// While hidden for three whole intervals the banner must not flip. Once it is shown again,
		// one interval brings the third ad.
		HostSystem.show((Activity) banner.getContext(), false);
		tick(15000);
		assertEquals("天气预报", name(banner));
		HostSystem.show((Activity) banner.getContext(), true);
		tick(5000);
		assertEquals("手电筒", name(banner));
	}

	@Test
	public void showsTheLastAdOfAPageThenAsksForTheNext() {
		OfferBanner banner = new OfferBanner(visibleActivity(), 5000, AnimationType.ANIMATION_FADE, new BannerColorConfig());
		start(banner, 5000);
		for (int i = 0; i < 9; i++) {
			tick(5000);
		}
		assertEquals("录音机", name(banner)); // the tenth and last of the first page
		// The eleventh flip needs the next page from the server, so the name is polled until the
		// network reply arrives.
		tick(5000);
		assertTrue(host.runUntil(() -> "记账本".equals(name(banner))));
	}

	private static boolean registered(OfferBanner banner) {
		// Compared by identity against the application's registered receivers.
		Object receiver = ReflectionHelpers.getField(banner, "receiver");
		return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == receiver);
	}

	@Test
	public void receiverIsRegisteredWhileInAWindow() {
		Activity activity = visibleActivity();
		OfferBanner banner = new OfferBanner(activity, 5000, AnimationType.ANIMATION_FADE, new BannerColorConfig());
		assertFalse(registered(banner));
		FrameLayout holder = new FrameLayout(activity);
		activity.setContentView(holder);
		// Two attach/detach rounds show that the receiver registers again after being removed, not
		// just the first time.
		for (int i = 0; i < 2; i++) {
			holder.addView(banner);
			assertTrue(registered(banner));
			holder.removeView(banner);
			assertFalse(registered(banner));
		}
	}

	@Test
	public void downloadShowsProgressAndStopsFlipping() {
		OfferBanner banner = new OfferBanner(visibleActivity(), 5000, AnimationType.ANIMATION_PUSHUP, new BannerColorConfig());
		BannerView view = start(banner, 5000);
		// Waits for the label to reach the install step, which means the download finished.
		view.mDownloadButton.performClick();
		assertTrue(host.runUntil(() -> "安装".contentEquals(view.mDownloadButton.getText())));
		assertTrue(host.isRunning(DownloadService.class));
		assertEquals(View.VISIBLE, view.mProgressBar.getVisibility());
		// Three intervals pass with a download on screen and no flip, so the same view is still
		// shown.
		tick(15000);
		assertSame(view, shown(banner));
		assertEquals("记事本", name(banner));
	}

	@Test
	public void gameBanner() {
		OfferBanner games = new OfferBanner(visibleActivity(), 5000, AnimationType.ANIMATION_FADE, new BannerColorConfig(),
				DianJinPlatform.REQUEST_GAME);
		assertEquals("方块消除", start(games, 5000).mName.getText().toString());
	}

	/** aapt's binary XML of a host layout element with these attributes in namespace ns. */
	private static XmlResourceParser layoutAttributes(String ns, String... pairs) throws Exception {
		// Builds, in a little-endian buffer, a string pool holding ns, the element name and each
		// attribute name and value, followed by the node chunks written by node.
		String[] strings = new String[pairs.length + 2];
		strings[0] = ns;
		strings[1] = "OfferBanner";
		System.arraycopy(pairs, 0, strings, 2, pairs.length);
		int n = strings.length, offset = 0;
		ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 3).putShort((short) 8).putInt(0);
		b.putShort((short) 1).putShort((short) 28).putInt(0).putInt(n).putInt(0).putInt(0).putInt(28 + 4 * n).putInt(0);
		for (String s : strings) {
			b.putInt(offset);
			// Each pool entry is a 2-byte length, two bytes per char and a 2-byte terminator, so
			// "OfferBanner" takes 2 + 22 + 2 = 26 bytes.
			offset += 2 * s.length() + 4;
		}
		for (String s : strings) {
			b.putShort((short) s.length()).asCharBuffer().put(s);
			b.position(b.position() + 2 * s.length()).putShort((short) 0);
		}
		// (pos + 3) & ~3 rounds up to a multiple of four, for example 45 to 48. The pool's length,
		// which is the position minus the 8 bytes before the pool, is then written back into its
		// header.
		b.position((b.position() + 3) & ~3).putInt(12, b.position() - 8);
		node(b, 0x100, 24, -1, 0);
		node(b, 0x102, 36 + 10 * pairs.length, -1, 1, 0x140014, pairs.length / 2, 0);
		// Pairs start at string index 2, and each attribute refers to its name and value by their
		// pool indices i and i + 1.
		for (int i = 2; i < n; i += 2) {
			boolean colour = strings[i + 1].startsWith("#");
			b.putInt(0).putInt(i).putInt(i + 1).putInt(colour ? 0x1c000008 : 0x10000008)
					.putInt((int) Long.parseLong(strings[i + 1].replace("#", ""), colour ? 16 : 10));
		}
		node(b, 0x103, 24, -1, 1);
		node(b, 0x101, 24, -1, 0);
		// The total length is known only at this point, so it is written back near the start of
		// the buffer.
		b.putInt(4, b.position());
		Object block = ReflectionHelpers.callConstructor(Class.forName("android.content.res.XmlBlock"),
				ClassParameter.from(byte[].class, java.util.Arrays.copyOf(b.array(), b.position())));
		XmlResourceParser parser = ReflectionHelpers.callInstanceMethod(block, "newParser");
		// The two next() calls move the parser onto the element's start tag, so the constructor
		// can read its attributes.
		parser.next();
		parser.next();
		return parser;
	}

	private static void node(ByteBuffer b, int type, int size, int... ints) {
		b.putShort((short) type).putShort((short) 16).putInt(size).putInt(1).putInt(-1);
		for (int i : ints) b.putInt(i);
	}

	@Test
	public void fromLayoutAttributes() throws Exception {
		Activity activity = visibleActivity();
		OfferBanner banner = new OfferBanner(activity, layoutAttributes("http://schemas.android.com/apk/res/" + activity.getPackageName(),
				"refresh_interval", "8000", "transition", "3", "request_type", "1", "name_color", "#ff00ff00",
				"tips_color", "#ff0000ff", "background_color", "#ff112233", "background_drawable", "2"));
		// The 8000 ms interval from the attributes is the one in effect, so start waits that long.
		BannerView view = start(banner, 8000);
		// The ad comes from the software list, as the request_type attribute selects.
		assertTrue(AppBeanRegistry.softwareAppBeans.contains(view.getAppInfo()));
		assertEquals(0xff00ff00, view.mName.getCurrentTextColor());
		assertEquals(0xff0000ff, view.mReward.getCurrentTextColor());
		assertTrue(view.getBackground() instanceof BitmapDrawable);
		// 7900 + 100 ms completes the 8000 ms interval, just as the first test does with 5000.
		tick(7900);
		assertEquals("记事本", name(banner));
		tick(100);
		assertEquals("天气预报", name(banner));
	}
}
