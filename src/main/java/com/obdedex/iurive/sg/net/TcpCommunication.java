/*
 * Collects the connection settings, the split-to-channel table and a channel mask, and hands them
 * all to the native connect in one call. SetConnectInfo, SetSelectChannel and setMask therefore
 * have to come before Start, which passes their current values and then starts sound playback.
 */
package com.obdedex.iurive.sg.net;

import android.util.Log;

import com.obdedex.iurive.sg.util.StreamAudio;

/**
 * The live connection to the recorder. The native side connects on its own thread and keeps the
 * stream; the stream's sound plays through StreamAudio while the connection is up.
 */
public class TcpCommunication {
	private final String TAG = "TCP_COMM";
	private int playMode;
	private String ip;
	private int port;
	private String id;
	private String pass;
	/**
	 * Indexed by split; an index outside 0 to 15 throws ArrayIndexOutOfBoundsException.
	 */
	private int[] channels = new int[16];
	private int mask = 0;
	private StreamAudio audio = new StreamAudio();

	/** playMode: 1 live, 0 playback */
	public TcpCommunication(int playMode) {
		this.playMode = playMode;
	}

	public void SetConnectInfo(String ip, int port, String id, String pass) {
		this.ip = ip;
		this.port = port;
		this.id = id;
		this.pass = pass;
	}

	/** Split index shows the recorder's channel. */
	public void SetSelectChannel(int index, int channel) {
		channels[index] = channel;
	}

	public void setMask(int mask) {
		this.mask = mask;
	}

	public void Start() {
		Log.i(TAG, "connect " + ip + ":" + port + " mask " + Integer.toHexString(mask));
		connect(ip, port, id, pass, channels, mask, playMode);
		audio.play();
	}

	/**
	 * Reverses the order of Start: sound stops first, then the native link closes.
	 */
	public void Stop() {
		audio.stop();
		disconnect();
	}

	public void trackPause() {
		audio.trackPause();
	}

	private native int connect(String ip, int port, String id, String pass, int[] channels, int mask, int playMode);
	private native int disconnect();
}
