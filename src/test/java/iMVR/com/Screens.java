package iMVR.com;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/** Drives the screens as a user does: the options menu, and the screen each choice starts. */
final class Screens {
	private Screens() {}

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

	/** The screen that a started last, created and shown as Android does. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity a, Class<T> expected) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	static iMVR_2 start() {
		return Robolectric.buildActivity(iMVR_2.class).setup().get();
	}
}
