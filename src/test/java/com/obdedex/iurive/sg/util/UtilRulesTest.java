/*
 * Checks util's SetupFile, which reads setup.ini but writes each change to wifisetup.ini beside
 * it, and Utils.FindFolderStr on a temporary folder tree.
 */
package com.obdedex.iurive.sg.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** util's SetupFile (a copy rewritten into wifisetup.ini) and Utils' folder search. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
	@Test
	public void setupFileReadsAndRewritesOneSectionsKey() throws Exception {
		File dir = Files.createTempDirectory("ini").toFile();
		Files.writeString(new File(dir, "setup.ini").toPath(), "[WIFI]\nSSID =A\nKEY =\n[STORAGE]\nPARTITION =A\nSSID =A\n");
		SetupFile s = new SetupFile(dir.getPath(), "", "setup.ini");
		assertEquals("A", s.getINI("STORAGE", "PARTITION"));
		assertNull(s.getINI("WIFI", "PARTITION"));

		File out = new File(dir, "wifisetup.ini");
		s.setINI("STORAGE", "PARTITION", "B");
		// The changed value is written as " = B", while untouched lines keep their original
		// spacing.
		assertEquals("[WIFI]\nSSID =A\nKEY =\n[STORAGE]\nPARTITION = B\nSSID =A\n", Files.readString(out.toPath()));
		// Each setINI starts again from the unchanged setup.ini, so the earlier PARTITION edit is
		// gone from the new wifisetup.ini. SSID also appears under STORAGE, and only the WIFI line
		// changes.
		s.setINI("WIFI", "SSID", "B");
		assertEquals("[WIFI]\nSSID = B\nKEY =\n[STORAGE]\nPARTITION =A\nSSID =A\n", Files.readString(out.toPath()));
		// An empty value is replaced like any other.
		s.setINI("WIFI", "KEY", "C");
		assertEquals("[WIFI]\nSSID =A\nKEY = C\n[STORAGE]\nPARTITION =A\nSSID =A\n", Files.readString(out.toPath()));
	}

	@Test
	public void findFolderSearchesEverySubfolder() throws Exception {
		File dir = Files.createTempDirectory("find").toFile();
		new File(dir, "a").mkdir();
		new File(dir, "b").mkdir();
		File[] listed = dir.listFiles();
		// listFiles order is the file system's, so the target goes under whichever folder is
		// listed last, proving the search goes past the first subfolder.
		File target = new File(listed[listed.length - 1], "setup"); // under the folder listed last
		target.mkdir();
		assertEquals(target.getPath(), Utils.FindFolderStr(dir.getPath(), ".*/setup"));
	}
}
