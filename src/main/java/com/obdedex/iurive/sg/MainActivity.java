/*
 * Lists the saved recorders from DBHandler and opens other screens from three buttons. Tapping a
 * row copies that row's port, id, password and channel count into the static fields of
 * SelectedDeviceInfor, together with Define.DOWN_IP. It then offers three screens, which read
 * those fields once they start. The list is rebuilt in onResume so recorders saved on another
 * screen appear on return. The database opened in onCreate is closed in onDestroy.
 */
package com.obdedex.iurive.sg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.obdedex.iurive.sg.accountsetting.AccountSetting;
import com.obdedex.iurive.sg.ftpfileview.FTPFileListActivity;
import com.obdedex.iurive.sg.ftpfileview.WiFiScanActivity;
import com.obdedex.iurive.sg.liveviewer.LiveView;
import com.obdedex.iurive.sg.liveviewer.SelectedDeviceInfor;
import com.obdedex.iurive.sg.sdfileview.SDFileListActivity;
import com.obdedex.iurive.sg.sdsetup.OptionActivity;
import com.obdedex.iurive.sg.util.Define;

/**
 * The app's start: the saved recorders, and the screens for the chosen one, the SD card, Wi-Fi
 * registration and the settings.
 */
public class MainActivity extends Activity implements View.OnClickListener {
	private DBHandler dbHandler;
	private ListView list_device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		dbHandler = DBHandler.open(this);
		list_device = (ListView) findViewById(R.id.list_device);
		list_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// With a cursor adapter, the item at a position is the shared cursor moved to that
				// row, so chooseScreen reads the tapped row's columns directly.
				chooseScreen((Cursor) parent.getItemAtPosition(pos));
			}
		});
		findViewById(R.id.btn_sdcard).setOnClickListener(this);
		findViewById(R.id.btn_wifi).setOnClickListener(this);
		findViewById(R.id.btn_setting).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new cursor is queried on each resume. The two-line item shows the name above the SSID,
		// and SimpleCursorAdapter needs the _id column that selectDevice supplies.
		list_device.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2,
				dbHandler.selectDevice(), new String[] { "name", "ssid" },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0));
	}

	@Override
	protected void onDestroy() {
		dbHandler.close();
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sdcard:
			startActivity(new Intent(this, SDFileListActivity.class));
			break;
		case R.id.btn_wifi:
			startActivity(new Intent(this, WiFiScanActivity.class));
			break;
		case R.id.btn_setting:
			startActivity(new Intent(this, AccountSetting.class));
			break;
		}
	}

	/** Live view, remote files or remote setup of the recorder in row c. */
	private void chooseScreen(Cursor c) {
		final String name = c.getString(1);
		// The address is always Define.DOWN_IP; the stored SSID column is not read here.
		SelectedDeviceInfor.ip = Define.DOWN_IP;
		SelectedDeviceInfor.port = c.getInt(3);
		SelectedDeviceInfor.id = c.getString(4);
		SelectedDeviceInfor.pass = c.getString(5);
		SelectedDeviceInfor.max_ch = c.getInt(6);
		String[] items = { getString(R.string.LIVE_VIEW), getString(R.string.REMOTE_FILE_SEARCH),
				getString(R.string.REMOTE_SETUP) };
		// The item index follows items: 0 opens live view, 1 remote files, any other value remote
		// setup.
		new AlertDialog.Builder(this).setTitle(name).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					startActivity(new Intent(MainActivity.this, LiveView.class));
				} else if (which == 1) {
					// name is final so the listener can still read it after chooseScreen has
					// returned.
					FTPFileListActivity.title_device = name;
					startActivity(new Intent(MainActivity.this, FTPFileListActivity.class));
				} else {
					// The static flag is set before the start, so the new screen sees it when it
					// starts.
					OptionActivity.is_wifi_setup = true;
					startActivity(new Intent(MainActivity.this, OptionActivity.class));
				}
			}
		}).show();
	}
}
