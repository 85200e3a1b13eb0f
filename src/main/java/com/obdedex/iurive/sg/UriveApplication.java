/*
 * Loads the native library "urive" when the process starts, before any activity runs, so any
 * screen can call its native methods.
 */
package com.obdedex.iurive.sg;

import android.app.Application;

/**
 * Loads the recorder's native client library once, when the app starts.
 */
public class UriveApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		System.loadLibrary("urive");
	}
}
