/*
 * Checks Play's file list on a temporary folder under /sdcard. The folder holds an empty folder,
 * inner, and a four-byte clip.h264. The test checks that folders open, ../ goes up, and a file
 * starts Video.
 */
package iMVR.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	private File folder;

	@Before
	public void makeFolder() throws Exception {
		folder = Files.createTempDirectory(new File("/sdcard").toPath(), "playtest").toFile();
		new File(folder, "inner").mkdir();
		Files.write(new File(folder, "clip.h264").toPath(), new byte[] { 0, 0, 0, 1 });
	}

	@After
	public void removeFolder() {
		// Children go first, because a folder that is not empty is not deleted.
		new File(folder, "inner").delete();
		new File(folder, "clip.h264").delete();
		folder.delete();
	}

	/** Clicks the row showing text, as a tap on it does. */
	static void click(Play play, String text) {
		// Rows are matched by their exact text, so folder names need their trailing slash;
		// performItemClick reaches Play's onListItemClick.
		ListView list = play.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (text.equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	static String shownPath(Play play) {
		return ((TextView) play.findViewById(R.id.mPath)).getText().toString();
	}

	@Test
	public void foldersOpenParentGoesUpAndAFileStartsVideo() {
		iMVR_2 start = Screens.start();
		Screens.pick(start, R.string.play);
		Play play = Screens.next(start, Play.class);
		assertEquals("/sdcard", shownPath(play));

		click(play, folder.getName() + "/");
		assertEquals(folder.getPath(), shownPath(play));
		// The rows are ../, then clip.h264 and inner/ in sorted order, with the parent first.
		assertEquals(3, play.getListView().getCount());
		click(play, "inner/");
		// inner is empty, so only its ../ row shows.
		assertEquals(1, play.getListView().getCount());
		click(play, "../");
		assertEquals(folder.getPath(), shownPath(play));

		click(play, "clip.h264");
		Intent video = shadowOf(play).getNextStartedActivity();
		assertEquals(Video.class.getName(), video.getComponent().getClassName());
		// Type 0 asks Video for a local file; the default of -1 makes a missing extra fail.
		assertEquals(0, video.getExtras().getInt("type", -1));
		assertEquals(new File(folder, "clip.h264").getAbsolutePath(), video.getExtras().getString("file"));
		// Play finishes once the video starts.
		assertTrue(play.isFinishing());
	}
}
