/*
 * Tests the SD-card recordings list on a card image that TestRecorder.insertCard fills with the
 * six recordings named below. names pumps the main looper and reads the adapter's file names in
 * order, and onCard maps a name to its file through SDCardReader.parseFTPPath. The tests cover
 * playing, uploading and deleting from the list, bulk deletion through FileDeleteActivity, the
 * filters and sort, and the alert shown when no card is inserted.
 */
package com.obdedex.iurive.sg.sdfileview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obdedex.iurive.sg.MainActivity;
import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.TestRecorder;
import com.obdedex.iurive.sg.filectrl.FileDeleteActivity;
import com.obdedex.iurive.sg.filectrl.LocalFileInfo;
import com.obdedex.iurive.sg.filectrl.SDCardReader;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The SD-card recordings list, opened from the launcher, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SDFileListActivityTest {
	/**
	 * Stamps rise from DN to PM, so newest first is PM, PS, PN, DM, DS, DN. PS and PM fall on the
	 * next day.
	 */
	static final String DN = "20240517_081502_DN.avi", DS = "20240517_083010_DS.avi",
			DM = "20240517_091245_DM.avi", PN = "20240517_231120_PN.avi",
			PS = "20240518_024533_PS.avi", PM = "20240518_025807_PM.avi";
	/**
	 * Root of the card created for the current test, which onCard resolves against.
	 */
	File card;

	@BeforeClass
	public static void startRecorder() throws Exception {
		TestRecorder.start();
	}

	@AfterClass
	public static void stopRecorder() {
		TestRecorder.stop();
	}

	static List<String> names(SDFileListActivity a) {
		// Runs pending main-thread work first, so changes such as deletes have reached the
		// adapter.
		ShadowLooper.idleMainLooper();
		ListAdapter ad = ((ListView) a.findViewById(R.id.list_play)).getAdapter();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++)
			l.add(((LocalFileInfo) ad.getItem(i)).getFileName());
		return l;
	}

	static void tap(SDFileListActivity a, int id) {
		a.findViewById(id).performClick();
	}

	File onCard(String name) {
		// A recording lives in the folder derived from its stamp, for example
		// /blackbox/24/05/17/23/ for PN.
		return new File(card, SDCardReader.parseFTPPath(name) + name);
	}

	SDFileListActivity openList() throws Exception {
		card = TestRecorder.insertCard();
		return Robolectric.buildActivity(SDFileListActivity.class).setup().get();
	}

	@Test
	public void launcherOpensCardListToPlayUploadAndDelete() throws Exception {
		card = TestRecorder.insertCard();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_sdcard).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		ActivityController<SDFileListActivity> c = Robolectric.buildActivity(SDFileListActivity.class, started).setup();
		SDFileListActivity list = c.get();
		// The list opens newest first.
		assertEquals(Arrays.asList(PM, PS, PN, DM, DS, DN), names(list));
		ListView lv = (ListView) list.findViewById(R.id.list_play);

		// Position 2 is PN. A null view is enough because only the position is used here.
		lv.performItemClick(null, 2, 0);
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/avi", play.getType());
		assertEquals(onCard(PN).getPath(), play.getData().getPath());

		// Menu item 3 makes the next row tap upload instead of play. Row 3 is DM.
		shadowOf(list).clickMenuItem(3);
		lv.performItemClick(null, 3, 0);
		Intent upload = shadowOf(list).getNextStartedActivity();
		assertEquals("com.google.android.youtube", upload.getPackage());
		Uri video = upload.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", video.getScheme());
		try (InputStream in = list.getContentResolver().openInputStream(video)) {
			// The content URI must serve the whole file, so its byte count matches the file on the
			// card.
			assertEquals(onCard(DM).length(), in.readAllBytes().length);
		}

		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(list.getString(R.string.DELETE_QUESTION), shadowOf(ask).getMessage().toString());
		// The neutral button confirms the delete of row 0 (PM), which removes the file and its
		// row.
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(onCard(PM).exists());
		assertEquals(Arrays.asList(PS, PN, DM, DS, DN), names(list));

		tap(list, R.id.btn_parking);
		shadowOf(list).clickMenuItem(2);
		Intent del = shadowOf(list).getNextStartedActivity();
		// Only the names shown under the parking filter are passed to the delete screen. PM is
		// already gone, which leaves PS and PN.
		assertEquals(Arrays.asList(PS, PN), del.getStringArrayListExtra("FILE_NAME"));
		FileDeleteActivity d = Robolectric.buildActivity(FileDeleteActivity.class, del).setup().get();
		ListView dl = (ListView) d.findViewById(R.id.list_delete);
		dl.setItemChecked(0, true);
		dl.setItemChecked(1, true);
		d.findViewById(R.id.btn_delete).performClick();
		assertTrue(d.isFinishing());
		// Pausing and resuming reloads the list. The parking filter stays on, so the list is now
		// empty, while DN on the card is untouched.
		c.pause().resume();
		assertEquals(Arrays.asList(), names(list));
		assertFalse(onCard(PS).exists() || onCard(PN).exists());
		assertTrue(onCard(DN).exists());
	}

	@Test
	public void withoutCardInsertSdcardClosesTheScreen() {
		// No card is inserted here, so opening the list shows the INSERT_SDCARD alert, and its
		// neutral button closes the screen.
		SDFileListActivity list = Robolectric.buildActivity(SDFileListActivity.class).setup().get();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(list.getString(R.string.INSERT_SDCARD), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(list.isFinishing());
	}

	@Test
	public void parseFTPPathGivesTheRecordingsFolder() {
		// PS (20240518_024533) gives the folder /blackbox/24/05/18/02/. A name without a stamp
		// gives null.
		assertEquals("/blackbox/24/05/18/02/", SDCardReader.parseFTPPath(PS));
		assertNull(SDCardReader.parseFTPPath("thumbs.db"));
	}

	@Test
	public void filtersShowTheirEventKinds() throws Exception {
		SDFileListActivity list = openList();
		tap(list, R.id.btn_driving);
		assertEquals(Arrays.asList(DM, DS, DN), names(list));
		// Motion is disabled while the driving filter is on.
		assertFalse(list.findViewById(R.id.btn_motion).isEnabled());
		tap(list, R.id.btn_normal);
		// Tapping normal and then shock leaves DS and DN, in newest-first order.
		tap(list, R.id.btn_shock);
		assertEquals(Arrays.asList(DS, DN), names(list));
		tap(list, R.id.btn_parking);
		assertEquals(Arrays.asList(PM, PS, PN), names(list));
		tap(list, R.id.btn_motion);
		assertEquals(Arrays.asList(PM), names(list));
		tap(list, R.id.btn_all);
		assertEquals(6, names(list).size());
	}

	@Test
	public void sortFlipsTheOrder() throws Exception {
		SDFileListActivity list = openList();
		shadowOf(list).clickMenuItem(1);
		// One click of menu item 1 reverses the default newest-first order, and a second click
		// restores it.
		assertEquals(Arrays.asList(DN, DS, DM, PN, PS, PM), names(list));
		shadowOf(list).clickMenuItem(1);
		assertEquals(Arrays.asList(PM, PS, PN, DM, DS, DN), names(list));
	}
}
