/*
 * Tests remote setup over the recorder's FTP. open downloads setup.ini into the local copy
 * OptionActivity.f and waits for it, enter clicks a setup entry and builds the screen it starts,
 * and result hands that screen's result back through the saved intent in started. Each test then
 * waits for the alert it expects and checks what reached the recorder's storage. Tests run in name
 * order, which makes withoutRecorderConnectFailShows run last, since it stops the recorder that
 * the others need.
 */
package com.obdedex.iurive.sg.sdsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.obdedex.iurive.sg.DBHandler;
import com.obdedex.iurive.sg.MainActivity;
import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.TestRecorder;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Remote setup over the recorder's FTP. The last test (by name) stops the recorder. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteSetupTest {
	@BeforeClass
	public static void startRecorder() throws Exception {
		TestRecorder.start();
	}

	@AfterClass
	public static void stopRecorder() {
		TestRecorder.stop();
	}

	/**
	 * Polls until the latest dialog is a showing AlertDialog whose message equals the string
	 * resource. String.valueOf keeps a null message from throwing.
	 */
	static void waitAlert(int id) throws InterruptedException {
		String text = RuntimeEnvironment.getApplication().getString(id);
		TestRecorder.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && d.isShowing()
					&& text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		});
	}

	/**
	 * Reads setup.ini as stored on the recorder's side, not the app's local copy.
	 */
	static String recorderIni() throws Exception {
		return new String(Files.readAllBytes(new File(TestRecorder.storage, "setup/setup.ini").toPath()));
	}

	static ActivityController<OptionActivity> open(Intent intent) throws InterruptedException {
		// is_wifi_setup is a static flag set before building, so OptionActivity starts in Wi-Fi
		// setup mode.
		OptionActivity.is_wifi_setup = true;
		ActivityController<OptionActivity> option = Robolectric.buildActivity(OptionActivity.class, intent).setup();
		// f exists only once the download has finished, so waiting for it means the settings are
		// loaded.
		TestRecorder.await(() -> OptionActivity.f != null && OptionActivity.f.exists());
		return option;
	}

	/**
	 * Intent of the last screen opened by enter. result sends the screen's result back against it.
	 */
	static Intent started;

	/** Clicks an entry of the screen and builds the screen it opens. */
	static <T extends Activity> T enter(OptionActivity option, int id, Class<T> c) {
		option.findViewById(id).performClick();
		started = shadowOf(option).getNextStartedActivity();
		return Robolectric.buildActivity(c, started).setup().get();
	}

	/** The screen's result comes back to OptionActivity. */
	static void result(OptionActivity option, Activity screen) {
		// Delivers the screen's result code and intent to OptionActivity, as if the screen had
		// returned.
		shadowOf(option).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void audioChangeFromLauncherIsSavedOnRecorder() throws Exception {
		DBHandler db = DBHandler.open(RuntimeEnvironment.getApplication());
		db.deviceInsert("DVR-Car", "DVR-Car", 5445, "admin", "12345678", 4);
		db.close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.list_device);
		// Item 2 of the device dialog starts OptionActivity, as the component check below
		// confirms.
		list.performItemClick(null, 0, 0);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(null, 2, 2);
		Intent remoteSetup = shadowOf(main).getNextStartedActivity();
		assertEquals(OptionActivity.class.getName(), remoteSetup.getComponent().getClassName());
		ActivityController<OptionActivity> screen = open(remoteSetup);
		OptionActivity option = screen.get();
		// The local copy must match the recorder's setup.ini byte for byte.
		assertEquals(recorderIni(), new String(Files.readAllBytes(OptionActivity.f.toPath())));

		AudioSetup audio = enter(option, R.id.setup_audio, AudioSetup.class);
		audio.findViewById(R.id.rec_not_use).performClick();
		audio.findViewById(R.id.voiceConfirmbutton).performClick();
		// Going back with unsaved changes asks QUESTION_SAVE. The neutral button saves and
		// uploads, then the screen finishes.
		option.onBackPressed();
		waitAlert(R.string.QUESTION_SAVE);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestRecorder.await(option::isFinishing);
		// After the upload, the recorder's ini holds AUDIO=OFF under [CH1].
		assertTrue(recorderIni().matches("(?s).*\\[CH1\\]\\s*AUDIO\\s*=OFF.*"));
		File copy = OptionActivity.f;
		screen.pause().stop().destroy();
		// Destroying the screen deletes the local copy.
		assertFalse(copy.exists());
	}

	@Test
	public void dateTimeLeavesTimeAndFormatFlagOnRecorder() throws Exception {
		OptionActivity option = open(null).get();
		DateTime date = enter(option, R.id.setup_date_time, DateTime.class);
		date.findViewById(R.id.format_check).performClick();
		date.findViewById(R.id.dateConfirmbutton).performClick();
		result(option, date);
		waitAlert(R.string.CHANGE_SAVE_FORMAT);
		// Expected time in epoch seconds, shifted by DateTime.offset, within a minute of
		// tolerance.
		long now = System.currentTimeMillis() / 1000 + DateTime.offset;
		// time.txt holds key=value lines. Splitting on '=' and newlines puts the time at index 1
		// and the format flag at index 3, which is "2" when format_check is ticked.
		String[] sent = new String(Files.readAllBytes(new File(TestRecorder.storage, "setup/time.txt").toPath())).split("[=\\n]");
		assertTrue(Math.abs(Long.parseLong(sent[1]) - now) < 60);
		assertEquals("2", sent[3]);
	}

	@Test
	public void dateTimeUploadFailShowsAlert() throws Exception {
		OptionActivity option = open(null).get();
		File dir = new File(TestRecorder.storage, "setup");
		File moved = new File(TestRecorder.storage, "setup.away");
		// Renaming the setup folder away makes the upload fail. The finally block moves it back
		// for later tests.
		assertTrue(dir.renameTo(moved));
		try {
			DateTime date = enter(option, R.id.setup_date_time, DateTime.class);
			date.findViewById(R.id.dateConfirmbutton).performClick();
			result(option, date);
			waitAlert(R.string.SETUP_UPLOAD_FAIL);
			// The time dialog DLG_TIME must already be gone when the failure alert shows.
			assertFalse(shadowOf(option).getDialogById(option.DLG_TIME).isShowing());
		} finally {
			moved.renameTo(dir);
		}
	}

	@Test
	public void missingSetupIniShowsDownloadFail() throws Exception {
		File ini = new File(TestRecorder.storage, "setup/setup.ini");
		File moved = new File(TestRecorder.storage, "setup.ini.away");
		// Without setup.ini on the recorder, the download fails with SETUP_DOWN_FAIL. The file is
		// restored in finally.
		assertTrue(ini.renameTo(moved));
		try {
			OptionActivity.is_wifi_setup = true;
			Robolectric.buildActivity(OptionActivity.class).setup();
			waitAlert(R.string.SETUP_DOWN_FAIL);
		} finally {
			moved.renameTo(ini);
		}
	}

	@Test
	public void storageChangeIsUploadedAtOnce() throws Exception {
		OptionActivity option = open(null).get();
		StorageSetup storage = enter(option, R.id.setup_storage, StorageSetup.class);
		// Choosing bb and confirming uploads at once and asks for a reboot. The recorder's ini
		// then holds PARTITION=B.
		storage.findViewById(R.id.bb).performClick();
		storage.findViewById(R.id.storageConfirmbutton).performClick();
		result(option, storage);
		waitAlert(R.string.CHANGE_SAVE_REBOOT);
		assertTrue(recorderIni().matches("(?s).*PARTITION\\s*=B.*"));
	}

	@Test
	public void withoutRecorderConnectFailShows() throws Exception {
		// Stops the whole recorder, so the FTP connection itself fails. The recorder is not
		// restarted, which is why this test must run last.
		TestRecorder.stop();
		OptionActivity.is_wifi_setup = true;
		Robolectric.buildActivity(OptionActivity.class).setup();
		waitAlert(R.string.FTP_CONNECT_FAIL);
	}
}
