/*
 * Checks the Net screen's list of servers. Entries are typed into five fields and added, changed
 * or deleted with its buttons. They are kept in SharedPreferences NET, which holds COUNT, and in
 * one file per entry: NET0, NET1 and so on.
 */
package iMVR.com;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
	/** Types an entry into the five fields, then presses the button. */
	static void enter(Net net, int button, String... fields) {
		// The fields in order: name, IP, port, user, password.
		int[] edits = { R.id.edittext1, R.id.edittext2, R.id.edittext3, R.id.edittext4, R.id.edittext5 };
		for (int i = 0; i < edits.length; i++) {
			((EditText) net.findViewById(edits[i])).setText(fields[i]);
		}
		net.findViewById(button).performClick();
	}

	static Net openNet() {
		iMVR_2 start = Screens.start();
		Screens.pick(start, R.string.net);
		return Screens.next(start, Net.class);
	}

	@Test
	public void addModifyDeleteAreSavedByYesAndReadBack() {
		Net net = openNet();
		enter(net, R.id.button1, "home", "10.0.0.1", "8000", "admin", "pw");
		enter(net, R.id.button1, "office", "10.0.0.2", "9000", "", "");
		enter(net, R.id.button1, "lab", "10.0.0.3", "7000", "u", "p");
		// button2 replaces the entry named office; button3 removes home by its name alone.
		enter(net, R.id.button2, "office", "10.0.0.9", "9100", "boss", "secret");
		enter(net, R.id.button3, "home", "", "", "", "");
		Screens.pick(net, R.string.yes);
		Screens.next(net, Server.class);

		SharedPreferences count = net.getSharedPreferences("NET", 0);
		// home, office and lab, less home, leaves 2 entries: office moves to NET0 and lab to NET1.
		assertEquals(2, count.getInt("COUNT", 0));
		SharedPreferences office = net.getSharedPreferences("NET0", 0);
		assertEquals("office", office.getString("NAME", null));
		assertEquals("10.0.0.9", office.getString("IP", null));
		assertEquals("9100", office.getString("PORT", null));
		assertEquals("boss", office.getString("USER", null));
		assertEquals("secret", office.getString("PWD", null));
		assertEquals("lab", net.getSharedPreferences("NET1", 0).getString("NAME", null));

		Net again = openNet();
		Spinner names = (Spinner) again.findViewById(R.id.Spinner);
		assertEquals(2, names.getCount());
		// Selecting the second name fills the fields once the main looper runs the selection
		// listener.
		names.setSelection(1);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals("10.0.0.3", ((EditText) again.findViewById(R.id.edittext2)).getText().toString());
	}

	@Test
	public void anEntryWithoutIpOrWithATakenNameIsNotAdded() {
		Net net = openNet();
		enter(net, R.id.button1, "home", "", "8000", "", "");
		enter(net, R.id.button1, "home", "10.0.0.1", "8000", "", "");
		enter(net, R.id.button1, "home", "10.0.0.2", "9000", "", "");
		// The screen is left by RET, not YES, yet the count read back is 1.
		Screens.pick(net, R.string.ret);
		Screens.next(net, iMVR_2.class);
		assertEquals(1, net.getSharedPreferences("NET", 0).getInt("COUNT", 0));
		assertEquals("10.0.0.1", net.getSharedPreferences("NET0", 0).getString("IP", null));
	}
}
