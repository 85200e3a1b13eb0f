/*
 * startRecording sets mIsRecording and starts run on a new thread. run opens the microphone with
 * the minimum buffer, converts each batch it reads sample by sample with ULAW.linear2ulaw, and
 * passes the batch to the native sendAudio until the flag drops; then it stops and releases the
 * recorder.
 */
package com.obdedex.iurive.sg.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Talk-back: reads the microphone (8 kHz, mono, 16 bit) on a worker thread, turns each sample into
 * a u-law byte and sends it to the recorder through the native side.
 */
public class Recorder implements Runnable {
	private static final int SAMPLING_RATE = 8000;
	/**
	 * Static, so there is one flag for all instances; the loop sees it cleared only after its
	 * current blocking read returns.
	 */
	public static volatile boolean mIsRecording = false;
	private Thread mThread = null;

	public void startRecording() {
		mIsRecording = true;
		mThread = new Thread(this);
		mThread.start();
	}

	public void stopRecording() {
		mIsRecording = false;
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mThread = null;
		}
	}

	public void run() {
		int bufSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLING_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
		// bufSize is in bytes: two per sample
		short[] pcm = new short[bufSize / 2];
		// One u-law byte per sample: a 640-byte buffer holds 320 samples and yields 320 bytes.
		byte[] ulaw = new byte[bufSize / 2];
		record.startRecording();
		Log.i("audioDebug", "mic start, buffer size : " + bufSize);
		while (mIsRecording) {
			// A negative error code skips both the conversion and the send.
			int len = record.read(pcm, 0, pcm.length);
			for (int i = 0; i < len; i++) {
				ulaw[i] = ULAW.linear2ulaw(pcm[i]);
			}
			if (len > 0) {
				sendAudio(ulaw, len);
			}
		}
		record.stop();
		record.release();
		Log.i("audioDebug", "mic stop");
	}

	private native int sendAudio(byte[] buf, int len);
}
