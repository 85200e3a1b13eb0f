/*
 * Stores recorder entries (name, SSID, port, id, password, channel count) in one SQLite table and
 * reads them back through a cursor. open() builds the helper and opens the writable database at
 * once, so every later call shares that one handle until close(). selectDevice returns the rows in
 * insertion order, with the column order fixed by its SELECT list.
 */
package com.obdedex.iurive.sg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved recorders, in the app's SQLite database. Column 1 of selectDevice's rows is the name.
 */
public class DBHandler {
	private static final String DB_NAME = "device.db";
	private static final int DB_VERSION = 1;

	private final Helper helper;
	private final SQLiteDatabase db;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id is the row key that a cursor adapter needs; AUTOINCREMENT keeps ids rising, so
			// ordering by _id gives insertion order.
			db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ssid TEXT, "
					+ "port INTEGER, id TEXT, password TEXT, channels INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DBHandler(Context context) {
		helper = new Helper(context);
		// On first use, getWritableDatabase creates the table through onCreate.
		db = helper.getWritableDatabase();
	}

	public static DBHandler open(Context context) {
		return new DBHandler(context);
	}

	public void close() {
		helper.close();
	}

	/** All saved recorders, oldest first, the cursor already on its first row. */
	public Cursor selectDevice() {
		// Callers read the columns by index 0..6 in this order, so reordering the list breaks
		// them.
		Cursor c = db.rawQuery("SELECT _id, name, ssid, port, id, password, channels FROM device ORDER BY _id", null);
		c.moveToFirst();
		return c;
	}

	public long deviceInsert(String name, String ssid, int port, String id, String password, int channels) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("ssid", ssid);
		values.put("port", port);
		values.put("id", id);
		values.put("password", password);
		values.put("channels", channels);
		// Returns the new row's _id, or -1 when the row could not be written.
		return db.insert("device", null, values);
	}
}
