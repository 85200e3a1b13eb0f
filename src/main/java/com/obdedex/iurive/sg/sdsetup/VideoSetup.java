/*
 * onCreate reads section/key from the card's setup file and checks the matching radio button.
 * Confirm calls saveVideoSetup, which writes the chosen value back, raises
 * OptionActivity.is_change when the value differs from what was read, and shows a saved toast for
 * card edits. section, key and title are protected so that a subclass constructor can set them
 * before onCreate reads them. An eject while the screen is in front closes it through
 * UsbBroadcast.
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
import android.widget.TextView;
import android.widget.Toast;

import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.util.UsbBroadcast;

/**
 * Edits CH1/QUALITY of the setup file, which holds "HIGH", "NORMAL" or "LOW". SensorSetup edits
 * another key of the same kind on this screen.
 */
public class VideoSetup extends Activity {

	/**
	 * Built when the activity is instantiated, so it uses OptionActivity.mSDpath and fileName as
	 * they are at that moment.
	 */
	private SetupFile setupVideo = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);

	protected String section = "CH1";
	protected String key = "QUALITY";
	protected int title = R.string.st_video_quality;

	private RadioGroup qualitybtn;
	private String qualityStr;

	private Button videoConfirmbtn;
	private Button videoCancelbtn;

	private UsbBroadcast videoBroad = new UsbBroadcast();

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.videosetup);
		((TextView)findViewById(R.id.video_title)).setText(title);

		// If the file is missing, qualitybtn and qualityStr stay null, and saveVideoSetup's catch
		// ends the save without writing.
		if(OptionActivity.f.exists())
		{
			try
			{
				qualitybtn = (RadioGroup)findViewById(R.id.video_quality);
				// Compared after trim, so a value padded with spaces still selects its button.
				qualityStr = setupVideo.getINI(section, key);

				// A value other than the three leaves the group at its layout default.
				if(qualityStr.trim().equals("HIGH"))
				{
					qualitybtn.check(R.id.quality_high);
				}
				else if(qualityStr.trim().equals("NORMAL"))
				{
					qualitybtn.check(R.id.quality_normal);
				}
				else if(qualityStr.trim().equals("LOW"))
				{
					qualitybtn.check(R.id.quality_low);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		videoConfirmbtn = (Button)findViewById(R.id.videoConfirmbutton);
		videoConfirmbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveVideoSetup();
				finish();
			}
		});

		videoCancelbtn = (Button)findViewById(R.id.videoCancelbutton);
		videoCancelbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void saveVideoSetup()
	{
		try
		{
			String qualityValue;

			// Anything but HIGH or NORMAL, including no selection, is written as LOW.
			if(qualitybtn.getCheckedRadioButtonId() == R.id.quality_high)
			{
				qualityValue = "HIGH";
			}
			else if(qualitybtn.getCheckedRadioButtonId() == R.id.quality_normal)
			{
				qualityValue = "NORMAL";
			}
			else
			{
				qualityValue = "LOW";
			}
			SetupFile quality = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			quality.setINI(section, key, qualityValue);

			// is_change is only ever set here, never cleared, so an unchanged value keeps whatever
			// another screen left.
			if(!qualityStr.trim().equals(qualityValue))
			{
				OptionActivity.is_change = true;
			}

			// The toast follows the shared flag, so saving an unchanged value still shows it if an
			// earlier screen made a change.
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
		registerReceiver(videoBroad, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(videoBroad);
	}
}
