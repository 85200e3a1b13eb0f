/*
 * Shows a confirmation dialog as the whole screen and finishes in every outcome. OK clears the
 * stored save folder through SetupXMLManager; Cancel and Back only finish.
 */
package com.obdedex.iurive.sg.accountsetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.obdedex.iurive.sg.R;

// Asks to confirm, then sets the save folder back to the default
public class PathDefault extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before any content is added, so it is called ahead of
		// everything else.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.app_name)
		.setMessage(R.string.SETTING_PATH_DEFAULT_QUESTION)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Storing null rather than a path means the default is rebuilt on each read, so it
				// keeps following the current external storage.
				new SetupXMLManager(PathDefault.this).saveSavePath(null);
				finish();
			}
		})
		.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		})
		.show();
	}
}
