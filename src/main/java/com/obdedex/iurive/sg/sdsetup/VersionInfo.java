package com.obdedex.iurive.sg.sdsetup;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import com.obdedex.iurive.sg.R;

public class VersionInfo extends Activity {

	private TextView firmVersion;
	private SetupFile setupVersion = new SetupFile(OptionActivity.mSDpath,
			OptionActivity.fileName);
	private String versionSection = "SYSTEM";
	private String versionKey = "VERSION";

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.versioninfo);
		firmVersion = (TextView) findViewById(R.id.firm_ver_txt);
		String versionStr = setupVersion.getINI(versionSection, versionKey);
		PackageManager pm = getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String versionName = pi.versionName;
		// A stored version of at least four characters is shown in short form. For example,
		// "V123" is shown as "v1.23": the second character, a dot, then the third and fourth
		// characters. A shorter one is shown as it is, and a missing one as nothing.
		if (versionStr != null && versionStr.length() >= 4)
			versionStr = "v" + versionStr.substring(1, 2) + "."
					+ versionStr.substring(2, 4);
		firmVersion.setText(versionStr);
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		Rect versionDialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(versionDialogBounds);
		if (versionDialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
			Log.d("Montion Event X", "" + (int) ev.getX());
			Log.d("Montion Event Y", "" + (int) ev.getY());
		}
		return super.dispatchTouchEvent(ev);
	}
}
