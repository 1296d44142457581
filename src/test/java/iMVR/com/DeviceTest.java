/*
 * Runs the app's login, live video, control panel and recording against a DvrDevice process
 * started fresh for each test, so the device state starts at zero. Screens are driven through
 * their menus as a user drives them. Each step is checked both on the screen and in the lines the
 * device prints. Helpers chain the screens: entries are saved in Net, YES in Server logs in, and
 * YES in Channel opens Video.
 */
package iMVR.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private Device device;

	@Before
	public void startDevice() throws Exception {
		device = new Device();
	}

	@After
	public void stopDevice() {
		device.stop();
	}

	/** Saves the entries (name, port, password) in Net, then YES opens Server. */
	private Server saveServers(String[]... entries) {
		Net net = NetTest.openNet();
		for (String[] entry : entries) {
			NetTest.enter(net, R.id.button1, entry[0], "127.0.0.1", entry[1], "admin", entry[2]);
		}
		Screens.pick(net, R.string.yes);
		return Screens.next(net, Server.class);
	}

	private Channel login() {
		// The one saved entry logs in with the device's password, 1234.
		Server server = saveServers(new String[] { "dvr", String.valueOf(device.port), "1234" });
		Screens.pick(server, R.string.yes);
		return Screens.next(server, Channel.class);
	}

	private Video watch(int channel) {
		Channel pick = login();
		((RadioGroup) pick.findViewById(R.id.menu)).check(channel);
		Screens.pick(pick, R.string.yes);
		return Screens.next(pick, Video.class);
	}

	private static String dialogTitle() {
		Screens.until("no dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Cleared so that the next call waits for a new dialog instead of returning this one
		// again.
		ShadowAlertDialog.reset();
		return shadowOf(dialog).getTitle().toString().trim();
	}

	@Test
	public void loginOpensChannelOrSaysWhatWentWrong() throws Exception {
		iMVR_2 start = Screens.start();
		Screens.pick(start, R.string.login);
		Server none = Screens.next(start, Server.class);
		// With no server saved, YES shows a dialog instead of starting a screen.
		Screens.pick(none, R.string.yes);
		assertEquals("按返回键退出，进欢迎页网络菜单设置", dialogTitle());

		String port = String.valueOf(device.port);
		// Nothing listens on this base's +2, so the third entry cannot connect.
		String nobody = String.valueOf(Device.freePort());
		Server server = saveServers(new String[] { "dvr", port, "1234" }, new String[] { "wrong", port, "4321" },
				new String[] { "off", nobody, "1234" });
		RadioGroup servers = (RadioGroup) server.findViewById(R.id.menu);
		// shenzhen1 is the second entry, whose password the device refuses.
		servers.check(R.id.shenzhen1);
		Screens.pick(server, R.string.yes);
		assertEquals("用户名或密码错", dialogTitle());
		device.expect("login of admin: refused");
		servers.check(R.id.shenzhen2);
		Screens.pick(server, R.string.yes);
		assertEquals("网络线路错误", dialogTitle());
		Net net = NetTest.openNet();
		// button2 changes the saved entry off so it has no port; it still fails with the network
		// error.
		NetTest.enter(net, R.id.button2, "off", "127.0.0.1", "", "admin", "1234");
		Screens.pick(net, R.string.yes);
		server = Screens.next(net, Server.class);
		servers = (RadioGroup) server.findViewById(R.id.menu);
		servers.check(R.id.shenzhen2);
		Screens.pick(server, R.string.yes);
		assertEquals("a saved server without a port", "网络线路错误", dialogTitle());

		servers.check(R.id.shenzhen0);
		Screens.pick(server, R.string.yes);
		Channel channel = Screens.next(server, Channel.class);
		// With 4 channels, rows shenzhen0 to shenzhen3 show and shenzhen4 is hidden.
		assertEquals(View.VISIBLE, channel.findViewById(R.id.shenzhen3).getVisibility());
		assertEquals(View.GONE, channel.findViewById(R.id.shenzhen4).getVisibility());
	}

	@Test
	public void liveVideoOnTheCheckedChannelDecodesUntilReturn() throws Exception {
		Video video = watch(R.id.shenzhen2);
		Bundle extras = video.getIntent().getExtras();
		assertEquals(1, extras.getInt("type"));
		assertEquals(2, extras.getInt("CHANNEL"));
		assertEquals(Device.CHANNELS, extras.getInt("CHANNELS"));
		assertEquals(String.valueOf(device.port), extras.getString("PORT"));
		// The device prints bytes 8 to 14 of the 16-byte request in brackets. It takes channel 2
		// from the first byte minus 4, because it has more than one channel.
		device.expect("video request for channel 2 (Request)");
		DecoderTest.waitForSample((VideoView) video.findViewById(R.id.videoview));

		Screens.pick(video, R.string.ret);
		// RETURN goes back to Channel, keeps the channel count and closes the video connection.
		Intent back = shadowOf(video).getNextStartedActivity();
		assertEquals(Channel.class.getName(), back.getComponent().getClassName());
		assertEquals(Device.CHANNELS, back.getExtras().getInt("CHANNELS"));
		device.expect("video connection closed");
	}

	@Test
	public void theControlPanelShowsTheDevicesStateAndChangesIt() {
		Video video = watch(R.id.shenzhen2);
		Screens.pick(video, R.string.control);
		// The panel asks for the device's state when it opens; a fresh device reports all zeros.
		device.expect("encode config asked: rate 0, arming 0, outputs 0 0 0 0");
		assertEquals(View.VISIBLE, video.findViewById(R.id.videobutton34).getVisibility());
		// Each click is matched to the line the device prints for it: arming, output 3, rate, then
		// PTZ left.
		video.findViewById(R.id.videobutton00).performClick();
		device.expect("arming set to 1");
		video.findViewById(R.id.videobutton12).performClick();
		device.expect("output 3 set to 1");
		// The spinner's selection is reported through the main looper, so the looper runs before
		// and after setSelection.
		ShadowLooper.idleMainLooper();
		((Spinner) video.findViewById(R.id.videospinner)).setSelection(3);
		ShadowLooper.idleMainLooper();
		device.expect("rate set to 3");
		video.findViewById(R.id.videobutton32).performClick();
		device.expect("PTZ channel 2: left");
		video.findViewById(R.id.videobutton34).performClick();
		assertEquals(View.INVISIBLE, video.findViewById(R.id.videobutton34).getVisibility());

		// A second login to the same device process: the panel must read back the state set above,
		// which is rate 3, arming 1 and output 3 on.
		Video again = watch(R.id.shenzhen0);
		Screens.pick(again, R.string.control);
		device.expect("encode config asked: rate 3, arming 1, outputs 0 0 1 0");
		Spinner rate = (Spinner) again.findViewById(R.id.videospinner);
		Screens.until("the panel never showed the rate", () -> rate.getSelectedItemPosition() == 3);
		// Output 3 is on and output 1 is off, so their labels differ.
		assertEquals("输3关", ((Button) again.findViewById(R.id.videobutton12)).getText().toString());
		assertEquals("输1开", ((Button) again.findViewById(R.id.videobutton10)).getText().toString());

		Screens.pick(again, R.string.exit);
		Screens.end(again);
		// The two connections close in no fixed order, so their lines are compared as a set.
		Set<String> closed = new HashSet<>();
		closed.add(device.expect("connection closed"));
		closed.add(device.expect("connection closed"));
		assertEquals(new HashSet<>(Arrays.asList("command connection closed", "video connection closed")), closed);
	}

	@Test
	public void aLostControlConnectionHidesThePanelAndOpeningItAgainReconnects() throws Exception {
		Video video = watch(R.id.shenzhen0);
		Screens.pick(video, R.string.control);
		device.expect("encode config asked");
		// Ending the process drops the control connection while the panel is still shown.
		device.stop();
		View output = video.findViewById(R.id.videobutton10);
		// Up to 50 clicks 100 ms apart, each followed by a run of the main looper, until the panel
		// hides.
		for (int i = 0; i < 50 && output.getVisibility() == View.VISIBLE; i++) {
			output.performClick();
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("the panel showed outputs the device never got", View.INVISIBLE, output.getVisibility());
		Screens.pick(video, R.string.control);
		Screens.until("the panel stayed with no device", () -> output.getVisibility() == View.INVISIBLE);

		// A new process on the same port, stored in device so that the @After stops it as well.
		device = new Device(device.port);
		Screens.pick(video, R.string.control);
		device.expect("encode config asked");
		assertEquals(View.VISIBLE, output.getVisibility());
	}

	@Test
	public void theScreensStayFreeWhileTheDeviceIsSlowToAnswer() throws Exception {
		int port = Device.freePort();
		// picked gets a permit only after a pick has returned to the test; the fake server waits
		// up to 5 s for that permit before it answers.
		Semaphore picked = new Semaphore(0);
		// Two answers are expected: the login and the control panel's request.
		CountDownLatch answered = new CountDownLatch(2);
		AtomicBoolean held = new AtomicBoolean();
		List<Socket> open = new ArrayList<>();
		try (ServerSocket slow = new ServerSocket(port + 2)) {
			new Thread(() -> {
				try {
					while (true) {
						Socket s = slow.accept();
						open.add(s);
						s.getInputStream().read(new byte[118]);
						// Had the screen blocked until the answer came, no permit could have
						// arrived in time, and held would be set.
						if (!picked.tryAcquire(5, TimeUnit.SECONDS)) held.set(true);
						byte[] reply = new byte[118];
						// Byte 6 of the 118-byte login answer is the channel count, as DvrDevice
						// sends it; here it is 1.
						reply[6] = 1;
						s.getOutputStream().write(reply);
						answered.countDown();
					}
				} catch (Exception closed) {
					// the test is over
				}
			}).start();
			// This test uses its own server on port+2 instead of the device started before it.
			Server server = saveServers(new String[] { "slow", String.valueOf(port), "1234" });
			Screens.pick(server, R.string.yes);
			picked.release();
			Channel pick = Screens.next(server, Channel.class);
			Screens.pick(pick, R.string.yes);
			Video video = Screens.next(pick, Video.class);
			Screens.pick(video, R.string.control);
			picked.release();
			assertTrue(answered.await(20, TimeUnit.SECONDS));
			assertFalse("a screen waited for the device's answer", held.get());
		} finally {
			for (Socket s : open) s.close();
		}
	}

	@Test
	public void recordingWritesTheStreamToSdcard() throws Exception {
		// The files present before the recording, so that only a file the recording creates is
		// taken.
		File[] before = new File("/sdcard").listFiles();
		Video video = watch(R.id.shenzhen0);
		Screens.pick(video, R.string.control);
		Button record = (Button) video.findViewById(R.id.videobutton01);
		record.performClick();
		File recording = null;
		for (int i = 0; i < 100 && recording == null; i++) {
			Thread.sleep(50);
			for (File f : new File("/sdcard").listFiles()) {
				if (f.getName().endsWith(".h264") && !Arrays.asList(before).contains(f)) recording = f;
			}
		}
		assertTrue("no recording started", recording != null);
		try {
			// Calendar.MONTH counts from 0, so March gives 02; with eight more digits a name looks
			// like 0205140709.h264.
			String month = String.format("%02d", Calendar.getInstance().get(Calendar.MONTH));
			assertTrue(recording.getName(), recording.getName().matches(month + "\\d{8}\\.h264"));
			Thread.sleep(1000);
			record.performClick();
			Thread.sleep(500);
			long size = recording.length();
			// About a second of the stream has been written by now.
			assertTrue(size > 1000);
			Thread.sleep(500);
			assertEquals("the file grew after recording stopped", size, recording.length());
			byte[] head = new byte[4];
			try (FileInputStream in = new FileInputStream(recording)) {
				in.read(head);
			}
			// The file must start with a four-byte start code.
			assertArrayEquals("a unit with its start code", new byte[] { 0, 0, 0, 1 }, head);
		} finally {
			recording.delete();
		}
	}

	@Test
	public void recordingToStorageThatCannotBeWrittenLeavesTheVideoPlaying() throws Exception {
		Video video = watch(R.id.shenzhen0);
		VideoView view = (VideoView) video.findViewById(R.id.videoview);
		List<File> inTheWay = new ArrayList<>();
		Calendar at = Calendar.getInstance();
		// Makes directories named as a recording started in each of the next 10 seconds would be,
		// so the file cannot be created. Only the directories that mkdir made are removed
		// afterwards.
		for (int s = 0; s < 10; s++, at.add(Calendar.SECOND, 1)) {
			File folder = new File(String.format("/sdcard/%02d%02d%02d%02d%02d.h264", at.get(Calendar.MONTH),
					at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND)));
			if (folder.mkdir()) inTheWay.add(folder);
		}
		try {
			Screens.pick(video, R.string.control);
			video.findViewById(R.id.videobutton01).performClick();
			Thread.sleep(500);
			// Zeroed so that only a frame decoded after the record click can pass waitForSample.
			Arrays.fill(view.mPixel, (byte) 0);
			DecoderTest.waitForSample(view);
		} finally {
			for (File folder : inTheWay) folder.delete();
		}
	}
}
