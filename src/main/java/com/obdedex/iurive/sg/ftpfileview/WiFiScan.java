/*
 * Wraps WifiManager with two flows on the main thread, both driven by one Handler. A scan
 * registers a receiver, arms a timeout and requests a scan. The first non-empty result, from the
 * broadcast or the fallback read, stops the scan and reports each network; the timeout reports
 * onTimeOut instead. connect adds a WPA network, enables it and checks the current SSID once a
 * second until it matches or the tries run out. setCallback must come before either flow, since
 * the callback is called without a null check.
 */
package com.obdedex.iurive.sg.ftpfileview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * The phone's Wi-Fi: scans for networks, joins one with a WPA password and watches until the
 * phone is on it, turns Wi-Fi on or off. Every callback runs on the main thread.
 */
public class WiFiScan {
	public interface onCallBackWiFiScan {
		void onScanInfo(ScanResult info);
		void onTimeOut();
		void onConnectionOK(boolean connect);
	}

	/**
	 * In milliseconds: a scan gets 10 s before onTimeOut.
	 */
	private static final int SCAN_TIMEOUT = 10000;
	private static final int CHECK_INTERVAL = 1000;
	/**
	 * 20 checks at 1000 ms give about 20 s before onConnectionOK(false).
	 */
	private static final int CHECK_COUNT = 20;

	private String TAG = "WiFiScan";
	private Context context;
	private WifiManager wifiManager;
	private onCallBackWiFiScan callback;
	/**
	 * Bound to the main looper, so the timeout, the checker and the fallback read run on the main
	 * thread, as the receiver does.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean is_scanning = false;
	private String check_ssid;
	private int check_count;

	public WiFiScan(Context context) {
		// The application context is used so that the receiver registration does not hold an
		// activity.
		this.context = context.getApplicationContext();
		wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
	}

	public void setCallback(onCallBackWiFiScan callback) {
		this.callback = callback;
	}

	public void startWifiScan() {
		// Stopping first means a repeated call never registers the receiver twice or leaves an old
		// timeout armed.
		stopWifiScan();
		context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		is_scanning = true;
		handler.postDelayed(scanTimeOut, SCAN_TIMEOUT);
		// a refused (throttled) scan sends no broadcast: the last results are shown instead
		if (!wifiManager.startScan()) {
			Log.d(TAG, "startScan refused");
			handler.post(new Runnable() {
				public void run() {
					readResults();
				}
			});
		}
	}

	public void stopWifiScan() {
		handler.removeCallbacks(scanTimeOut);
		// is_scanning guards the unregister, which throws when the receiver is not registered.
		if (is_scanning) {
			is_scanning = false;
			context.unregisterReceiver(scanReceiver);
		}
	}

	/* one onScanInfo per network; nothing while no results have come */
	private void readResults() {
		// A broadcast or posted read that arrives after a stop or a timeout is ignored.
		if (!is_scanning) {
			return;
		}
		List<ScanResult> results = wifiManager.getScanResults();
		// An empty result keeps waiting for the broadcast or the timeout.
		if (results == null || results.isEmpty()) {
			return;
		}
		// Stopped before the callbacks, so one scan reports its list only once even if another
		// broadcast arrives.
		stopWifiScan();
		for (ScanResult r : results) {
			callback.onScanInfo(r);
		}
	}

	private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		public void onReceive(Context c, Intent intent) {
			readResults();
		}
	};

	private Runnable scanTimeOut = new Runnable() {
		public void run() {
			Log.d(TAG, "scan time out");
			stopWifiScan();
			callback.onTimeOut();
		}
	};

	public void connect(String ssid, String password) {
		stopChecker();
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration takes the SSID and the passphrase as quoted strings.
		config.SSID = "\"" + ssid + "\"";
		config.preSharedKey = "\"" + password + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		int id = wifiManager.addNetwork(config);
		Log.d(TAG, "connect " + ssid + " network id : " + id);
		// true makes the system try this network now and disables the others.
		wifiManager.enableNetwork(id, true);
		check_ssid = ssid;
		// Reset so that each connect gets the full 20 checks.
		check_count = 0;
		handler.postDelayed(checker, CHECK_INTERVAL);
	}

	public void stopChecker() {
		handler.removeCallbacks(checker);
	}

	/* onConnectionOK(true) once the phone is on check_ssid, false after CHECK_COUNT tries */
	private Runnable checker = new Runnable() {
		public void run() {
			WifiInfo info = wifiManager.getConnectionInfo();
			String ssid = (info == null) ? null : info.getSSID();
			// getSSID gives the name in quotes when it is UTF-8 text, so both the plain and the
			// quoted form count as a match.
			if (check_ssid.equals(ssid) || ("\"" + check_ssid + "\"").equals(ssid)) {
				callback.onConnectionOK(true);
			} else if (++check_count >= CHECK_COUNT) {
				callback.onConnectionOK(false);
			} else {
				handler.postDelayed(this, CHECK_INTERVAL);
			}
		}
	};

	public void enableWiFi(boolean enable) {
		wifiManager.setWifiEnabled(enable);
	}
}
