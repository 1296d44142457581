package iMVR.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/** Drives the screens as a user does: the options menu, and the screen each choice starts. */
final class Screens {
	private Screens() {}

	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	/** Opens the options menu of a and picks the entry titled with titleRes. */
	static void pick(Activity a, int titleRes) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		String title = a.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle())) {
				a.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	/** Runs what the app's threads post to the UI thread until done holds, for up to 20 s. */
	static void until(String failure, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue(failure, System.currentTimeMillis() < end);
			LockSupport.parkNanos(50_000_000);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The screen that a started last, created and shown as Android does. */
	static <T extends Activity> T next(Activity a, Class<T> expected) {
		Intent[] started = new Intent[1];
		until("no screen started", () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), started[0].getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(expected, started[0]).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Takes a finishing screen that next gave through onPause, onStop and onDestroy, as Android does. */
	static void end(Activity a) {
		assertTrue(a.isFinishing());
		controllers.remove(a).pause().stop().destroy();
	}

	static iMVR_2 start() {
		return Robolectric.buildActivity(iMVR_2.class).setup().get();
	}
}
