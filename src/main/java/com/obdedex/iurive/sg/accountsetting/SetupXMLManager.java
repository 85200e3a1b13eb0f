/*
 * Wraps one private preferences file that holds the save folder path. Every instance opens the
 * same file, so a value written from one screen is seen by a new instance on another.
 */
package com.obdedex.iurive.sg.accountsetting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.obdedex.iurive.sg.R;

// Keeps the save folder (downloads, captures, setup.ini copies) in the app's preferences
public class SetupXMLManager {
	private static final String PREF_NAME = "setup";
	private static final String KEY_SAVE_PATH = "save_path";

	private Context context;
	private SharedPreferences pref;

	public SetupXMLManager(Context _context) {
		context = _context;
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	// The chosen folder, else the app's folder on the external storage
	public String loadSavePath() {
		// The default is built on every read, e.g. external storage "/storage/emulated/0" gives
		// "/storage/emulated/0/" followed by the app name.
		return pref.getString(KEY_SAVE_PATH, getDefaultSavePath() + "/" + context.getString(R.string.app_name));
	}

	public String getDefaultSavePath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	// null clears the choice, so loadSavePath gives the default folder again
	public void saveSavePath(String path) {
		// commit writes synchronously, so the next loadSavePath, even from another instance, sees
		// the new value.
		pref.edit().putString(KEY_SAVE_PATH, path).commit();
	}
}
