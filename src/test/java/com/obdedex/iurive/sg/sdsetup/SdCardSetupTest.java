/*
 * Drives the app under Robolectric from the launcher through Settings into the SD card setup
 * screen, on a card that TestRecorder inserts, and checks each setting screen against the
 * setup.ini it writes. open() follows whatever activity a click started, radio() walks one
 * radio-button screen, and ini() reads back one value; SetupRulesTest imports open() and ini().
 * The first test edits one card file in sequence, so later assertions see that file as the earlier
 * steps left it.
 */
package com.obdedex.iurive.sg.sdsetup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdedex.iurive.sg.MainActivity;
import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.TestRecorder;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Launcher -> Settings -> SD card setup on the card TestRecorder puts in. */
@RunWith(RobolectricTestRunner.class)
public class SdCardSetupTest {
	/**
	 * TestRecorder is started once for the whole class and stopped after the last test, so both
	 * tests share it, while each test inserts its own card.
	 */
	@BeforeClass
	public static void start() throws Exception {
		TestRecorder.start();
	}

	@AfterClass
	public static void stop() {
		TestRecorder.stop();
	}

	/**
	 * Clicks the view, takes the activity intent that click queued on the shadow, and builds and
	 * sets up that class with the same intent so its extras reach it; a click that starts no
	 * activity gives a null intent and a NullPointerException here.
	 */
	static Activity open(Activity from, int id) throws Exception {
		from.findViewById(id).performClick();
		Intent i = shadowOf(from).getNextStartedActivity();
		// The class comes from the intent's explicit component, and asSubclass throws
		// ClassCastException if it is not an Activity.
		Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static Activity settings() throws Exception {
		// Each call builds a fresh MainActivity, so nothing from an earlier launch is reused.
		return open(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.btn_setting);
	}

	static String ini(String section, String key) {
		// Reads from the folder held in the static OptionActivity.mSDpath, which reflects the most
		// recent OptionActivity. trim() drops the padding around values. A missing key gives null
		// from getINI, so the call fails with NullPointerException rather than returning an empty
		// string.
		return new SetupFile(OptionActivity.mSDpath, "setup.ini").getINI(section, key).trim();
	}

	/** Opens an entry, checks the radio button that shows the file's value, picks another, confirms. */
	static void radio(Activity opt, int entry, int group, int shown, int pick, int confirm) throws Exception {
		Activity a = open(opt, entry);
		// The screen must show the value already in the file before anything is changed.
		assertEquals(shown, ((RadioGroup) a.findViewById(group)).getCheckedRadioButtonId());
		a.findViewById(pick).performClick();
		a.findViewById(confirm).performClick();
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.SAVE), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editsCardSetupFromLauncher() throws Exception {
		File card = TestRecorder.insertCard();
		Activity opt = open(settings(), R.id.sdcard_setup);
		// The setup screen works on the setup subfolder of the inserted card, not on the card
		// root.
		assertEquals(card + "/setup", OptionActivity.mSDpath);
		// The security LED entry is enabled for this card's model; SetupRulesTest shows an MD4000E
		// card disabling it.
		assertTrue(opt.findViewById(R.id.setup_secu_led).isEnabled());

		// Cancel leaves the file alone.
		byte[] before = Files.readAllBytes(OptionActivity.f.toPath());
		Activity a = open(opt, R.id.setup_sensor);
		a.findViewById(R.id.quality_low).performClick();
		a.findViewById(R.id.videoCancelbutton).performClick();
		assertArrayEquals(before, Files.readAllBytes(OptionActivity.f.toPath()));

		radio(opt, R.id.setup_audio, R.id.voice_rec, R.id.rec_use, R.id.rec_not_use, R.id.voiceConfirmbutton);
		assertEquals("OFF", ini("CH1", "AUDIO"));
		// BUZZER is checked so that saving the audio screen is seen to leave other SYSTEM keys
		// untouched.
		assertEquals("ON", ini("SYSTEM", "BUZZER"));
		radio(opt, R.id.setup_video, R.id.video_quality, R.id.quality_high, R.id.quality_low, R.id.videoConfirmbutton);
		assertEquals("LOW", ini("CH1", "QUALITY"));
		// Only CH1 quality changes; CH2 keeps NORMAL.
		assertEquals("NORMAL", ini("CH2", "QUALITY"));
		// The sensor screen reuses the video screen's video_quality group and buttons, yet its
		// confirm writes SENSOR SENSITIVITY instead of a channel quality.
		radio(opt, R.id.setup_sensor, R.id.video_quality, R.id.quality_normal, R.id.quality_high, R.id.videoConfirmbutton);
		assertEquals("HIGH", ini("SENSOR", "SENSITIVITY"));
		radio(opt, R.id.setup_storage, R.id.storagebutton, R.id.aa, R.id.cc, R.id.storageConfirmbutton);
		assertEquals("C", ini("STORAGE", "PARTITION"));
		radio(opt, R.id.setup_secu_led, R.id.sec_led, R.id.sec_on, R.id.sec_off, R.id.secConfirmbutton);
		assertEquals("OFF", ini("LED", "SECURITY"));

		a = open(opt, R.id.setup_blockvoltage);
		Spinner volt = (Spinner) a.findViewById(R.id.block_voltg_spin);
		// On this card the spinner opens at 11.9 V; position 0 is 11.5 V.
		assertEquals("11.9 V", volt.getSelectedItem());
		volt.setSelection(0);
		a.findViewById(R.id.dischargeConfirmbutton).performClick();
		// Saving 11.5 on this card stores 12V = 11.5, 24V = 11.5 × 2 = 23.0 and THRESHOLD equal to
		// the 12V value.
		assertEquals("11.5", ini("BATTERY", "12V"));
		assertEquals("23.0", ini("BATTERY", "24V"));
		assertEquals("11.5", ini("BATTERY", "THRESHOLD"));

		long now = System.currentTimeMillis() / 1000;
		a = open(opt, R.id.setup_date_time);
		a.findViewById(R.id.dateConfirmbutton).performClick();
		assertTrue(a.isFinishing());
		// The stored time, minus DateTime.offset, must fall between the second before the screen
		// opened and the second after confirming. Confirming without edits therefore saves the
		// current time shifted by that offset.
		long t = Long.parseLong(ini("SYSTEM", "TIME")) - DateTime.offset;
		assertTrue(t >= now && t <= System.currentTimeMillis() / 1000);

		a = open(opt, R.id.info_version);
		assertEquals("v1.23", ((TextView) a.findViewById(R.id.firm_ver_txt)).getText().toString());
		// Deletes the VERSION entry, key, padding and value, from the card file so the next
		// version screen finds none.
		Files.writeString(OptionActivity.f.toPath(), Files.readString(OptionActivity.f.toPath()).replaceAll("VERSION +=V1230415", ""));
		a = open(opt, R.id.info_version); // no version on the card
		assertEquals("", ((TextView) a.findViewById(R.id.firm_ver_txt)).getText().toString());
		// With ShadowStatFs's 4096-byte blocks, 262144 blocks make 1 GB and 131072 free blocks
		// make 512 MB. Half the card is free, so used and free space are both 512 MB.
		ShadowStatFs.registerStats(OptionActivity.mSDpath, 262144, 131072, 131072);
		a = open(opt, R.id.info_memory);
		assertEquals("512 MB / 1 GB", ((TextView) a.findViewById(R.id.memory_size_txt)).getText().toString());
		a = open(opt, R.id.info_support);
		assertTrue(((TextView) a.findViewById(R.id.home_txt)).getText().length() > 0);
	}

	@Test
	public void noSetupIniAsksForCard() throws Exception {
		// Deleting setup.ini is enough for the app to ask for a card, though the card folder is
		// still there.
		new File(TestRecorder.insertCard(), "setup/setup.ini").delete();
		settings().findViewById(R.id.sdcard_setup).performClick();
		assertEquals(insertCard(), message());

		// The static flag is cleared before OptionActivity is built directly, since a static keeps
		// whatever an earlier test left in it.
		OptionActivity.is_wifi_setup = false;
		Activity opt = Robolectric.buildActivity(OptionActivity.class).setup().get();
		assertEquals(insertCard(), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Runs what the neutral button's click posted before isFinishing is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(opt.isFinishing());
	}

	/**
	 * Unlike TestRecorder.insertCard, this inserts nothing and only returns the INSERT_SDCARD
	 * text.
	 */
	static String insertCard() {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.INSERT_SDCARD);
	}

	/**
	 * Reads the latest alert shown by any activity, so it fails if no alert has been shown yet.
	 */
	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
