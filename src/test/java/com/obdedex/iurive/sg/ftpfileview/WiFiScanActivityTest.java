/*
 * Tests registering a recorder over Wi-Fi, using Robolectric's shadow WifiManager instead of a
 * real radio. setUp seeds two scan results, connectFirst searches, taps the first network and
 * submits a password, and join fakes the phone joining a network and advances the clock so the
 * activity's connection check sees it. The tests then compare the devices table, read through
 * saved, against the expected outcome: a new row, the same row as before, or no row at all.
 */
package com.obdedex.iurive.sg.ftpfileview;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdedex.iurive.sg.DBHandler;
import com.obdedex.iurive.sg.MainActivity;
import com.obdedex.iurive.sg.R;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Wi-Fi registration of a recorder: from the launcher's Wi-Fi button to the saved recorder. */
@RunWith(RobolectricTestRunner.class)
public class WiFiScanActivityTest {
	/**
	 * Application context shared by the helpers, and used to open the same database the activity
	 * writes to.
	 */
	private Context app;
	/**
	 * The shadowed WifiManager whose scan results and connection info the tests control.
	 */
	private WifiManager wifi;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// DVR-Car is seeded first with the stronger signal (-40), and Home second (-70). The tests
		// expect DVR-Car in row 0 and Home in row 1.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("DVR-Car", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -40, 2412),
				ShadowScanResult.newInstance("Home", "00:11:22:33:44:66", "[WPA2-PSK-CCMP]", -70, 2437)));
	}

	/** Search, tap the first network, type the password, OK. */
	private void connectFirst(WiFiScanActivity scan, String password) {
		scan.findViewById(R.id.btn_title_search).performClick();
		// Runs the posted scan handling so the results reach the list before row 0 is tapped.
		shadowOf(getMainLooper()).idle();
		ListView list = (ListView) scan.findViewById(R.id.list_wifi);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Tapping a network opens a dialog with the password field edit_wifi_pwd and an OK button.
		Dialog pwd = ShadowDialog.getLatestDialog();
		((EditText) pwd.findViewById(R.id.edit_wifi_pwd)).setText(password);
		pwd.findViewById(R.id.okbutton).performClick();
		// Lets the connection attempt started by OK run its posted steps.
		shadowOf(getMainLooper()).idle();
	}

	/** The phone joins the network and the checker's next look sees it. */
	private void join(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		// Advancing the clock by one second gives the periodic check a chance to read the new
		// connection info.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** The saved rows as "name|ssid|port|id|password|channels;". */
	private String saved() {
		DBHandler db = DBHandler.open(app);
		Cursor c = db.selectDevice();
		String rows = "";
		// The loop reads from the cursor's current position, so it relies on selectDevice
		// returning a cursor already on its first row. An empty table gives "".
		for (; !c.isAfterLast(); c.moveToNext()) {
			rows += c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) + "|" + c.getString(4) + "|"
					+ c.getString(5) + "|" + c.getInt(6) + ";";
		}
		c.close();
		db.close();
		return rows;
	}

	@Test
	public void launcherWifiRegistersRecorder() {
		// The launcher is kept so that, after registration, it can be resumed to show the new
		// device.
		ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
		launcher.get().findViewById(R.id.btn_wifi).performClick();
		Intent next = shadowOf(launcher.get()).getNextStartedActivity();
		// Pausing and stopping the launcher stands for it being covered by the scan screen.
		// restart().resume() later makes it come back and reload.
		launcher.pause().stop();
		WiFiScanActivity scan = Robolectric.buildActivity(WiFiScanActivity.class, next).setup().get();
		connectFirst(scan, "secret");

		ListView list = (ListView) scan.findViewById(R.id.list_wifi);
		// After the search, the list is shown and the searching image is hidden.
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, scan.findViewById(R.id.iv_searching).getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Home", ((TextView) row.findViewById(R.id.tv_ssid)).getText().toString());

		// Joining the chosen network finishes the scan screen and saves the recorder with the
		// entered password and the defaults seen here: port 5445, id admin and 4 channels.
		join("DVR-Car");
		assertTrue(scan.isFinishing());
		assertEquals(app.getString(R.string.DEVICE_ADD_SUCCESS), ShadowToast.getTextOfLatestToast());
		assertEquals("DVR-Car|DVR-Car|5445|admin|secret|4;", saved());

		// Bringing the launcher back to the front shows the newly saved recorder as its only row.
		launcher.restart().resume();
		ListView devices = (ListView) launcher.get().findViewById(R.id.list_device);
		assertEquals(1, devices.getAdapter().getCount());
		row = devices.getAdapter().getView(0, null, devices);
		assertEquals("DVR-Car", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
	}

	@Test
	public void sameNameIsNotSavedAgain() {
		DBHandler db = DBHandler.open(app);
		// A recorder named DVR-Car already exists, so joining that network again must not add a
		// second row.
		db.deviceInsert("DVR-Car", "DVR-Car", 5445, "admin", "12345678", 4);
		db.close();
		WiFiScanActivity scan = Robolectric.buildActivity(WiFiScanActivity.class).setup().get();
		connectFirst(scan, "");
		// an empty password is sent as 12345678
		assertEquals("\"12345678\"", wifi.getConfiguredNetworks().get(0).preSharedKey);

		join("DVR-Car");
		assertEquals(app.getString(R.string.DEVICE_NAME_EXIST), ShadowToast.getTextOfLatestToast());
		assertEquals("DVR-Car|DVR-Car|5445|admin|12345678|4;", saved());
		// A duplicate keeps the scan screen open and leaves only a toast.
		assertFalse(scan.isFinishing());
	}

	@Test
	public void failedConnectionShowsAlert() {
		WiFiScanActivity scan = Robolectric.buildActivity(WiFiScanActivity.class).setup().get();
		connectFirst(scan, "wrong");
		// The phone never joins the network here, so 30 simulated seconds pass to let the activity
		// give up and show its failure alert.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(app.getString(R.string.WIFI_CONNECT_FAIL),
				((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		// A failed connection saves nothing and keeps the scan screen open.
		assertEquals("", saved());
		assertFalse(scan.isFinishing());
	}
}
