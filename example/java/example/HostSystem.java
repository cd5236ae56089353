/*
 * Turns the intents Robolectric queues on the application into running components. deliver drains
 * the started-service, stopped-service and started-activity queues. It keeps one ServiceController
 * per service class, builds and shows activities of this package, and records launches of other
 * packages. APK view intents go to install, which registers a package with a launcher activity and
 * broadcasts ACTION_PACKAGE_ADDED. runUntil and run repeat deliver with short sleeps and looper
 * time advances, so async work and delayed messages make progress; finished activities are
 * destroyed on the next deliver.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Android system's part that Robolectric only records, done as a device would: started and
 * stopped services reach their Service, started activities are created and shown, and the package
 * installer's ACTION_VIEW of an APK installs its package (named on the stand-in APK's first line,
 * "package=..."), with a launcher activity, and sends ACTION_PACKAGE_ADDED.
 */
public class HostSystem {
	private final Application app;
	/**
	 * Keyed by service class name: one controller per class, reused for every later start and
	 * removed on stop.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Activities created by startActivity in this package, in start order; finished ones stay here
	 * even after their controllers are dropped.
	 */
	public final List<Activity> activities = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
	/** activities started in other packages (an installed app's launcher) */
	public final List<Intent> launched = new ArrayList<>();
	/** false: the user backs out of the package installer, which installs nothing */
	public boolean installs = true;
	/**
	 * Pre-incremented for every start command, so onStartCommand ids run 1, 2, 3 across all
	 * services.
	 */
	private int startId;

	public HostSystem(Application app) {
		this.app = app;
		// The grant and the fixed device id let code that reads the telephony device id get a
		// value.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
	}

	public boolean isRunning(Class<? extends Service> service) {
		// True from the first delivered start until a delivered stop intent removes the
		// controller.
		return services.containsKey(service.getName());
	}

	/** Runs the main looper and hands on what was started until the condition holds (15 s at most). */
	public boolean runUntil(BooleanSupplier condition) {
		// Wall-clock deadline of 15000 ms. The condition is checked right after each delivery, so
		// a condition that already holds returns true without sleeping.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			deliver();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as though it had timed out.
				return false;
			}
			// the device's clock moves on with the wall clock, so delayed messages come due
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Runs the main looper for the given time, handing on what was started. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition only becomes true at the deadline, so this loops for the whole period; the
		// 15 s cap of runUntil only matters for longer runs.
		runUntil(() -> System.currentTimeMillis() > end);
	}

	public void deliver() {
		// Idling first lets posted work issue its start and stop calls before the queues are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
		}
		// Stops are drained after starts, so a service both started and stopped in one pass is
		// created and then destroyed. A stop for a service that was never started is ignored.
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			startActivity(intent);
		}
		// Iterates over a copy because finished controllers are removed from the list inside the
		// loop.
		for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers)) {
			if (controller.get().isFinishing()) {
				controllers.remove(controller);
				controller.pause().stop().destroy();
			}
		}
		// A second idle runs whatever the new services, activities and destroys posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		try {
			if (controller == null) {
				// Created once with its first intent; later starts reuse the controller and only
				// run startCommand with the new intent.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent) {
		// Only an ACTION_VIEW with data and the APK MIME type counts as an install request. When
		// installs is false, the intent is dropped and nothing is recorded.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
				&& "application/vnd.android.package-archive".equals(intent.getType())) {
			if (installs) {
				install(new File(intent.getData().getPath()));
			}
		} else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
			try {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				// setup brings the activity to resumed; show then marks its window visible.
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
				show(controller.get());
				activities.add(controller.get());
				controllers.add(controller);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		} else {
			launched.add(intent);
		}
	}

	/** Tells the activity's window it is shown, as the window manager does (Robolectric leaves it out). */
	public static <A extends Activity> A show(A activity) {
		return show(activity, true);
	}

	/** Tells the activity's window it is shown or hidden (the user left it or came back). */
	public static <A extends Activity> A show(A activity, boolean visible) {
		// dispatchAppVisibility is not public API, so it is reached by reflection. Idling
		// afterwards runs the resulting work so that isShown reflects the change.
		ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
				"dispatchAppVisibility", ClassParameter.from(boolean.class, visible));
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The package installer: installs the APK's package with a launcher activity and announces it. */
	public void install(File apk) {
		String pkg;
		try (BufferedReader in = new BufferedReader(new FileReader(apk))) {
			// The prefix length is cut off without being checked. A file with no first line fails
			// on null, and a line shorter than eight characters fails on the substring; both are
			// rethrown as IllegalStateException.
			pkg = in.readLine().substring("package=".length());
		} catch (Exception e) {
			throw new IllegalStateException("not an APK of the stand-in: " + apk, e);
		}
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.firstInstallTime = System.currentTimeMillis();
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		// The launcher is always pkg + ".MainActivity", for example com.example.game.MainActivity
		// for com.example.game, registered with MAIN/LAUNCHER so launch-intent lookups find it.
		ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		// Broadcast after registration, so receivers of ACTION_PACKAGE_ADDED already see the
		// package as installed.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
	}
}
