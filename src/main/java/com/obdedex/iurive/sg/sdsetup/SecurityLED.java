/*
 * Lets the user switch the SECURITY key of the LED section in setup.ini between ON and OFF. It
 * reads and writes the file at OptionActivity's static mSDpath and fileName, so OptionActivity
 * must have set them first. When the saved value differs from the one read, it flags
 * OptionActivity.is_change, which later drives the remote upload. A receiver for media eject and
 * mount is registered only while the screen is resumed.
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
import android.widget.RadioGroup;
import android.widget.Toast;

import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.util.UsbBroadcast;

public class SecurityLED extends Activity
{
	private Button secConfirmbtn, secCancelbtn;
	private RadioGroup secRecbtn;
	/**
	 * Built when the activity object is created, so it takes mSDpath as it stands at that moment.
	 */
	private SetupFile setupSecurity = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	private String securityStr;
	private String securitySection = "LED";
	private String securityKey = "SECURITY";
	private UsbBroadcast securityBroad = new UsbBroadcast();

	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.securityled);

		// OptionActivity.f must be non-null here; if the file is missing, securityStr stays null
		// and no button is checked.
		if (OptionActivity.f.exists())
		{
			try
			{
				secRecbtn = (RadioGroup) findViewById(R.id.sec_led);
				securityStr = setupSecurity.getINI(securitySection, securityKey);

				if (securityStr.trim().equals("ON"))
				{
					secRecbtn.check(R.id.sec_on);
				}
				else if (securityStr.trim().equals("OFF"))
				{
					secRecbtn.check(R.id.sec_off);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		secConfirmbtn = (Button) findViewById(R.id.secConfirmbutton);
		secConfirmbtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveSecuritySetup();
				finish();
			}
		});

		secCancelbtn = (Button) findViewById(R.id.secCancelbutton);
		secCancelbtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	public void saveSecuritySetup()
	{
		try
		{
			String securityValue;
			// Any choice other than ON, including nothing checked, writes OFF.
			if (secRecbtn.getCheckedRadioButtonId() == R.id.sec_on)
			{
				securityValue = "ON";
				SetupFile security = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
				security.setINI(securitySection, securityKey, securityValue);
			}
			else
			{
				securityValue = "OFF";
				SetupFile security = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
				security.setINI(securitySection, securityKey, securityValue);
			}

			// securityStr is the value read in onCreate; if it is null the trim throws, the catch
			// below logs it, and the written value stays in the file while is_change is not set.
			if (securityValue != null && !securityStr.trim().equals(securityValue))
			{
				OptionActivity.is_change = true;
			}

			// The toast appears only in local mode, and then whenever is_change is true, even if
			// another screen set it.
			if (!OptionActivity.is_wifi_setup && OptionActivity.is_change)
			{
				Toast.makeText(this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		// Paired with the unregister call in onPause.
		registerReceiver(securityBroad, filter);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(securityBroad);
	}

}
