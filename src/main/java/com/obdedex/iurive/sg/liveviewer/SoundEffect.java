/*
 * Each soundPlay_Wifi call makes its own ToneGenerator on the notification stream at full volume,
 * plays one 300 ms tone and frees the generator 400 ms later on the main thread.
 */
package com.obdedex.iurive.sg.liveviewer;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * A short tone for the end of a Wi-Fi connection: an acknowledge tone for success, a
 * negative-acknowledge tone for failure.
 */
public class SoundEffect {
	private static final int TONE_MS = 300;

	private boolean success;

	/**
	 * The context is neither kept nor used.
	 */
	public SoundEffect(Context context, boolean success) {
		this.success = success;
	}

	public void soundPlay_Wifi() {
		final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
		tone.startTone(success ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_NACK, TONE_MS);
		// released once the tone is over
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				tone.release();
			}
		}, TONE_MS + 100);
	}
}
