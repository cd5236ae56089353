/*
 * Drives the example host app from start to finish on the JVM. It starts a StubAdServer with a
 * balance of 20, points BusinessProcess at it, gives the host package channel metadata, then
 * builds HostActivity and steps the main looper through HostSystem until each expected answer
 * arrives. The steps follow one user's path: installed-app list upload, balance, a consume of 5,
 * another balance, the offer wall, a banner download that HostSystem installs and launches, the
 * reward, a final balance, and teardown with a report of what destroy left behind. Each wait fails
 * through check, which names the step that got no answer.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nd.dianjin.activity.OfferAppActivity;
import com.nd.dianjin.activity.R;
import com.nd.dianjin.appdownload.DownloadReceiver;
import com.nd.dianjin.other.AppBeanRegistry;
import com.nd.dianjin.other.BusinessProcess;
import com.nd.dianjin.other.ImageMemoryCache;
import com.nd.dianjin.service.PackageChangedService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import adserver.StubAdServer;

/**
 * The example host app, run under Robolectric with the ad server's stand-in:
 * mvn -B test -Dtest=ExampleHostApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

	@Test
	public void run() throws Exception {
		StubAdServer server = StubAdServer.start();
		server.setBalance(20);
		// serverUrl is a static field, so the value holds for everything built after this line,
		// including the activity below.
		BusinessProcess.serverUrl = server.url();
		Application app = RuntimeEnvironment.getApplication();
		// the host manifest's <meta-data android:name="dianjin_channel" android:value="7"/>
		PackageInfo hostInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// The package manager's own PackageInfo is edited in place, so the channel is present
		// before any activity is created.
		hostInfo.applicationInfo.metaData = new Bundle();
		hostInfo.applicationInfo.metaData.putInt("dianjin_channel", 7);
		// Built before the activity, so the phone-state permission and device id set in its
		// constructor already exist when onCreate runs.
		HostSystem host = new HostSystem(app);

		ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
		// setup() leaves the window unshown; show marks it visible so that shown() and isShown can
		// find the banner's views.
		HostActivity activity = HostSystem.show(controller.get());
		check(host.runUntil(() -> !server.installedLists().isEmpty()), "installed-app list");
		System.out.println("installed-app list sent: " + server.installedLists());

		activity.balanceButton.performClick();
		check(host.runUntil(() -> activity.balance != null), "balance");
		activity.consumeButton.performClick();
		check(host.runUntil(() -> activity.consumeId != null), "consume");
		// Clearing the field makes the next wait accept only a fresh answer, not the one from
		// before the consume.
		activity.balance = null;
		activity.balanceButton.performClick();
		check(host.runUntil(() -> activity.balance != null), "balance");

		activity.wallButton.performClick();
		// The wall counts as open once HostSystem has created its activity and the registry holds
		// at least ten software apps.
		check(host.runUntil(() -> !host.activities.isEmpty() && AppBeanRegistry.softwareAppBeans.size() >= 10), "offer wall");
		System.out.println("rows listed: " + AppBeanRegistry.softwareAppBeans.size() + " software apps, first "
				+ AppBeanRegistry.softwareAppBeans.get(0).getName());
		// Finishing lets the next deliver destroy the wall's controller, and run(200) keeps the
		// looper going long enough for that to happen.
		host.activities.get(0).finish();
		host.run(200);

		// shown() only matches visible views, so this waits until the banner actually displays a
		// download button.
		check(host.runUntil(() -> shown(activity.banner, R.id.download) != null), "banner");
		System.out.println("banner shows: " + ((TextView) shown(activity.banner, R.id.wallname)).getText());
		shown(activity.banner, R.id.download).performClick();
		check(host.runUntil(() -> !host.launched.isEmpty()), "download, install and launch");
		System.out.println("download finished, installed and launched: " + host.launched.get(0).getComponent().getPackageName());
		check(host.runUntil(() -> activity.rewardCode != null), "reward");
		activity.balance = null;
		activity.balanceButton.performClick();
		check(host.runUntil(() -> activity.balance != null), "balance");

		String icon = AppBeanRegistry.softwareAppBeans.get(0).getIconUrl();
		System.out.println("icon cached before destroy: " + (ImageMemoryCache.getInstance().get(icon) != null));
		// Teardown reaches HostActivity.onDestroy; deliver then handles any stop-service intents
		// and looper work it posted, so the report reflects the state after teardown.
		controller.pause().stop().destroy();
		host.deliver();
		System.out.println("after destroy: icon cached " + (ImageMemoryCache.getInstance().get(icon) != null)
				+ ", PackageChangedService running " + host.isRunning(PackageChangedService.class)
				+ ", download receiver registered " + !shadowOf(app).getReceiversForIntent(new Intent(DownloadReceiver.actionName)).isEmpty());
		server.stop();
	}

	/**
	 * Turns a timed-out wait into an AssertionError that names the step.
	 */
	private static void check(boolean done, String what) {
		if (!done) {
			throw new AssertionError("no answer: " + what);
		}
	}

	/** The shown view with this id under the given view, or null. */
	static View shown(View view, int id) {
		// Depth-first, with children visited in index order, and the first visible match wins. A
		// view whose id matches but which is hidden is still searched below.
		if (view.getId() == id && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = shown(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
