/*
 * Shows the phone's current time, and on confirm saveDateTime either writes the local time to the
 * card's setup file or, in remote setup, only hands the format choice back as the result; both
 * buttons then finish the screen. The offset is recomputed in onCreate. The card receiver is
 * registered in onResume and removed in onPause, so an eject closes the screen only while it is in
 * front.
 */
package com.obdedex.iurive.sg.sdsetup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.util.UsbBroadcast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Sets the recorder's clock to the phone's local time. On a card the time is written to
 * SYSTEM/TIME as UTC seconds plus offset; in remote setup the screen returns RESULT_OK with the
 * IS_FORMAT extra and OptionActivity sends the time itself.
 */
public class DateTime extends Activity {

	/**
	 * The phone's time-zone offset in seconds, added to UTC seconds to give the recorder's local
	 * time. For example, UTC+9 gives 32400.
	 */
	public static int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;

	private String timeSection = "SYSTEM";
	private String timeKey = "TIME";

	private TextView dateText;
	private CheckBox formatCheck;
	private Button dateConfirmbtn;
	private Button dateCancelbtn;

	private UsbBroadcast dateBroad = new UsbBroadcast();

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datetime);

		// Recomputed for each screen, so a zone or daylight-saving change since the class loaded
		// is picked up; UTC−5 gives −18000.
		offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;

		dateText = (TextView)findViewById(R.id.date_time_txt);
		// Shows the time the screen opened and is never refreshed; the saved time is read again at
		// confirm.
		dateText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

		// Formatting the card is offered only in remote setup.
		formatCheck = (CheckBox)findViewById(R.id.format_check);
		formatCheck.setVisibility(OptionActivity.is_wifi_setup ? View.VISIBLE : View.GONE);

		dateConfirmbtn = (Button)findViewById(R.id.dateConfirmbutton);
		dateConfirmbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveDateTime();
				finish();
			}
		});

		dateCancelbtn = (Button)findViewById(R.id.dateCancelbutton);
		dateCancelbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void saveDateTime()
	{
		if(OptionActivity.is_wifi_setup)
		{
			Intent data = new Intent();
			data.putExtra("IS_FORMAT", formatCheck.isChecked());
			// Only confirm sets a result; cancel finishes with the default RESULT_CANCELED and no
			// extras.
			setResult(RESULT_OK, data);
		}
		else
		{
			// With UTC seconds T and offset 32400, the file gets T + 32400, which is the local
			// wall-clock time counted as if it were UTC.
			long t = System.currentTimeMillis() / 1000 + offset;
			SetupFile time = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			time.setINI(timeSection, timeKey, String.valueOf(t));
			// Raised even when the new time equals the old one.
			OptionActivity.is_change = true;
			Toast.makeText(this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file: URI, and a filter without this data scheme would match
		// none of them.
		filter.addDataScheme("file");
		registerReceiver(dateBroad, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(dateBroad);
	}
}
