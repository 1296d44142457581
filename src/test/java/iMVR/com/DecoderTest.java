/*
 * Checks that H.264 ends up in VideoView's mPixel as pictures. It covers a file picked in Play, a
 * file whose first unit is oversized, and streams that are missing or reset. Each check reads
 * mPixel as a 240-wide RGB_565 frame and looks for the sample's colour bars. It polls for them
 * because decoding runs on its own thread.
 */
package iMVR.com;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
	static final File SAMPLE = new File("stubs/sample.h264");

	/** The RGB of pixel (x, y) of a 240-wide RGB_565 frame. */
	static int[] rgb(byte[] frame, int x, int y) {
		// Two bytes per pixel, row by row: pixel (10, 10) starts at byte 2 * (10 * 240 + 10) =
		// 4820.
		int i = 2 * (y * 240 + x);
		// Little-endian: the first byte holds the low eight bits of the 16-bit pixel.
		int p = (frame[i] & 0xff) | (frame[i + 1] & 0xff) << 8;
		// Each field is widened to 8 bits by shifting, so magenta 0xF81F gives 248, 0, 248, and
		// full intensity never reaches 255.
		return new int[] { (p >> 11) << 3, (p >> 5 & 0x3f) << 2, (p & 0x1f) << 3 };
	}

	/** True once the frame shows the sample's bars: black, magenta, yellow and cyan along its top. */
	static boolean showsSample(byte[] frame) {
		int[][] at = { { 10, 10 }, { 60, 10 }, { 120, 10 }, { 200, 10 } };
		int[][] colour = { { 0, 0, 0 }, { 255, 0, 255 }, { 255, 255, 0 }, { 0, 255, 255 } };
		for (int i = 0; i < at.length; i++) {
			int[] got = rgb(frame, at[i][0], at[i][1]);
			for (int c = 0; c < 3; c++) {
				// The tolerance of 24 covers that shortfall of up to 7 and the error that decoding
				// adds.
				if (Math.abs(got[c] - colour[i][c]) > 24) return false;
			}
		}
		return true;
	}

	static void waitForSample(VideoView view) throws InterruptedException {
		// Polls up to 200 times 50 ms, about 10 s, then asserts once more so that a timeout fails
		// with a message.
		for (int i = 0; i < 200 && !showsSample(view.mPixel); i++) Thread.sleep(50);
		assertTrue("no decoded frame of the sample", showsSample(view.mPixel));
	}

	@Test
	public void aFilePickedInPlayIsDecodedIntoTheVideoScreen() throws Exception {
		// Made under /sdcard because Play starts its listing there.
		File folder = Files.createTempDirectory(new File("/sdcard").toPath(), "decodetest").toFile();
		File clip = new File(folder, "sample.h264");
		Files.copy(SAMPLE.toPath(), clip.toPath());
		try {
			iMVR_2 start = Screens.start();
			Screens.pick(start, R.string.play);
			Play play = Screens.next(start, Play.class);
			PlayTest.click(play, folder.getName() + "/");
			PlayTest.click(play, "sample.h264");
			Video video = Screens.next(play, Video.class);
			waitForSample((VideoView) video.findViewById(R.id.videoview));

			Screens.pick(video, R.string.ret);
			Screens.next(video, Play.class);
			assertTrue(video.isFinishing());
		} finally {
			// The clip goes first, because a folder that still holds a file is not deleted.
			clip.delete();
			folder.delete();
		}
	}

	@Test
	public void aUnitTooLongForNalBufIsDroppedAndTheFramesAfterItDecode() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// A 50 KiB unit: start code 00 00 00 01, header byte 0x65 (type 5, an IDR slice), then
		// 0x55 filler, which holds no zero byte and so no start code that could end the unit
		// early.
		byte[] oversize = new byte[50 * 1024];
		Arrays.fill(oversize, (byte) 0x55);
		oversize[3] = 1;
		oversize[0] = oversize[1] = oversize[2] = 0;
		oversize[4] = 0x65;
		stream.write(oversize);
		stream.write(Files.readAllBytes(SAMPLE.toPath()));
		File file = File.createTempFile("oversize", ".h264");
		Files.write(file.toPath(), stream.toByteArray());
		try {
			Context context = RuntimeEnvironment.getApplication();
			VideoView view = new VideoView(context);
			view.PathFileName = file.getPath();
			// The worker reads PathFileName on its own thread; the 20 s join checks that it
			// returns once the file ends.
			Thread reader = new Thread(view);
			reader.start();
			reader.join(20000);
			assertFalse("the stream never ended", reader.isAlive());
			assertTrue("no decoded frame after the dropped unit", showsSample(view.mPixel));
		} finally {
			file.delete();
		}
	}

	@Test
	public void theWorkerEndsWhenItsStreamCannotBeOpenedOrBreaks() throws Exception {
		VideoView missing = new VideoView(RuntimeEnvironment.getApplication());
		missing.PathFileName = "/sdcard/missing.h264";
		// run is called on the test thread, so it must return when the file is missing or the test
		// hangs.
		missing.run();

		int port = Device.freePort();
		// Device.freePort leaves port+5 free; the worker is given PORT, and the test expects it to
		// connect to port+5, the port where DvrDevice serves video.
		try (ServerSocket server = new ServerSocket(port + 5)) {
			VideoView view = new VideoView(RuntimeEnvironment.getApplication());
			view.bNetwork = true;
			view.IP = "127.0.0.1";
			view.PORT = String.valueOf(port);
			view.chans = 1;
			Thread worker = new Thread(view);
			worker.start();
			try (Socket stream = server.accept()) {
				stream.getOutputStream().write(Files.readAllBytes(SAMPLE.toPath()));
				Thread.sleep(500);
				// A zero linger makes close send a reset instead of an orderly end, so the
				// worker's next read fails.
				stream.setSoLinger(true, 0);
			}
			worker.join(10000);
			assertFalse("the worker went on after the connection was reset", worker.isAlive());
		}
	}
}
