package com.obdedex.iurive.sg.ftpfileview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obdedex.iurive.sg.DBHandler;
import com.obdedex.iurive.sg.MainActivity;
import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.TestRecorder;
import com.obdedex.iurive.sg.accountsetting.SetupXMLManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The remote recordings list on the stand-in recorder (six recordings, one of each event kind). */
@RunWith(RobolectricTestRunner.class)
public class FTPFileListActivityTest {
	/**
	 * Runs once before any test, so all tests list the same six recordings from one running
	 * recorder.
	 */
	@BeforeClass
	public static void startRecorder() throws Exception {
		TestRecorder.start();
	}

	/**
	 * Runs once after the last test and releases the recorder that startRecorder began.
	 */
	@AfterClass
	public static void stopRecorder() {
		TestRecorder.stop();
	}

	/**
	 * Builds the activity with no intent and takes it through the full create-start-resume
	 * lifecycle.
	 */
	static FTPFileListActivity open() {
		return Robolectric.buildActivity(FTPFileListActivity.class).setup().get();
	}

	/**
	 * Returns the two-letter event code of every row in the list's current order. Tests compare
	 * these codes rather than whole names.
	 */
	static String[] shown(FTPFileListActivity a) {
		ListView list = (ListView) a.findViewById(R.id.list_play);
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++) {
			// A null convertView makes the adapter inflate a fresh row, so each row's text is read
			// on its own.
			TextView tv = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.file_name);
			// substring(16, 18) takes the two characters after a yyyyMMdd_HHmmss_ prefix. For
			// example, 20240517_091245_DM.avi gives DM.
			names[i] = tv.getText().toString().substring(16, 18);
		}
		return names;
	}

	@Test
	public void launcherListsSortsDownloadsAndPlays() throws Exception {
		// Saves one recorder so the launcher's device list has a row 0 to tap: name and ssid
		// DVR-Car, port 5445, 4 channels.
		DBHandler db = DBHandler.open(RuntimeEnvironment.getApplication());
		db.deviceInsert("DVR-Car", "DVR-Car", 5445, "admin", "12345678", 4);
		db.close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView devices = (ListView) main.findViewById(R.id.list_device);
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		// Item 1 of the device dialog is the entry whose started intent is then used to build the
		// remote file list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent next = shadowOf(main).getNextStartedActivity();
		FTPFileListActivity a = Robolectric.buildActivity(FTPFileListActivity.class, next).setup().get();
		assertEquals("DVR-Car", ((TextView) a.findViewById(R.id.title_path)).getText().toString());
		// The listing is fetched in the background, so the test polls until all six rows are
		// shown.
		TestRecorder.await(() -> shown(a).length == 6);

		// Each click of menu item 1 flips the sort direction. The first click puts the newest
		// recording (PM) first, and the second puts the oldest (DN) first.
		shadowOf(a).clickMenuItem(1);
		assertArrayEquals(new String[] { "PM", "PS", "PN", "DM", "DS", "DN" }, shown(a));
		shadowOf(a).clickMenuItem(1);
		assertArrayEquals(new String[] { "DN", "DS", "DM", "PN", "PS", "PM" }, shown(a));

		ListView list = (ListView) a.findViewById(R.id.list_play);
		// In the oldest-first order, row 2 is DM, the recording whose copy is checked below.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		// The positive button of the confirmation dialog starts the download. The player intent
		// only appears once the download finishes, hence the wait that follows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestRecorder.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent play = shadowOf(a).getNextStartedActivity();
		// The download keeps the remote file name inside the save folder from SetupXMLManager.
		File saved = new File(new SetupXMLManager(a).loadSavePath(), "20240517_091245_DM.avi");
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/avi", play.getType());
		assertEquals(saved.getPath(), play.getData().getPath());
		// On the recorder the file sits under blackbox/yy/MM/dd/HH taken from its stamp:
		// 20240517_091245 gives 24/05/17/09.
		File remote = new File(TestRecorder.storage, "blackbox/24/05/17/09/20240517_091245_DM.avi");
		// A byte-for-byte comparison shows the whole file was copied, not just created.
		assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void eachFilterShowsItsOwnEvents() throws Exception {
		FTPFileListActivity a = open();
		TestRecorder.await(() -> shown(a).length == 6);
		a.findViewById(R.id.btn_driving).performClick();
		// Rows are compared after sorting because the list's order depends on the sort direction,
		// while this test checks only which events each filter lets through.
		assertEquals(Arrays.asList("DM", "DN", "DS"), sorted(shown(a)));
		a.findViewById(R.id.btn_normal).performClick();
		assertEquals(Arrays.asList("DN"), sorted(shown(a)));
		a.findViewById(R.id.btn_shock).performClick();
		// Shock is expected to show both DN and DS.
		assertEquals(Arrays.asList("DN", "DS"), sorted(shown(a)));
		a.findViewById(R.id.btn_parking).performClick();
		assertEquals(Arrays.asList("PM", "PN", "PS"), sorted(shown(a)));
		a.findViewById(R.id.btn_motion).performClick();
		assertEquals(Arrays.asList("PM"), sorted(shown(a)));
		a.findViewById(R.id.btn_all).performClick();
		assertEquals(6, shown(a).length);
	}

	/**
	 * Copies into a new list, so sorting never reorders the array that was passed in. A null
	 * comparator sorts by natural String order.
	 */
	static ArrayList<String> sorted(String[] s) {
		ArrayList<String> l = new ArrayList<String>(Arrays.asList(s));
		l.sort(null);
		return l;
	}

	/**
	 * The stamps cross a year boundary, a day boundary and an hour boundary one second apart
	 * (115959 vs 120000). Because every stamp has a fixed width, the sort order is also the time
	 * order.
	 */
	@Test
	public void shellSortOrdersByStampBothWays() throws Exception {
		FTPFileListActivity a = open();
		ArrayList<String> names = new ArrayList<String>(Arrays.asList("20240518_000000_PN.avi",
				"20231231_235959_DN.avi", "20240517_120000_DS.avi", "20240517_115959_PM.avi"));
		// shell_sort sorts the list in place. It starts ascending, and after one click of menu
		// item 1 it sorts descending.
		a.shell_sort(names, names.size());
		assertEquals(Arrays.asList("20231231_235959_DN.avi", "20240517_115959_PM.avi",
				"20240517_120000_DS.avi", "20240518_000000_PN.avi"), names);
		shadowOf(a).clickMenuItem(1);
		a.shell_sort(names, names.size());
		assertEquals(Arrays.asList("20240518_000000_PN.avi", "20240517_120000_DS.avi",
				"20240517_115959_PM.avi", "20231231_235959_DN.avi"), names);
	}

	@Test
	public void parsePathLabelsBlackboxFolders() throws Exception {
		FTPFileListActivity a = open();
		// Only blackbox folder paths are relabelled: two-digit year 24 becomes 2024Y, followed by
		// M, D and H suffixes. Any other path comes back unchanged.
		assertEquals("/blackbox/2024Y/05M/17D/08H", a.parsePath("/blackbox/24/05/17/08"));
		assertEquals("/setup/setup.ini", a.parsePath("/setup/setup.ini"));
	}

	@Test
	public void noRecorderShowsErrorAndOkCloses() throws Exception {
		// Stops only the FTP service, so opening the list has nothing to connect to.
		TestRecorder.recorder.stop();
		try {
			FTPFileListActivity a = open();
			// The error dialog is raised after a background connect attempt fails, so the test
			// polls for a showing dialog whose message contains "failed to connect".
			TestRecorder.await(() -> {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && shadowOf(d).getMessage().toString().contains("failed to connect");
			});
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs the work posted by the OK click so that the finish request takes effect before
			// isFinishing is checked.
			ShadowLooper.idleMainLooper();
			assertTrue(a.isFinishing());
		} finally {
			// Restarts FTP on the port from the device.port system property, so tests that run
			// after this one still reach the recorder.
			TestRecorder.recorder.startFtp(Integer.getInteger("device.port"));
		}
	}
}
