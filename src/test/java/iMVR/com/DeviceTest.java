package iMVR.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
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
import java.util.Arrays;
import java.util.Calendar;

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
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getTitle().toString().trim();
	}

	@Test
	public void loginOpensChannelOrSaysWhatWentWrong() throws Exception {
		iMVR_2 start = Screens.start();
		Screens.pick(start, R.string.login);
		Server none = Screens.next(start, Server.class);
		Screens.pick(none, R.string.yes);
		assertEquals("按返回键退出，进欢迎页网络菜单设置", dialogTitle());

		String port = String.valueOf(device.port);
		String nobody = String.valueOf(Device.freePort());
		Server server = saveServers(new String[] { "dvr", port, "1234" }, new String[] { "wrong", port, "4321" },
				new String[] { "off", nobody, "1234" });
		RadioGroup servers = (RadioGroup) server.findViewById(R.id.menu);
		servers.check(R.id.shenzhen1);
		Screens.pick(server, R.string.yes);
		assertEquals("用户名或密码错", dialogTitle());
		device.expect("login of admin: refused");
		servers.check(R.id.shenzhen2);
		Screens.pick(server, R.string.yes);
		assertEquals("网络线路错误", dialogTitle());

		servers.check(R.id.shenzhen0);
		Screens.pick(server, R.string.yes);
		Channel channel = Screens.next(server, Channel.class);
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
		device.expect("video request for channel 2 (Request)");
		DecoderTest.waitForSample((VideoView) video.findViewById(R.id.videoview));

		Screens.pick(video, R.string.ret);
		Intent back = shadowOf(video).getNextStartedActivity();
		assertEquals(Channel.class.getName(), back.getComponent().getClassName());
		assertEquals(Device.CHANNELS, back.getExtras().getInt("CHANNELS"));
		device.expect("video connection closed");
	}

	@Test
	public void theControlPanelShowsTheDevicesStateAndChangesIt() {
		Video video = watch(R.id.shenzhen0);
		Screens.pick(video, R.string.control);
		device.expect("encode config asked: rate 0, arming 0, outputs 0 0 0 0");
		assertEquals(View.VISIBLE, video.findViewById(R.id.videobutton34).getVisibility());
		video.findViewById(R.id.videobutton00).performClick();
		device.expect("arming set to 1");
		video.findViewById(R.id.videobutton12).performClick();
		device.expect("output 3 set to 1");
		((Spinner) video.findViewById(R.id.videospinner)).setSelection(3);
		ShadowLooper.idleMainLooper();
		device.expect("rate set to 3");
		video.findViewById(R.id.videobutton32).performClick();
		device.expect("PTZ channel 0: left");
		video.findViewById(R.id.videobutton34).performClick();
		assertEquals(View.INVISIBLE, video.findViewById(R.id.videobutton34).getVisibility());

		Video again = watch(R.id.shenzhen0);
		Screens.pick(again, R.string.control);
		device.expect("encode config asked: rate 3, arming 1, outputs 0 0 1 0");
		assertEquals(3, ((Spinner) again.findViewById(R.id.videospinner)).getSelectedItemPosition());
		assertEquals("输3关", ((Button) again.findViewById(R.id.videobutton12)).getText().toString());
		assertEquals("输1开", ((Button) again.findViewById(R.id.videobutton10)).getText().toString());
	}

	@Test
	public void recordingWritesTheStreamToSdcard() throws Exception {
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
			String month = String.format("%02d", Calendar.getInstance().get(Calendar.MONTH));
			assertTrue(recording.getName(), recording.getName().matches(month + "\\d{8}\\.h264"));
			Thread.sleep(1000);
			record.performClick();
			Thread.sleep(500);
			long size = recording.length();
			assertTrue(size > 1000);
			Thread.sleep(500);
			assertEquals("the file grew after recording stopped", size, recording.length());
			byte[] head = new byte[4];
			try (FileInputStream in = new FileInputStream(recording)) {
				in.read(head);
			}
			assertArrayEquals("a unit with its start code", new byte[] { 0, 0, 0, 1 }, head);
		} finally {
			recording.delete();
		}
	}
}
