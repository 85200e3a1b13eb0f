/*
 * Downloads from the update server on background threads and reports to a Handler through Bundles.
 * DownUpdateInfo reads a text page whole and sends one result; downFirmware streams a file to disk
 * and sends rising percentages. Only the firmware download can be cancelled: stopDownFirmware
 * clears the field that the read loop checks, and a thread that finds itself replaced sends
 * nothing more. Both go through open(), which applies the timeouts from Define.
 */
package com.obdedex.iurive.sg.firmwareupgrade;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obdedex.iurive.sg.util.Define;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

// Fetches the firmware update info and the firmware from the update server, each on a thread
public class ServerCtrl {
	private String TAG = "ServerCtrl";

	private volatile Thread down_thread;

	// Sends DOWN_STATE 0 with DOWN_INFO (the text, lines "key=value"), or DOWN_STATE -1
	public void DownUpdateInfo(final Handler handler, final String url) {
		new Thread() {
			public void run() {
				Bundle b = new Bundle();
				// readLine strips each line ending and "\n" is added back, so the text keeps one
				// break per line whatever endings the server used.
				try (BufferedReader br = new BufferedReader(new InputStreamReader(open(url).getInputStream()))) {
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null)
						sb.append(line).append("\n");
					b.putInt("DOWN_STATE", 0);
					b.putString("DOWN_INFO", sb.toString());
				} catch (IOException e) {
					Log.e(TAG, "update info : " + e.getMessage());
					// Any connect or read failure, a timeout included, ends here with no
					// DOWN_INFO.
					b.putInt("DOWN_STATE", -1);
				}
				send(handler, b);
			}
		}.start();
	}

	// Downloads url to dest; sends DOWN_PER 1..99 of size while it runs, 100 at the end, -1 on failure
	public void downFirmware(final Handler handler, final String url, final long size, final String dest) {
		down_thread = new Thread() {
			public void run() {
				int per = 0;
				try (InputStream in = open(url).getInputStream();
						OutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
					byte[] buffer = new byte[4096];
					long numWrite = 0;
					int numRead;
					while ((numRead = in.read(buffer)) != -1) {
						// Checked after every read, so a cancelled download stops within one
						// buffer, or only after the read timeout when the server stalls.
						if (down_thread != this)
							return;
						out.write(buffer, 0, numRead);
						numWrite += numRead;
						// The value is capped at 99 so that 100 only comes once the stream ends,
						// e.g. size 2,000,000 with 1,000,000 written gives 50. A size of 0 or less
						// gives 0 throughout.
						int p = size > 0 ? (int) Math.min(99, numWrite * 100 / size) : 0;
						// Only rising values are sent, so there are at most 99 progress messages
						// per download.
						if (p > per) {
							per = p;
							sendPer(handler, per);
						}
					}
				} catch (IOException e) {
					Log.e(TAG, "firmware down : " + e.getMessage());
					if (down_thread == this)
						sendPer(handler, -1);
					// return skips the final 100 after a failure.
					return;
				}
				// Reached only when the stream ends without an error, so 100 is sent even when
				// fewer than size bytes arrived.
				if (down_thread == this)
					sendPer(handler, 100);
			}
		};
		down_thread.start();
	}

	// Stops a running download; it sends nothing more
	public void stopDownFirmware() {
		down_thread = null;
	}

	private URLConnection open(String url) throws IOException {
		URLConnection con = new URL(url).openConnection();
		con.setConnectTimeout(Define.CONNECT_TIMEOUT);
		con.setReadTimeout(Define.DOWN_TIMEOUT);
		return con;
	}

	private void sendPer(Handler handler, int per) {
		Bundle b = new Bundle();
		b.putInt("DOWN_PER", per);
		send(handler, b);
	}

	private void send(Handler handler, Bundle b) {
		Message msg = handler.obtainMessage();
		msg.setData(b);
		handler.sendMessage(msg);
	}
}
