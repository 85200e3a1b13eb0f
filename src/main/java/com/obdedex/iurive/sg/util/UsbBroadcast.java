/*
 * Logs every broadcast it receives and acts only on media eject, by finishing the receiving
 * Activity; mounted broadcasts are only logged.
 */
package com.obdedex.iurive.sg.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registered by the setup screens for MEDIA_EJECT and MEDIA_MOUNTED while they are in front. When
 * the card is ejected its setup.ini is gone, so the screen that registered the receiver (the
 * context it is delivered to) closes.
 */
public class UsbBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("UsbBroadcast", "action : " + intent.getAction());

		// When registered with a non-Activity context, an eject is only logged.
		if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction()) && context instanceof Activity) {
			((Activity) context).finish();
		}
	}
}
