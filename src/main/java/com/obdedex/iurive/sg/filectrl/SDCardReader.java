/*
 * Finds the mounted storage that carries the recorder's folders, lists the recordings in its date
 * tree, maps a recording's name to its folder, and gives a video a MediaStore Uri. findStorage is
 * the entry point: readFile calls it on every listing, and checkStorage decides whether a
 * directory qualifies and whether it counts as SD or USB. parseFTPPath is static and pure, so
 * DrawThumb and FileDeleteActivity use it to rebuild full paths. getVideoContentUriFromFilePath
 * looks the path up first and inserts a new entry only when none matches.
 */
package com.obdedex.iurive.sg.filectrl;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.Log;

import com.obdedex.iurive.sg.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class SDCardReader {
	private static final String TAG = "SDCardReader";
	private Context context;

	public SDCardReader(Context context) {
		this.context = context;
	}

	/**
	 * The mounted storage that holds the recorder's setup (or Setup) or blackbox folder, or null. The
	 * external storage directory is looked at first, then every other mounted volume.
	 */
	public StorageInfo findStorage() {
		// The primary external storage is tried with an empty description, so only its path can
		// mark it as USB.
		StorageInfo info = checkStorage(Environment.getExternalStorageDirectory(), "");
		// StorageVolume.getDirectory exists from Android 11 and gives each volume's root directly;
		// older systems take the second branch.
		if (info == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			for (StorageVolume v : sm.getStorageVolumes()) {
				// getDirectory gives null for a volume that is not mounted, and checkStorage
				// rejects null.
				info = checkStorage(v.getDirectory(), v.getDescription(context));
				if (info != null)
					break;
			}
		} else if (info == null) {
			// Each volume's app folder is <volume>/Android/data/<package>/files.
			for (File f : context.getExternalFilesDirs(null)) {
				// The volume root is the part before "/Android/data/", e.g.
				// "/storage/XXXX-XXXX/Android/data/pkg/files" gives "/storage/XXXX-XXXX". index >
				// 0 also rejects a path that starts with that segment, and an entry that is null
				// is skipped.
				int index = (f == null) ? -1 : f.getPath().indexOf("/Android/data/");
				info = (index > 0) ? checkStorage(new File(f.getPath().substring(0, index)), "") : null;
				if (info != null)
					break;
			}
		}
		Log.d(TAG, "storage : " + (info == null ? null : info.getPath()));
		return info;
	}

	// A volume named or mounted as USB is a USB storage (2); any other is an SD card (1).
	private StorageInfo checkStorage(File dir, String description) {
		// Any one of the three folders is enough. The check is case-sensitive, hence both "setup"
		// and "Setup".
		if (dir == null || !(new File(dir, "setup").isDirectory() || new File(dir, "blackbox").isDirectory()
				|| new File(dir, "Setup").isDirectory()))
			return null;
		// Path and description are joined and lower-cased, so either a path containing "usb" or a
		// description "USB drive" gives type 2.
		String name = (dir.getPath() + " " + description).toLowerCase(Locale.US);
		return new StorageInfo(dir.getPath(), name.contains("usb") ? 2 : 1);
	}

	/**
	 * The files under <storage>/blackbox/YY/MM/DD/HH/, newest first; null when there is no
	 * storage or no blackbox folder.
	 */
	public ArrayList<LocalFileInfo> readFile() {
		StorageInfo s = findStorage();
		if (s == null)
			return null;
		File root = new File(s.getPath() + "/blackbox");
		if (!root.isDirectory())
			return null;
		// One blank bitmap is decoded and shared by every entry until DrawThumb replaces it item
		// by item.
		Bitmap blank = BitmapFactory.decodeResource(context.getResources(), R.drawable.list_thumbnail_blank);
		ArrayList<LocalFileInfo> list = new ArrayList<LocalFileInfo>();
		// 4 means files are taken only at the fifth level, blackbox/YY/MM/DD/HH/file. Files at
		// shallower levels and folders at the last level are skipped.
		addFiles(root, 4, list, blank);
		return list;
	}

	// depth counts the folder levels (YY, MM, DD, HH) still to go down.
	private void addFiles(File dir, int depth, ArrayList<LocalFileInfo> list, Bitmap blank) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		// Reverse natural File order sorts by path descending; with zero-padded numeric names this
		// puts the newest folder and the newest file first at every level.
		Arrays.sort(files, Collections.reverseOrder());
		for (File f : files) {
			if (depth > 0 && f.isDirectory())
				addFiles(f, depth - 1, list, blank);
			else if (depth == 0 && f.isFile())
				list.add(new LocalFileInfo(f.getName(), Long.toString(f.length()), blank));
		}
	}

	/**
	 * "YYYYMMDD_HHMMSS_<event>..." gives its folder "/blackbox/YY/MM/DD/HH/"; any other name
	 * gives null.
	 */
	public static String parseFTPPath(String fileName) {
		// Exactly eight digits, an underscore, six digits, an underscore and at least one more
		// character.
		if (!fileName.matches("\\d{8}_\\d{6}_.+"))
			return null;
		// Characters 2-3, 4-5, 6-7 and 9-10 become the four folders, e.g. "12345678_901234_E.avi"
		// gives "/blackbox/34/56/78/90/".
		return "/blackbox/" + fileName.substring(2, 4) + "/" + fileName.substring(4, 6) + "/"
				+ fileName.substring(6, 8) + "/" + fileName.substring(9, 11) + "/";
	}

	/**
	 * The MediaStore content Uri of the video at path, inserted when MediaStore does not hold it
	 * yet; null when it cannot be inserted.
	 */
	public static String getVideoContentUriFromFilePath(Context context, String path) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		// The lookup matches the DATA column against path exactly as given.
		Cursor c = cr.query(uri, new String[] { MediaStore.Video.Media._ID },
				MediaStore.Video.Media.DATA + "=?", new String[] { path }, null);
		if (c != null) {
			try {
				// An existing entry's Uri is its row id appended to the collection Uri.
				if (c.moveToFirst())
					return ContentUris.withAppendedId(uri, c.getLong(0)).toString();
			} finally {
				c.close();
			}
		}
		ContentValues values = new ContentValues();
		// Every video is typed as AVI, whatever its extension.
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/avi");
		// Before Android 10 the new entry points at the existing file through DATA, so nothing is
		// copied.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			values.put(MediaStore.Video.Media.DATA, path);
			Uri inserted = cr.insert(uri, values);
			return (inserted == null) ? null : inserted.toString();
		}
		// From Android 10 MediaStore takes no path: the video is copied into a new entry in Movies.
		values.put(MediaStore.Video.Media.DISPLAY_NAME, new File(path).getName());
		values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
		Uri inserted = cr.insert(uri, values);
		if (inserted != null) {
			// try-with-resources closes both streams even when the copy fails; FileUtils.copy is
			// available from Android 10, the only case that reaches here.
			try (InputStream in = new FileInputStream(path); OutputStream out = cr.openOutputStream(inserted)) {
				FileUtils.copy(in, out);
			} catch (IOException e) {
				Log.e(TAG, "copy " + path, e);
				// The half-written entry is removed so MediaStore keeps no incomplete video.
				cr.delete(inserted, null, null);
				return null;
			}
		}
		Log.d(TAG, "video uri : " + inserted);
		// When insert returned null nothing was copied, and null is returned.
		return (inserted == null) ? null : inserted.toString();
	}
}
