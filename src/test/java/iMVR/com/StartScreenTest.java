/*
 * Checks that LOGIN, NET and PLAY in the start screen's menu each open their screen and finish the
 * start screen.
 */
package iMVR.com;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
	@Test
	public void eachMenuEntryOpensItsScreenAndTheStartScreenFinishes() {
		int[] entries = { R.string.login, R.string.net, R.string.play };
		Class<?>[] screens = { Server.class, Net.class, Play.class };
		for (int i = 0; i < entries.length; i++) {
			// A new start screen each time, since picking an entry finishes the previous one.
			iMVR_2 start = Screens.start();
			Screens.pick(start, entries[i]);
			Screens.next(start, screens[i].asSubclass(android.app.Activity.class));
			assertTrue(start.isFinishing());
		}
	}
}
