/*
 * Keeps one worker thread that takes command codes from a blocking queue and runs them one at a
 * time, each with a new FTPClient. The only command handled, CMD_ALL_FILE, connects to the
 * recorder's FTP server, walks the four folder levels under /blackbox, collects every file name,
 * disconnects and posts the names. Connection success and errors go to their own handlers. stop()
 * interrupts the worker and empties the queue, and sendBundle drops messages once the thread is
 * interrupted. Commands queued before startFTP are lost, because startFTP calls stop, which clears
 * them.
 */
package com.obdedex.iurive.sg.ftpfileview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.util.Define;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP worker of the remote file list: startFTP() starts a thread that runs the commands given
 * by setCommand(), stop() ends it. Results go to the caller's handlers as Bundles.
 */
public class UriveFTP {
	/** connect, list every recording under /blackbox/YY/MM/DD/HH/, disconnect */
	static final int CMD_ALL_FILE = 4;
	private static final String ROOT = "/blackbox";

	private String TAG = "UriveFTP";
	private Context context;
	private Handler h_connect_success, h_error, h_all_file;
	/**
	 * Unbounded, so setCommand never blocks, and a duplicate command runs again in its turn.
	 */
	private LinkedBlockingQueue<Integer> commands = new LinkedBlockingQueue<Integer>();
	private Thread worker;
	private FTPClient ftpClient;

	/* downloading and downIni belong to commands other than CMD_ALL_FILE, which is the only one run */
	public UriveFTP(Context context, Handler connectSuccess, Handler error, Handler downloading, Handler allFile, Handler downIni) {
		this.context = context;
		h_connect_success = connectSuccess;
		h_error = error;
		h_all_file = allFile;
	}

	public void startFTP() {
		stop();
		worker = new Thread("UriveFTP") {
			public void run() {
				try {
					// take blocks until a command arrives and throws when interrupted while
					// waiting; an interrupt during a command ends the loop after that command
					// returns.
					while (!isInterrupted()) {
						runCommand(commands.take());
					}
				} catch (InterruptedException e) {
					Log.d(TAG, "ftp thread stopped");
				}
			}
		};
		worker.start();
	}

	public void setCommand(int cmd) {
		commands.add(cmd);
	}

	public void stop() {
		if (worker != null) {
			worker.interrupt();
			// The old thread still ends on its interrupt, while a later startFTP creates a
			// separate one.
			worker = null;
		}
		commands.clear();
	}

	private void runCommand(int cmd) {
		if (cmd != CMD_ALL_FILE) {
			Log.d(TAG, "unknown command : " + cmd);
			return;
		}
		// A new client per command, so no state from an earlier connection carries over.
		ftpClient = new FTPClient();
		try {
			if (!connect()) {
				return;
			}
			// Sent before the listing, which walks every folder level.
			sendBundle(h_connect_success, new Bundle());

			ArrayList<String> all_file = new ArrayList<String>();
			for (String yy : listDirs(ROOT)) {
				for (String mm : listDirs(ROOT + "/" + yy)) {
					for (String dd : listDirs(ROOT + "/" + yy + "/" + mm)) {
						for (String hh : listDirs(ROOT + "/" + yy + "/" + mm + "/" + dd)) {
							String path = ROOT + "/" + yy + "/" + mm + "/" + dd + "/" + hh + "/";
							// Only plain files at the hour level are kept, and only their names;
							// parseFTPPath can rebuild the folder from such a name.
							for (FTPFile f : ftpClient.listFiles(path)) {
								if (f.isFile()) {
									all_file.add(f.getName());
								}
							}
						}
					}
				}
			}
			// The connection is closed before the result is posted.
			disconnect();

			Bundle b = new Bundle();
			b.putStringArrayList("allFile", all_file);
			sendBundle(h_all_file, b);
		} catch (IOException e) {
			Log.d(TAG, "list failed : " + e);
			disconnect();
			// Any listing failure sends one error with the exception message appended, and the
			// names gathered so far are dropped.
			sendError(context.getString(R.string.CONNECT_STATUS_MSG_9) + "\n" + e.getMessage());
		}
	}

	/* connect and login with the empty user name; false after the error is sent */
	private boolean connect() throws IOException {
		// The control encoding must be set before connect; replies and file names are then decoded
		// as EUC-KR.
		ftpClient.setControlEncoding("EUC-KR");
		ftpClient.setConnectTimeout(Define.CONNECT_TIMEOUT);
		ftpClient.setDataTimeout(Define.DOWN_TIMEOUT);
		try {
			ftpClient.connect(Define.DOWN_IP, Define.DOWN_PORT);
		} catch (IOException e) {
			// A connect exception is only logged; the check below then reports the failure.
			Log.d(TAG, "failed to connect to : " + Define.DOWN_IP + " " + e);
		}
		// Both a socket that never opened and a negative greeting reply end here.
		if (!ftpClient.isConnected() || !FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			disconnect();
			sendError(context.getString(R.string.FTP_CONNECT_FAIL) + "\n(failed to connect to " + Define.DOWN_IP + ":" + Define.DOWN_PORT + ")");
			return false;
		}
		// setSoTimeout needs an open socket, so it follows connect.
		ftpClient.setSoTimeout(Define.SOCK_TIMEOUT);
		if (!ftpClient.login("", "")) {
			Log.d(TAG, "login failed");
			disconnect();
			sendError(context.getString(R.string.CONNECT_STATUS_MSG_5));
			return false;
		}
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		// passive mode: the phone opens every data connection itself
		ftpClient.enterLocalPassiveMode();
		return true;
	}

	private ArrayList<String> listDirs(String path) throws IOException {
		ArrayList<String> dirs = new ArrayList<String>();
		for (FTPFile f : ftpClient.listFiles(path)) {
			// Names starting with "." are skipped, which also drops the "." and ".." entries some
			// servers list.
			if (f.isDirectory() && !f.getName().startsWith(".")) {
				dirs.add(f.getName());
			}
		}
		return dirs;
	}

	private void disconnect() {
		try {
			// logout is tried only while connected; disconnect runs regardless, and both errors
			// are only logged, so this can be called from any failure path.
			if (ftpClient.isConnected()) {
				ftpClient.logout();
			}
		} catch (IOException e) {
			Log.d(TAG, "logout : " + e);
		}
		try {
			ftpClient.disconnect();
		} catch (IOException e) {
			Log.d(TAG, "disconnect : " + e);
		}
	}

	private void sendError(String err) {
		Bundle b = new Bundle();
		b.putString("ERR", err);
		sendBundle(h_error, b);
	}

	private void sendBundle(Handler h, Bundle b) {
		// nothing reaches the handlers after stop()
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		Message msg = h.obtainMessage();
		msg.setData(b);
		h.sendMessage(msg);
	}
}
