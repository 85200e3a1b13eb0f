/*
 * Reads and edits an INI-style text file at mSDFilePath/mFileName, where a line wrapped in square
 * brackets starts a section and a line containing '=' holds a key and value. Every method opens
 * the file and scans it from the start, so calls share no state except inResult, which getINI
 * resets on each call. Section headers must match exactly, brackets included, and keys are
 * compared after trimming the text before the first '='. The two writers copy the file line by
 * line into a temporary file in the same folder, then delete the original and rename the copy to
 * its name.
 */
package com.obdedex.iurive.sg.sdsetup;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SetupFile {

	private String mSDFilePath;// SD카드 경로
	private String mFileName; // setup file name
	/**
	 * Holds the last getINI result and stays null until a matching key is found.
	 */
	private String inResult;// getINI

	public SetupFile(String mSDFilePath, String mFileName) {
		this.mSDFilePath = mSDFilePath;
		this.mFileName = mFileName;
	}

	/**
	 * Returns true if any line equals the bracketed section name exactly, e.g. "[STORAGE]" for
	 * STORAGE; a header with surrounding spaces does not match. A missing or unreadable file is
	 * caught and gives false.
	 */
	public boolean findSection(String mSection) {

		boolean findSection = false;
		boolean isFindValue = false;

		File searchfile = new File(mSDFilePath + "/" + mFileName);

        Log.d("SETUP_FILE", "File exists : " + searchfile.exists());


		try {
			FileInputStream fis = new FileInputStream(searchfile);
			DataInputStream dis = new DataInputStream(fis);
			String readline, sectionName;

			while ((readline = dis.readLine()) != null) {
				sectionName = "[" + mSection + "]";
				// Read Line verification
				if (readline.startsWith("[") && readline.endsWith("]")) {
					if (sectionName.equals(readline)) {
						findSection = true;
						Log.i("ji", "Section Name : " + sectionName);
						Log.i("ji", "findSection : " + findSection);
					}
					continue;
				}
			}
			Log.i("ji", "isFindValue : " + isFindValue);
			fis.close();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return findSection;
	}

	/**
	 * Returns true once a key line whose trimmed key equals mkey is read after the matching
	 * section header, and the scan stops at that first hit. Key lines before the header are
	 * ignored, and a missing file gives false.
	 */
	public boolean checkSection(String mSection, String mkey) {

		boolean findSection = false;
		boolean isFindValue = false;

		File searchfile = new File(mSDFilePath + "/" + mFileName);

		try {
			FileInputStream fis = new FileInputStream(searchfile);
			DataInputStream dis = new DataInputStream(fis);
			String readline, sectionName;

			while ((readline = dis.readLine()) != null) {
				sectionName = "[" + mSection + "]";
				// Read Line verification
				if (readline.startsWith("[") && readline.endsWith("]")) {
					if (sectionName.equals(readline)) {
						findSection = true;
						Log.i("ji", "Section Name : " + sectionName);
						Log.i("ji", "findSection : " + findSection);
					}
					continue;
				}
				if (findSection && readline.indexOf('=') != -1) { // Read Line
																	// verification
					String[] strArray = readline.split("=");
					if (strArray.length > 0) {
						if (strArray[0].trim().equals(mkey)) {
							isFindValue = true;
							Log.i("ji", "Key Name : " + mkey);
							break;
						}
					}
				}
			}
			Log.i("ji", "isFindValue : " + isFindValue);
			fis.close();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isFindValue;
	}

	/**
	 * Counts channel sections that appear in ascending order: it waits for [CH1], then [CH2], and
	 * so on, and ignores any other header. Headers [CH1], [CH3], [CH2] give 2, since [CH3] is not
	 * the awaited name when read, while [CH2], [CH1] give 1.
	 */
	public int getMaxchannel() {

		int count = 1;
		int channelcount = 0;
		ArrayList<String> sectionlist = new ArrayList<String>();

		File searchfile = new File(mSDFilePath + "/" + mFileName);

		try {
			FileInputStream fis = new FileInputStream(searchfile);
			DataInputStream dis = new DataInputStream(fis);
			String readline, sectionName;

			while ((readline = dis.readLine()) != null) {
				sectionName = "[CH" + count + "]";
				// Read Line verification
				if (readline.startsWith("[") && readline.endsWith("]")) {
					if (sectionName.equals(readline)) {
						sectionlist.add(sectionName);
						Log.i("setupfile", "Section Name : " + sectionName
								+ "   Read Line : " + readline);
						count = count + 1;
						Log.i("setupfile", "count : " + count);
						Log.i("setupfile", "sectionlist : " + sectionlist);

					}
					continue;
				}
			}
			channelcount = sectionlist.size();
			Log.i("setupfile", "channelcount : " + channelcount);
			fis.close();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return channelcount;
	}

	/**
	 * Returns the raw text after the first '=' of the first matching key line in the section,
	 * untrimmed, so "PARTITION = A" gives " A" and "K=a=b" gives "a=b". Returns null when the
	 * section or key is absent or the file cannot be read.
	 */
	public String getINI(String mSection, String mkey) {

		String gSection, section, line;
		boolean bFindSection = false;
		inResult = null;

		File inputFile = new File(mSDFilePath + "/" + mFileName);

		try {
			FileInputStream fis = new FileInputStream(inputFile);
			DataInputStream dis = new DataInputStream(fis);

			gSection = "[" + mSection + "]";

			while ((line = dis.readLine()) != null) {
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line;
					// Each new header clears the flag, so only key lines under the requested
					// section, up to the next header, are considered.
					bFindSection = false;
					if (section.equals(gSection)) {
						bFindSection = true;
					}
					continue;
				}
				if (bFindSection && line.indexOf('=') != -1) {
					String[] strArray = line.split("=");
					if (strArray.length > 0 && strArray[0].trim().equals(mkey)) {
						inResult = line.substring(line.indexOf('=') + 1);
						break;
					}

				}
			}
			fis.close();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inResult;
	} // getINI

	/**
	 * Rewrites every key line matching mkey in the requested section as its untrimmed key text,
	 * '=' and value, so "PARTITION = A" with value B becomes "PARTITION =B". A key not present is
	 * not added.
	 */
	public void setINI(String mSection, String mkey, String value) {

		String line;
		String c;
		boolean bFindSection = false;

		File inputFile = new File(mSDFilePath + "/" + mFileName);
		// Temporary copy, renamed over the original once writing finishes.
		File outputFile = new File(mSDFilePath + "/" + "wifisetup.ini");

        Log.d("SetupFile", "inputFile : " + inputFile.getAbsolutePath() + "\noutputFile : " + outputFile.getAbsolutePath());

		try {

			FileInputStream fis = new FileInputStream(inputFile);
			DataInputStream dis = new DataInputStream(fis);
			FileOutputStream fos = new FileOutputStream(outputFile);

			String sSection = "[" + mSection + "]";

			// DataInputStream.readLine turns each byte into one char, and writing back in
			// ISO-8859-1 maps each such char to the same byte, so untouched lines keep their
			// bytes; every line is written ending with a single '\n'.
			while ((c = dis.readLine()) != null) {
				if (c.startsWith("[") && c.endsWith("]")) {
					String section = c;
					bFindSection = false;
					if (section.equals(sSection)) {
						bFindSection = true;
					}
					line = c + '\n';
					fos.write(line.getBytes("ISO-8859-1"));
				} else if (bFindSection) {
					if (c.indexOf('=') != -1) {
						String[] strArray = c.split("=");
						if (strArray.length > 0
								&& strArray[0].trim().equals(mkey)) {
							c = strArray[0] + "=" + value;
						}
					}
					line = c + '\n';
					fos.write(line.getBytes("ISO-8859-1"));
				} else {
					line = c + '\n';
					fos.write(line.getBytes("ISO-8859-1"));
				}
			}
			fis.close();
			dis.close();
			fos.close();
			// Rename Original file and Modify file
			inputFile.delete();
			// The original was deleted just before, so the copy can take its name.
			outputFile.renameTo(new File(mSDFilePath + "/" + mFileName));

		} catch (IOException e) {
			e.printStackTrace();
		}
	} // setINI

	/**
	 * Inserts four lines after each CUTOFF line in the section: REVISION and V12 set to 1, 12V set
	 * to key, and 24V set to twice key as a float, so "12" gives 12V=12 and 24V=24.0. key must
	 * parse as a float, otherwise NumberFormatException is thrown before any file is opened.
	 */
	public void addKeyValue(boolean isRevision, String mSection, String key) {

		float voltage = Float.parseFloat(key);
		voltage = 2 * voltage;
		String v12 = key;
		String v24 = String.valueOf(voltage);

		boolean findSection = false;

		File fileIn = new File(mSDFilePath + "/" + mFileName);
		// Temporary output, renamed over the original after the copy.
		File fileOut = new File(mSDFilePath + "/" + "setup_temp.ini");
		String mSelection = "[" + mSection + "]";
		String readline, section, line;
		FileInputStream fis = null;
		BufferedReader br = null;
		FileOutputStream fos = null;

		try {
			fis = new FileInputStream(fileIn);
			// Reads and writes in the platform default charset, unlike setINI.
			br = new BufferedReader(new InputStreamReader(fis));
			fos = new FileOutputStream(fileOut);

			while ((readline = br.readLine()) != null) {
				// Reset on every line so the insertion follows only the CUTOFF line itself.
				boolean findKey = false;
				System.out.println(readline);
				if (readline.startsWith("[") && readline.endsWith("]")) {
					section = readline;
					findSection = false;
					if (mSelection.equals(section)) {
						findSection = true;
					}
					line = readline + '\n';
					fos.write(line.getBytes());
				} else if (findSection) {
					int index = readline.indexOf('=');
					if (index != -1) {
						String[] strArray = readline.split("=");
						if (strArray.length > 0) {
							if (strArray[0].trim().equals("CUTOFF")) {
								findKey = true;
							}
						}
					}
					line = readline + '\n';
					fos.write(line.getBytes());

					if (findKey) {
						// add the voltage keys after CUTOFF
						line = "REVISION                       =1" + "\n"
								+ "V12                            =1" + "\n"
								+ "12V                            =" + v12
								+ "\n" + "24V                            ="
								+ v24 + "\n";
						fos.write(line.getBytes());
					}
				} else {
					line = readline + '\n';
					fos.write(line.getBytes());
				}

			}

			// Rename Original file and Modify file
			fileIn.delete();
			fileOut.renameTo(new File(mSDFilePath + "/" + mFileName));

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes all three streams whether or not the copy succeeded; a failure while closing
			// is printed and ignored.
			try {
				fis.close();
				br.close();
				fos.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}// addKeyValue
}
