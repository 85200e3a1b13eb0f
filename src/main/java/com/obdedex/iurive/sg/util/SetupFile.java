package com.obdedex.iurive.sg.util;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and rewrites a line-based INI file; a section header is a whole line of the form [name].
 */
public class SetupFile {
	private String mSDFilePath;
	private String mFilePath;
	private String mFileName;
	private String sSection;
	private boolean bFindsection = false;
	private String section;
	private String[] strArray;
	private String inResult;
	private String outResult;
	
	public SetupFile(String sdPath, String fPath, String fName) {
		mSDFilePath = sdPath;
		mFileName = fName;
		mFilePath = fPath;
	}
	
	/**
	 * The value is everything after the first '=', joined without later '=' signs and not trimmed:
	 * "ssid = a=b" yields " ab".
	 */
	public String getINI(String sec, String k) {
		try {
			FileInputStream fis = new FileInputStream(mSDFilePath + mFilePath +"/" +mFileName);
			DataInputStream dis = new DataInputStream(fis);
			sSection = "[" + sec + "]";
			bFindsection = false;
			inResult = null;
			String c;
			// DataInputStream.readLine strips the line ending and maps each byte to one char, so
			// only single-byte text reads back unchanged.
			while ((c = dis.readLine()) != null) {
				/*
				 * Look for a section header.
				 * If it is the desired one, turn flag bFindsection on.
				 */
				if ((c.startsWith("[")) && (c.endsWith("]"))) {
					section = c;
					bFindsection = false;
					if (section.equals(sSection)) {
						bFindsection = true;
					}
				} else if (bFindsection && (c.indexOf('=') != -1)) {
					/*
					 * If we are looking for a key in the desired section, get its value.
					 */
					strArray = c.split("=");
					if (strArray.length > 0) {
						if (strArray[0].trim().equals(k)) {
							inResult = "";
							for (int i=1; i<strArray.length; i++)
								inResult += strArray[i];
							break;
						}
					}
				}
			}
			fis.close();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inResult;
	}
	
	/**
	 * Every input line is copied, with a '\n' ending, to wifisetup.ini; the file being read is
	 * left unchanged.
	 */
	public String setINI(String sec, String k, String v) {
		// The leading space turns "key =old" into "key = abc" when v is "abc".
		String val = " " + v;
		try {
			FileInputStream fis = new FileInputStream(mSDFilePath + mFilePath +"/" +mFileName);
			DataInputStream dis = new DataInputStream(fis);
			FileOutputStream fos = new FileOutputStream(mSDFilePath + mFilePath + "/" + "wifisetup.ini");
			sSection = "[" + sec + "]";
			bFindsection = false;
			String c, temp;
			while ((c = dis.readLine()) != null) {
				/*   
				 * Look for a section header.
				 * If it is the desired one, turn flag bFindsection on.
				 */   
				if ((c.startsWith("[")) && (c.endsWith("]"))) {
					section = c;
					bFindsection = false;
					if (section.equals(sSection)) {
						bFindsection = true;
						temp = c + '\n';
						fos.write(temp.getBytes());
					} else {
						temp = c + '\n';
						fos.write(temp.getBytes());
					}
				} else if (bFindsection && (c.indexOf('=') != -1)) {
					/*
					 * If we are looking for a key in the desired section, set its value.
					 */
					strArray = c.split("=");
					if (strArray.length > 0) {
						outResult = "";
						if (strArray[0].trim().equals(k)) {
							// Only the part after the first '=' is rewritten; the key keeps its text.
							c = strArray[0] + "=" + val;
							temp = c + '\n';
							fos.write(temp.getBytes());
							strArray = c.split("=");
							outResult = val;
						} else {
							temp = c + '\n';
							fos.write(temp.getBytes());
						}
					} else {
						temp = c + '\n';
						fos.write(temp.getBytes());
					}
				} else {
					temp = c + '\n';
					fos.write(temp.getBytes());
				}
			}
			fis.close();
			dis.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outResult;
	}
}
