/*
 * Checks sdsetup.SetupFile directly on a temporary setup.ini, then the block-voltage screen on
 * cards whose model and BATTERY lines are edited first. blockVoltage() rewrites the card file,
 * builds OptionActivity, picks a spinner value, confirms and returns the option screen for further
 * checks. SdCardSetupTest.ini() then reads the saved values.
 */
package com.obdedex.iurive.sg.sdsetup;

import static com.obdedex.iurive.sg.sdsetup.SdCardSetupTest.ini;
import static com.obdedex.iurive.sg.sdsetup.SdCardSetupTest.open;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.Spinner;

import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.TestRecorder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SetupFile's reading and rewriting, and BlockVoltage's 12V/24V conversion. */
@RunWith(RobolectricTestRunner.class)
public class SetupRulesTest {
	@Test
	public void setupFileReadsAndRewritesOneSectionsKey() throws Exception {
		File dir = Files.createTempDirectory("ini").toFile();
		File f = new File(dir, "setup.ini");
		// Keys are padded before '=' and names recur across sections (QUALITY, CUTOFF), so every
		// lookup must stay inside its own section.
		Files.writeString(f.toPath(), "[CH1]\nQUALITY  =HIGH\n[CH2]\nQUALITY  =NORMAL\n[BATTERY]\nCUTOFF   =ON\nTIMEOUT  =24\n[LED]\nCUTOFF   =ON\n");
		SetupFile s = new SetupFile(dir.getPath(), "setup.ini");
		assertEquals("NORMAL", s.getINI("CH2", "QUALITY"));
		// TIMEOUT exists only under BATTERY, so a lookup in CH2 must stop at the next section
		// header and give null.
		assertNull(s.getINI("CH2", "TIMEOUT")); // a later section's key
		assertTrue(s.findSection("BATTERY"));
		assertFalse(s.findSection("WIFI"));
		assertTrue(s.checkSection("BATTERY", "TIMEOUT"));
		assertFalse(s.checkSection("BATTERY", "REVISION"));

		s.setINI("CH1", "QUALITY", "LOW");
		// Inserts REVISION, V12, 12V and 24V padded to 31 columns, here between CUTOFF and
		// TIMEOUT, with 24V = 11.7 × 2 = 23.4. The existing lines keep their own padding.
		s.addKeyValue(false, "BATTERY", "11.7");
		String add = String.format("%-31s=1\n%-31s=1\n%-31s=11.7\n%-31s=23.4\n", "REVISION", "V12", "12V", "24V");
		assertEquals("[CH1]\nQUALITY  =LOW\n[CH2]\nQUALITY  =NORMAL\n[BATTERY]\nCUTOFF   =ON\n" + add
				+ "TIMEOUT  =24\n[LED]\nCUTOFF   =ON\n", Files.readString(f.toPath()));
		// The rewrites leave no backup or temporary file beside setup.ini.
		assertArrayEquals(new String[] { "setup.ini" }, dir.list());
		assertTrue(s.checkSection("BATTERY", "REVISION"));
	}

	/** The card's setup.ini with its BATTERY and MODEL lines edited, opened in OptionActivity. */
	static Activity blockVoltage(String model, String v12, String volt, String pick) throws Exception {
		File ini = new File(TestRecorder.insertCard(), "setup/setup.ini");
		String s = Files.readString(ini.toPath()).replace("MD8500E", model);
		// With v12 null, the four added BATTERY keys are removed; otherwise only V12's value is
		// replaced, and $1 keeps its padding.
		s = v12 == null ? s.replaceAll("(?m)^(REVISION|V12|12V|24V) .*\n", "") : s.replaceAll("(?m)^V12( +)=1", "V12$1=" + v12);
		Files.writeString(ini.toPath(), s);
		OptionActivity.is_wifi_setup = false;
		Activity opt = Robolectric.buildActivity(OptionActivity.class).setup().get();
		Activity a = open(opt, R.id.setup_blockvoltage);
		Spinner sp = (Spinner) a.findViewById(R.id.block_voltg_spin);
		assertEquals(volt, sp.getSelectedItem());
		// Searches the first four entries for pick. A value not among them leaves the selection
		// alone, so the value shown is saved.
		for (int i = 0; i < 4; i++)
			if (sp.getItemAtPosition(i).equals(pick))
				sp.setSelection(i);
		a.findViewById(R.id.dischargeConfirmbutton).performClick();
		return opt;
	}

	@Test
	public void on24VSystemThe12VValueIsHalf() throws Exception {
		// V12=0 makes the spinner list 24 V values; 24.2 is stored as 24V and halved, 24.2 / 2 =
		// 12.1, for 12V and THRESHOLD.
		blockVoltage("MD8500E", "0", "23.8 V", "24.2 V");
		assertEquals("24.2", ini("BATTERY", "24V"));
		assertEquals("12.1", ini("BATTERY", "12V"));
		assertEquals("12.1", ini("BATTERY", "THRESHOLD"));
	}

	@Test
	public void md4000eAddsTwelveAndHasNoSecurityLed() throws Exception {
		// An MD4000E card without the added keys gets REVISION=1 on save, and its 24V value is
		// 11.5 + 12 = 23.5, not 11.5 × 2 as on MD8500E.
		Activity opt = blockVoltage("MD4000E", null, "11.9 V", "11.5 V");
		assertFalse(opt.findViewById(R.id.setup_secu_led).isEnabled());
		assertEquals("1", ini("BATTERY", "REVISION"));
		assertEquals("11.5", ini("BATTERY", "12V"));
		assertEquals("23.5", ini("BATTERY", "24V"));
	}
}
