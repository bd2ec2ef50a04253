package cc.on.epaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/**
 * Does Android's part for the tests: starts the stand-ins, binds the real DataSourceService,
 * launches ActivitySwitcher from the launcher intent and lets the main looper run.
 */
final class App {
	static DataSourceService service;

	/** Starts the stand-ins and the real DataSourceService, and registers its binder for bindService. */
	static DataSourceBinder startService() throws Exception {
		earlierThreads = Thread.getAllStackTraces().keySet();
		StubServer.start();
		// Each test has a fresh application, so the process-wide singletons start over too.
		ReflectionHelpers.setStaticField(DataSourceService.class, "instance", null);
		ReflectionHelpers.setStaticField(hk.teldato.db.PublicationStore.class, "instance", null);
		ReflectionHelpers.setStaticField(hk.teldato.image.ImageLoader.class, "instance", null);
		ReflectionHelpers.setStaticField(hk.teldato.model.NotificationTracker.class, "instance", null);
		ReflectionHelpers.setStaticField(MembershipManager.class, "instance", null);
		ReflectionHelpers.setStaticField(hk.teldato.model.EpaperSettings.class, "cookies", null);
		ReflectionHelpers.setStaticField(hk.teldato.model.EpaperSettings.class, "deviceType", "");
		hk.teldato.model.EpaperSettings.setTabletMode(false);
		cc.on.epaper.ads.AdRequestManager.getInstance().config = null;
		service = Robolectric.buildService(DataSourceService.class).create().get();
		IBinder binder = service.onBind(new Intent());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), DataSourceService.class), binder);
		return (DataSourceBinder) binder;
	}

	static ActivitySwitcher launch(Intent intent) throws Exception {
		startService();
		ActivityController<ActivitySwitcher> controller = Robolectric.buildActivity(ActivitySwitcher.class, intent).setup();
		return controller.get();
	}

	static ActivitySwitcher launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(RuntimeEnvironment.getApplication(), ActivitySwitcher.class.getName());
		return launch(intent);
	}

	/** Runs the main looper, its clock moving with real time, until the condition holds (20 s at most). */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Waits until the switcher shows the shelf with its four publications. */
	static FrontActivity shelf(ActivitySwitcher switcher) throws InterruptedException {
		waitFor("FrontActivity", () -> current(switcher) instanceof FrontActivity);
		FrontActivity front = (FrontActivity) current(switcher);
		waitFor("shelf", () -> front.gridview.getChildCount() == 4);
		return front;
	}

	static java.util.Set<Thread> earlierThreads;

	/** Whether a thread that the app started in this test still sits in a message loop. */
	static boolean appThreadLooping() {
		return Thread.getAllStackTraces().entrySet().stream().filter(e -> !earlierThreads.contains(e.getKey()))
				.map(java.util.Map.Entry::getValue).anyMatch(frames -> java.util.Arrays.stream(frames)
				.anyMatch(f -> f.getClassName().equals("android.os.Looper") && f.getMethodName().equals("loop"))
				&& java.util.Arrays.stream(frames).anyMatch(f -> f.getClassName().matches("(cc\\.on|hk\\.teldato)\\..*")));
	}

	static Activity current(ActivitySwitcher switcher) {
		return switcher.getCurrentActivity();
	}
}
