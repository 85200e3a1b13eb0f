package com.obdedex.iurive.sg.sdsetup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.util.UsbBroadcast;

/**
 * Edits SENSOR/SENSITIVITY of the setup file, the shock sensor's sensitivity: "HIGH", "NORMAL"
 * or "LOW".
 */
public class SensorSetup extends Activity {

	private SetupFile setupSensor = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);

	private String sensorSection = "SENSOR";
	private String sensitivityKey = "SENSITIVITY";

	private RadioGroup sensorbtn;
	private String sensitivityStr;

	private Button sensorConfirmbtn;
	private Button sensorCancelbtn;

	private UsbBroadcast sensorBroad = new UsbBroadcast();

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sensorsetup);

		if(OptionActivity.f.exists())
		{
			try
			{
				sensorbtn = (RadioGroup)findViewById(R.id.sensor_sens);
				sensitivityStr = setupSensor.getINI(sensorSection, sensitivityKey);

				// A value other than the three leaves the group at its layout default.
				if(sensitivityStr.trim().equals("HIGH"))
				{
					sensorbtn.check(R.id.sens_high);
				}
				else if(sensitivityStr.trim().equals("NORMAL"))
				{
					sensorbtn.check(R.id.sens_normal);
				}
				else if(sensitivityStr.trim().equals("LOW"))
				{
					sensorbtn.check(R.id.sens_low);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		sensorConfirmbtn = (Button)findViewById(R.id.sensorConfirmbutton);
		sensorConfirmbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveSensorSetup();
				finish();
			}
		});

		sensorCancelbtn = (Button)findViewById(R.id.sensorCancelbutton);
		sensorCancelbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void saveSensorSetup()
	{
		try
		{
			String sensitivityValue;

			// Anything but HIGH or NORMAL, including no selection, is written as LOW.
			if(sensorbtn.getCheckedRadioButtonId() == R.id.sens_high)
			{
				sensitivityValue = "HIGH";
			}
			else if(sensorbtn.getCheckedRadioButtonId() == R.id.sens_normal)
			{
				sensitivityValue = "NORMAL";
			}
			else
			{
				sensitivityValue = "LOW";
			}
			SetupFile sensitivity = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			sensitivity.setINI(sensorSection, sensitivityKey, sensitivityValue);

			if(!sensitivityStr.trim().equals(sensitivityValue))
			{
				OptionActivity.is_change = true;
			}

			if(!OptionActivity.is_wifi_setup && OptionActivity.is_change)
			{
				Toast.makeText(this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		registerReceiver(sensorBroad, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(sensorBroad);
	}
}
