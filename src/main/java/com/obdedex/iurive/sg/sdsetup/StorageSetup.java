/*
 * Screen for choosing one of three storage partition values, A, B or C, kept under the PARTITION
 * key of the STORAGE section in the setup file. onCreate reads the stored value to preselect a
 * radio button; Confirm writes the chosen value, updates OptionActivity's flags and closes the
 * screen, while Cancel only closes it. While in the foreground it listens for media eject and
 * mount broadcasts.
 */
package com.obdedex.iurive.sg.sdsetup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.util.UsbBroadcast;

public class StorageSetup extends Activity {

	private RadioGroup storagebtn;
	private Button storageConfirmbtn, storageCancelbtn;
	private String storageSection = "STORAGE";
	private String partitionKey = "PARTITION";
	/**
	 * Built when the activity object is created, so OptionActivity's static path and file name
	 * must already be set by then.
	 */
	private SetupFile setupStorage = new SetupFile(OptionActivity.mSDpath,
			OptionActivity.fileName);
	private UsbBroadcast storageBroad = new UsbBroadcast();
	String storageStr;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.storagesetup);
		if (OptionActivity.f.exists()) {// setup file exists
			Log.i("StorageSetup File Path", "" + OptionActivity.f);
			try {
				storagebtn = (RadioGroup) findViewById(R.id.storagebutton);
				// getINI returns untrimmed text, hence the trim below; a null result throws inside
				// the try and is caught, leaving no button checked.
				storageStr = setupStorage.getINI(storageSection, partitionKey);
				Log.i("Setup Storage", storageStr);
				if (storageStr.trim().equals("A")) {
					storagebtn.check(R.id.aa);
				} else if (storageStr.trim().equals("B")) {
					storagebtn.check(R.id.bb);
				} else if (storageStr.trim().equals("C")) {
					storagebtn.check(R.id.cc);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		storageConfirmbtn = (Button) findViewById(R.id.storageConfirmbutton);
		storageConfirmbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Save setup to the setup file
				saveStorageSetup();
				finish();
			}
		});
		storageCancelbtn = (Button) findViewById(R.id.storageCancelbutton);
		storageCancelbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Any selection other than A or B, including none, saves C. Relies on storagebtn and
	 * storageStr, which onCreate sets only when the setup file existed; otherwise the exception is
	 * caught here.
	 */
	public void saveStorageSetup() {
		try {
			String partitionValue = "";
			if (storagebtn.getCheckedRadioButtonId() == R.id.aa) {
				partitionValue = "A";
				SetupFile partition = new SetupFile(OptionActivity.mSDpath,
						OptionActivity.fileName);
				partition.setINI(storageSection, partitionKey, partitionValue);
			} else if (storagebtn.getCheckedRadioButtonId() == R.id.bb) {
				partitionValue = "B";
				SetupFile partition = new SetupFile(OptionActivity.mSDpath,
						OptionActivity.fileName);
				partition.setINI(storageSection, partitionKey, partitionValue);
			} else {
				partitionValue = "C";
				SetupFile partition = new SetupFile(OptionActivity.mSDpath,
						OptionActivity.fileName);
				partition.setINI(storageSection, partitionKey, partitionValue);
			}
			// The flags and RESULT_OK are set only when the choice differs from the value read in
			// onCreate, e.g. stored A and chosen B.
			if (!storageStr.trim().equals(partitionValue)) {
				OptionActivity.is_change = true;
				OptionActivity.is_reboot = true;
				if (OptionActivity.is_wifi_setup)
					setResult(RESULT_OK);
			}
			// is_change is static and may already be true from an earlier change, so the toast can
			// show even when this save changed nothing.
			if (!OptionActivity.is_wifi_setup && OptionActivity.is_change) {
				Toast.makeText(
						StorageSetup.this,
						getResources().getString(R.string.SAVE),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file URI, so the filter needs the file scheme to match them.
		filter.addDataScheme("file");
		registerReceiver(storageBroad, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the receiver is only active while the screen
		// is in the foreground.
		unregisterReceiver(storageBroad);
	}
}
