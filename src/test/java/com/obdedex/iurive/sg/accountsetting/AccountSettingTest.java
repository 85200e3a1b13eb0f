/*
 * Drives AccountSetting through its buttons and checks either the message of the latest alert
 * dialog or the files that appear on the card. TestRecorder's shared HTTP service serves the
 * firmware under WEB, and versionCheckOutcomes briefly points the proxy at a second server over an
 * edited copy. Among the helpers, click presses a view and reads the dialog message, ok confirms
 * the download question, and await waits for downloaded files to match the served ones byte for
 * byte.
 */
package com.obdedex.iurive.sg.accountsetting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.obdedex.iurive.sg.MainActivity;
import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.TestRecorder;
import com.obdedex.iurive.sg.sdsetup.OptionActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInRecorder;

/** Settings from the launcher: save folder, SD-card setup, firmware download; versionCheck and the model choice. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingTest {
	/**
	 * Root of the served files, laid out as a host folder followed by the request path.
	 */
	static final String WEB = "stubs/device/web/";
	static final String FW = WEB + "update.vendor.example/update/firmware/";

	@BeforeClass
	public static void start() throws Exception {
		TestRecorder.start();
	}

	@AfterClass
	public static void stop() {
		TestRecorder.stop();
	}

	@Test
	public void settingsFromLauncher() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_setting).performClick();
		// next(main) pops the Intent the settings button started, so AccountSetting is built as
		// the launcher would start it.
		ActivityController<AccountSetting> c = Robolectric.buildActivity(AccountSetting.class, next(main)).setup();
		AccountSetting a = c.get();
		SetupXMLManager xml = new SetupXMLManager(a);
		// No card has been inserted yet, so the firmware button only asks for one.
		assertEquals(a.getString(R.string.INSERT_SDCARD), click(a, R.id.firmware_down));

		a.findViewById(R.id.layout_editpath).performClick();
		Intent edit = next(a);
		SavePath sp = Robolectric.buildActivity(SavePath.class, edit).setup().get();
		((EditText) sp.findViewById(R.id.savepath_folder)).setText("Clips");
		sp.findViewById(R.id.btn_savepath_ok).performClick();
		assertTrue(sp.isFinishing());
		// Pausing and resuming makes AccountSetting show the saved path again.
		c.pause().resume();
		// The folder name is appended to aspath as is, with no separator added here.
		String dir = edit.getStringExtra("aspath") + "Clips";
		assertEquals(dir, xml.loadSavePath());
		assertEquals(dir, ((TextView) a.findViewById(R.id.save_path_change)).getText().toString());

		a.findViewById(R.id.layout_defaultpath).performClick();
		Robolectric.buildActivity(PathDefault.class, next(a)).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		c.pause().resume();
		// The default path gets a slash and the app name appended.
		dir = xml.getDefaultSavePath() + "/" + a.getString(R.string.app_name);
		assertEquals(dir, xml.loadSavePath());
		assertEquals(dir, ((TextView) a.findViewById(R.id.save_path_change)).getText().toString());

		// A card of the multi-file model: each of its files is downloaded onto it.
		File card = Environment.getExternalStorageDirectory();
		new File(card, "Setup").mkdir();
		new File(card, "Setup/AlbatrossMini.ini").createNewFile();
		ok(a);
		// The dialog is kept so that the wait below can end when it closes after both files.
		ProgressDialog multi = multi(a);
		await(card, WEB + "download.vendor.example/download/VENDOR/AlbatrossMini/MD7200P_Boot",
				WEB + "download.vendor.example/download/VENDOR/AlbatrossMini/MD7200P.bin");
		TestRecorder.await(() -> !multi.isShowing());

		TestRecorder.insertCard();
		a.findViewById(R.id.sdcard_setup).performClick();
		Intent option = next(a);
		assertEquals(OptionActivity.class.getName(), option.getComponent().getClassName());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Robolectric.buildActivity(OptionActivity.class, option).setup();
		// With a card present, opening OptionActivity shows no new alert dialog.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		// MD8500E, version 1230415: older than the served 2.10.0523
		ok(a);
		// The single-file update lands on the card under its own file name.
		await(card, FW + "shotgun_wifi_sin/MD8500E_2.10.0523.bin");
	}

	@Test
	public void versionCheckOutcomes() throws Exception {
		// The card's padded VERSION line must match exactly, since replace asserts it is present;
		// the new value matches the served 2.10.0523.
		AccountSetting a = cardWith("VERSION                        =V1230415", "VERSION=V2100523");
		assertEquals(a.getString(R.string.ALREADY_UPGRADE), click(a, R.id.firmware_down));

		// Two-digit minor versions: 2.69 is older than 2.70.
		replace(new File(Environment.getExternalStorageDirectory(), "setup/setup.ini"), "VERSION=V2100523", "VERSION=V2690500");
		// A copy of the web folder, so update.txt can be edited without touching the shared
		// fixtures.
		File web = Files.createTempDirectory("web").toFile();
		TestRecorder.copy(new File(WEB), web);
		replace(new File(web, "update.vendor.example/update/firmware/shotgun_wifi_sin/update.txt"), "2.10.0523", "2.70.0001");
		StandInRecorder server = new StandInRecorder(web, web);
		String port = System.getProperty("http.proxyPort");
		// Points the app's HTTP requests at the second server; finally restores the shared port
		// for later tests.
		System.setProperty("http.proxyPort", String.valueOf(server.startHttp(0)));
		try {
			// Card V2690500 against served 2.70.0001: the card is older, so the download is
			// offered.
			assertEquals(a.getString(R.string.DOWN_QUESTION), click(a, R.id.firmware_down));
			// A card with no version is offered the update; an update file with none is no answer.
			replace(new File(Environment.getExternalStorageDirectory(), "setup/setup.ini"), "VERSION=V2690500", "");
			assertEquals(a.getString(R.string.DOWN_QUESTION), click(a, R.id.firmware_down));
			replace(new File(web, "update.vendor.example/update/firmware/shotgun_wifi_sin/update.txt"), "version=2.70.0001", "");
			// With the version line gone, the check answers with the time-out message.
			assertEquals(a.getString(R.string.REG_STATUS_TIME_OUT), click(a, R.id.firmware_down));
			server.stop();
			// A stopped server gives the same message as a missing version.
			assertEquals(a.getString(R.string.REG_STATUS_TIME_OUT), click(a, R.id.firmware_down));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void modelChoosesUpdate() throws Exception {
		AccountSetting a = cardWith("=MD8500E", "=MD1000E");
		// A card model other than the served one is refused before any download.
		assertEquals(a.getString(R.string.DIFFERENT_BLACKBOX_MODEL), click(a, R.id.firmware_down));

		// No MODEL: four channels pick the four-channel update.
		File ini = new File(Environment.getExternalStorageDirectory(), "setup/setup.ini");
		// Renames every MODEL key, so the card reports no model.
		replace(ini, "MODEL ", "NAME ");
		// Adds CH3 and CH4 sections ahead of SENSOR, so the card counts four channels.
		replace(ini, "[SENSOR]", "[CH3]\n[CH4]\n[SENSOR]");
		ok(a);
		await(Environment.getExternalStorageDirectory(), FW + "quad_sin/MD4000E_2.10.0523.bin");

		// Recordings but no setup file: no known recorder.
		assertTrue(ini.delete());
		assertEquals(a.getString(R.string.DEVICEINFO_NOT_FOUND), click(a, R.id.firmware_down));
	}

	@Test
	public void multiFileDownloadCancelledOrFailed() throws Exception {
		File card = Environment.getExternalStorageDirectory();
		new File(card, "Setup").mkdir();
		new File(card, "Setup/AlbatrossMini.ini").createNewFile();
		AccountSetting a = Robolectric.buildActivity(AccountSetting.class).setup().get();
		ok(a);
		ProgressDialog multi = multi(a);
		long start = System.currentTimeMillis();
		multi.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // cancel
		ShadowLooper.idleMainLooper();
		assertTrue(System.currentTimeMillis() - start < 900); // no waiting out the remaining files
		assertFalse(multi.isShowing());

		// The files of this model are not on the server.
		new File(card, "Setup/AlbatrossMini.ini").renameTo(new File(card, "Setup/config.ini"));
		ok(a);
		multi(a);
		TestRecorder.await(() -> !multi.isShowing());
		assertEquals(Integer.valueOf(AccountSetting.DLG_FAIL_DOWN), shadowOf(a).getLastShownDialogId());
		// No partial file is left on the card after the failure.
		assertFalse(new File(card, "MD7000P_app.bin").exists());
	}

	/** Robolectric's showDialog calls onCreateDialog(int) only: do what Android's does. */
	static ProgressDialog multi(AccountSetting a) {
		// 3 must be AccountSetting's id for the multi-file progress dialog, or the cast fails.
		ProgressDialog multi = (ProgressDialog) a.onCreateDialog(3, null);
		a.onPrepareDialog(3, multi, null);
		multi.show();
		return multi;
	}

	static AccountSetting cardWith(String line, String by) throws Exception {
		// Overwrites the card's fixture files, then changes one line of setup.ini.
		replace(new File(TestRecorder.insertCard(), "setup/setup.ini"), line, by);
		return Robolectric.buildActivity(AccountSetting.class).setup().get();
	}

	static void replace(File f, String line, String by) throws Exception {
		String s = Files.readString(f.toPath());
		// Fails when the fixture text is absent, so a drifting fixture cannot turn replace into a
		// silent no-op.
		assertTrue(s.contains(line));
		Files.writeString(f.toPath(), s.replace(line, by));
	}

	static Intent next(Activity a) {
		// Pops the next started Intent from the queue; returns null if none was started.
		return shadowOf(a).getNextStartedActivity();
	}

	static String click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		// If the click opened no dialog, this reads the previous dialog's message.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void ok(Activity a) {
		// Expects the download question first, then confirms it to start downloading.
		assertEquals(a.getString(R.string.DOWN_QUESTION), click(a, R.id.firmware_down));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits until each served file is on the card. */
	static void await(File card, String... served) throws Exception {
		// One 20-second deadline covers all files together, not each file.
		long end = System.currentTimeMillis() + 20000;
		for (String s : served) {
			byte[] want = Files.readAllBytes(new File(s).toPath());
			// Each served file is expected at the card's root under its bare file name.
			File got = new File(card, new File(s).getName());
			// Waits for the full length, so a file still being written is not compared.
			while (!got.exists() || got.length() != want.length) {
				assertTrue(System.currentTimeMillis() < end);
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			assertArrayEquals(want, Files.readAllBytes(got.toPath()));
		}
	}
}
