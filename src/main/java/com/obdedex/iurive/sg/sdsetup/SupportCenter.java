/*
 * Shows the support home page and phone number as fixed text at size 15, and logs touch positions
 * that fall inside the window.
 */
package com.obdedex.iurive.sg.sdsetup;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import com.obdedex.iurive.sg.R;

public class SupportCenter extends Activity {

	private TextView homePage, telNumber;

	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.supportcenter);
		homePage = (TextView) findViewById(R.id.home_txt);
		telNumber = (TextView) findViewById(R.id.tel_txt);
		String homeStr = "http://www.vendor-home.example/english/";
		String telStr = "1555-0100";
		homePage.setText(homeStr);
		homePage.setTextSize(15);
		telNumber.setText(telStr);
		telNumber.setTextSize(15);
	}

	/**
	 * Tests the event's coordinates against the decor view's hit rectangle, logs the point when it
	 * is inside, and always passes the event on unchanged.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Rect supportDialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(supportDialogBounds);
		if (supportDialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
			Log.d("Montion Event X", "" + (int) ev.getX());
			Log.d("Montion Event Y", "" + (int) ev.getY());
		}
		return super.dispatchTouchEvent(ev);
	}
}
