/*
 * Shows the setup categories for a device whose settings live in a setup.ini file. The file is
 * read from local storage or, when the static is_wifi_setup flag is set, fetched and written back
 * over FTP by native calls. Each FTP operation starts a native transfer and a Timer that runs
 * WorkTask every second. The first nonzero jniGetState result stops the timer, is passed to
 * h_update and is acknowledged with jniStateOK. h_update turns negative states into closing alerts
 * and state 1 into the next step, while the static path, file and change flags are shared with the
 * setting screens opened from onClick.
 */
package com.obdedex.iurive.sg.sdsetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.accountsetting.SetupXMLManager;
import com.obdedex.iurive.sg.filectrl.SDCardReader;
import com.obdedex.iurive.sg.filectrl.StorageInfo;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class OptionActivity extends Activity implements View.OnClickListener
{
	public native int jniInitFTP(String save_path, String name);

	public native int jniUninitFTP();

	public native int jniDownSetupINI(int dum);

	public native int jniGetState();

	public native int jniSetTime(long t, int is_format);

	public native int jniStateOK();
	
	private static String TAG = "OPTION_ACTIVITY";
	private Button titlebackBtn;
	private TextView titleText;
	/**
	 * 0 when no time change is pending, 1 for a time change and 2 for a time change with format;
	 * the value is passed to jniSetTime.
	 */
	public int is_time_change = 0;
	/**
	 * Ids for showDialog; onCreateDialog hands back the matching ProgressDialog field, so
	 * isShowing on that field tells whether the managed dialog is up.
	 */
	public final int DLG_DOWN = 1;
	public final int DLG_UPDATE = 2;
	public final int DLG_TIME = 3;
	private ProgressDialog dlg_downloading;
	private ProgressDialog dlg_updating;
	private ProgressDialog dlg_time_change;
	private RelativeLayout dateAndtime;
	private TextView videoSetting;
	private TextView audioSetting;
	private TextView sensorSetting;
	private RelativeLayout storagesetting;
	private TextView dischargesetting;
	private TextView seculedSetting;
	private RelativeLayout wifisetting;
	private TextView verinfo;
	private int storageType;
	/**
	 * Folder that holds setup.ini: the FTP save path in remote mode, or the storage path plus
	 * /setup in local mode; the setting screens read it.
	 */
	public static String mSDpath = null;
	public static File f = null; // for setup.ini file
	public static String fileName = "setup.ini"; // for setup.ini file
	private boolean isSecureOn = true;
	/**
	 * Setting screens set this when a value changed; in remote mode it makes back offer to upload,
	 * and h_update uses it to recognise a finished upload.
	 */
	public static boolean is_change = false;
	public static boolean is_reboot = false;
	/**
	 * Must be set before this activity starts; onCreate reads it but, unlike the other static
	 * flags, does not reset it.
	 */
	public static boolean is_wifi_setup = false;
	/**
	 * Non-null only while an operation is being polled; WorkTask nulls it when done, and
	 * onBackPressed treats non-null as busy.
	 */
	private Timer timer_checker_ftp;
	/**
	 * Result states that h_update answers with the reboot notice and the format notice.
	 */
	private final int FTP_PUT_TIME = 2;
	private final int FTP_PUT_TIME_AND_FORMAT = 3;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.optionactivity);
		titleText = (TextView) findViewById(R.id.titletextView);
		if(is_wifi_setup)
		{
			titleText.setText(R.string.REMOTE_SETUP);
		}
		else
		{
			titleText.setText(R.string.SD_CARD_SETUP);
		}
		
		// These statics outlive the activity, so values from an earlier visit are cleared here.
		mSDpath = null;
		f = null;
		is_reboot = false;
		is_change = false;
		// The dialogs are built before any showDialog call, because onCreateDialog only configures
		// them and h_update checks isShowing on them.
		dlg_downloading = new ProgressDialog(this);
		dlg_updating = new ProgressDialog(this);
		dlg_time_change = new ProgressDialog(this);
		Log.i("BRAND",Build.BRAND);
		Log.i("DEVICE",Build.DEVICE);
		Log.i("ID",Build.ID);
		Log.i("MANUFACTURER",Build.MANUFACTURER);
		Log.i("MODEL",Build.MODEL);
		Log.i("PRODUCT",Build.PRODUCT);
		
		int osVersion = android.os.Build.VERSION.SDK_INT;
		Log.i("Android OS Version",""+osVersion);
		
		if(is_wifi_setup)
		{
			showDialog(DLG_DOWN);
			SetupXMLManager setupXmlmanager = new SetupXMLManager(OptionActivity.this);
			mSDpath = setupXmlmanager.loadSavePath();

			// Polling starts before the transfer is requested; the download result arrives later
			// through h_update as state 1 or a negative state.
			timer_checker_ftp = new Timer();
			timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
			
			jniInitFTP(mSDpath, "setup.ini");
			// This first download passes 1, while the time, storage and save paths pass 0.
			jniDownSetupINI(1);
		}
		else
		{
			SDCardReader sd_reader = new SDCardReader(this);
			StorageInfo s = sd_reader.findStorage();
			String SDpath = (s == null) ? null : s.getPath();
			
			if (s != null)
			{
				storageType = s.getType();
			}
			
			if (SDpath != null)
			{
				// If no storage is found mSDpath stays null, the file below resolves to
				// null/setup.ini and does not exist, and the insert-card alert closes the screen.
				mSDpath = SDpath + "/setup";
			}
			
		}
		titlebackBtn = (Button) findViewById(R.id.titlebackbutton);
		titlebackBtn.setOnClickListener(this);
		dateAndtime = (RelativeLayout) findViewById(R.id.setup_date_time);
		dateAndtime.setOnClickListener(this);
		videoSetting = (TextView) findViewById(R.id.setup_video);
		videoSetting.setOnClickListener(this);
		audioSetting = (TextView) findViewById(R.id.setup_audio);
		audioSetting.setOnClickListener(this);
		sensorSetting = (TextView) findViewById(R.id.setup_sensor);
		sensorSetting.setOnClickListener(this);
		storagesetting = (RelativeLayout) findViewById(R.id.setup_storage);
		storagesetting.setOnClickListener(this);
		dischargesetting = (TextView) findViewById(R.id.setup_blockvoltage);
		dischargesetting.setOnClickListener(this);
		seculedSetting = (TextView) findViewById(R.id.setup_secu_led);
		seculedSetting.setOnClickListener(this);
		wifisetting = (RelativeLayout) findViewById(R.id.setup_wifisetting);
		wifisetting.setOnClickListener(this);
		// The Wi-Fi settings entry is hidden whatever the mode.
		wifisetting.setVisibility(View.GONE);
		
		verinfo = (TextView) findViewById(R.id.info_version);
		verinfo.setOnClickListener(this);
		findViewById(R.id.info_memory).setOnClickListener(this);
		findViewById(R.id.info_support).setOnClickListener(this);
		
		if (!is_wifi_setup)
		{
			// Local mode checks the file now; remote mode checks it only after the download
			// reports success.
			f = new File(mSDpath + "/" + fileName);
			Log.i("File Path", "" + f);

			if (!f.exists())
			{
				alert(R.string.INSERT_SDCARD);
			}
			else
			{
				setSecureEnable(mSDpath, fileName);
			}
		}
	}

	/**
	 * Enables the security LED entry unless the trimmed SYSTEM/MODEL value matches one specific
	 * model name; with no MODEL key the previous isSecureOn value, initially true, is kept.
	 */
	private void setSecureEnable(String fPath, String fName)
	{
		SetupFile accountSetup = new SetupFile(fPath, fName);
		
		boolean isModel = accountSetup.checkSection("SYSTEM", "MODEL");
		
		if (isModel) 
		{
			String modelName = accountSetup.getINI("SYSTEM", "MODEL");
			
			if (modelName.trim().equals("MD4000E")) 
			{
				isSecureOn = false;
			}
			else
			{
				isSecureOn = true;
			}
		}
		if (isSecureOn) 
		{
			seculedSetting.setEnabled(true);
			seculedSetting.setTextColor(Color.WHITE);
		} 
		else 
		{
			seculedSetting.setEnabled(false);
			seculedSetting.setTextColor(Color.GRAY);
		}

		Log.i(TAG, "isSecureOn : " + isSecureOn);
	}
	
	/**
	 * Shows a message the user cannot cancel, whose only button closes the activity, so every
	 * failure path ends this screen.
	 */
	public void alert(int id)
	{
		AlertDialog.Builder exceptionDialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
				.setTitle(R.string.app_name).setMessage(id).setCancelable(false)
				.setNeutralButton(R.string.CLOSE, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						OptionActivity.this.finish();
					}
				});
		exceptionDialog.show();
	}

	/**
	 * Bound to the thread that builds the activity, so states that WorkTask posts from the Timer
	 * thread are handled there before dialogs or views are touched.
	 */
	Handler h_update = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int state = msg.getData().getInt("UPDATE_STATE");

			if (state < 0)
			{
				// State -2 dismisses the downloading dialog without an isShowing check and reports
				// a download failure.
				if (state == -2)
				{
					dismissDialog(DLG_DOWN);
					alert(R.string.SETUP_DOWN_FAIL);
				}
				else if (state == -3)
				{
					// The upload of a time change runs under the time dialog.
					if(dlg_updating.isShowing()) dismissDialog(DLG_UPDATE);
					if(dlg_time_change.isShowing()) dismissDialog(DLG_TIME);
					alert(R.string.SETUP_UPLOAD_FAIL);
				}
				else if (state == -4)
				{
					dismissDialog(DLG_TIME);
					alert(R.string.TIME_CHAGE_FAIL);
				}
				else if(state == -5)
				{
					if(dlg_downloading.isShowing()) dismissDialog(DLG_DOWN);
					if(dlg_updating.isShowing()) dismissDialog(DLG_UPDATE);
					if(dlg_time_change.isShowing()) dismissDialog(DLG_TIME);
					
					alert(R.string.FILE_READ_FAIL);
				}
				else
				{
					// Any other negative state, such as -1, is treated as a connection failure and
					// closes whichever progress dialog is showing.
					if(dlg_downloading.isShowing()) dismissDialog(DLG_DOWN);
					if(dlg_updating.isShowing()) dismissDialog(DLG_UPDATE);
					if(dlg_time_change.isShowing()) dismissDialog(DLG_TIME);
					
					alert(R.string.FTP_CONNECT_FAIL);
				}
			}
			else if (state == 1)
			{
				// State 1 means the pending operation succeeded. Which operation it was follows
				// from is_time_change, then the time dialog (the time was set), then is_change;
				// otherwise it was the initial download.
				if (is_time_change > 0)
				{
					// Calendar millis count from the epoch whatever time zone is set; for example
					// 1,000,000,123 ms gives t = 1,000,000, and an offset of 3,600 then makes it
					// 1,003,600 seconds.
					Calendar cal = Calendar.getInstance();
					cal.setTimeZone(TimeZone.getTimeZone("GMT"));
					long t = cal.getTimeInMillis() / 1000;
					t += DateTime.offset;

					// A negative time after the offset is not sent; the time dialog closes with a
					// failure.
					if (t < 0)
					{
						dismissDialog(DLG_TIME);
						alert(R.string.TIME_CHAGE_FAIL);
					}
					else
					{
						Log.i("ftp2", "millis: " + t);

						// FTP is initialised again with an empty path and name before the time is
						// sent, then a new timer polls the result of jniSetTime.
						jniInitFTP("", "");
						jniSetTime(t, is_time_change);
						// Cleared before the next state arrives, so the next state 1 goes to the
						// time-dialog branch instead of sending the time again.
						is_time_change = 0;
						
						timer_checker_ftp = new Timer();
						timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
					}
				}
				else if (dlg_time_change.isShowing())
				{
					dismissDialog(DLG_TIME);
				}
				else if (is_change)
				{
					is_change = false;
					
					// An upload has finished: if a setting screen set is_reboot the user is told
					// to reboot, otherwise the screen closes.
					dismissDialog(DLG_UPDATE);

					if (is_reboot)
					{
						alert(R.string.CHANGE_SAVE_REBOOT);
					}
					else
					{
						Log.i("ftp2", "OptionActivity upload success");
						finish();
					}
				}
				else
				{
					// The first download has finished; the file is looked for under the FTP save
					// path.
					dismissDialog(DLG_DOWN);
					
					f = new File(mSDpath + "/" + fileName);
					Log.i("File Path", "" + f);

					if (!f.exists())
					{
						alert(R.string.SETUP_DOWN_FAIL);
					}
					else
					{
						setSecureEnable(mSDpath, fileName);
					}
				}
			}
			else if (state == FTP_PUT_TIME)
			{
				// Both notices close the activity through alert once the user dismisses them.
				alert(R.string.CHANGE_SAVE_REBOOT);
			}
			else if (state == FTP_PUT_TIME_AND_FORMAT)
			{
				alert(R.string.CHANGE_SAVE_FORMAT);
			}
		}
	};

	/**
	 * All clicks, the title back button included, are ignored until setup.ini exists at f.
	 */
	public void onClick(View v)
	{
		if (f != null && f.exists())
		{
			switch (v.getId())
			{
				case R.id.titlebackbutton:
					onBackPressed();
					break;
				case R.id.setup_date_time:
					// Request codes 100 and 200 come back to onActivityResult, which then starts
					// an FTP exchange.
					startActivityForResult(new Intent(this, DateTime.class), 100);
					break;
				case R.id.setup_video:
					startActivity(new Intent(this, VideoSetup.class));
					break;
				case R.id.setup_audio:
					startActivity(new Intent(this, AudioSetup.class));
					break;
				case R.id.setup_sensor:
					startActivity(new Intent(this, SensorSetup.class));
					break;
				case R.id.setup_storage:
					startActivityForResult(new Intent(this, StorageSetup.class), 200);
					break;
				case R.id.setup_blockvoltage:
					startActivity(new Intent(this, BlockVoltage.class));
					break;
				case R.id.setup_secu_led:
					startActivity(new Intent(this, SecurityLED.class));
					break;
				case R.id.setup_wifisetting:
					startActivity(new Intent(this, WiFiSetup.class));
					break;
				case R.id.info_version:
					startActivity(new Intent(this, VersionInfo.class));
					break;
				case R.id.info_memory:
					startActivity(new Intent(this, MemoryInfo.class));
					break;
				case R.id.info_support:
					startActivity(new Intent(this, SupportCenter.class));
					break;
			}
		}
	}

	public void onBackPressed()
	{
		// A non-null timer means an operation is still being polled, so back takes the default
		// behaviour without the save prompt.
		if(timer_checker_ftp != null) super.onBackPressed();
		else if (is_wifi_setup && is_change)
		{
			AlertDialog.Builder exceptionDialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
					.setTitle(R.string.app_name).setMessage(R.string.QUESTION_SAVE).setCancelable(false)
					.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							showDialog(DLG_UPDATE);
							
							SetupXMLManager setupXmlmanager = new SetupXMLManager(OptionActivity.this);
							mSDpath = setupXmlmanager.loadSavePath();

							timer_checker_ftp = new Timer();
							timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
							
							jniInitFTP(mSDpath, "setup.ini");
							// Saving runs the same sequence with 0; the state-1 branch sees
							// is_change and either closes the screen or asks for a reboot.
							jniDownSetupINI(0);
						}
					}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					});
			exceptionDialog.show();
		}
		else if(storageType == 2)
		{
			AlertDialog.Builder warningDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.app_name).setMessage(R.string.WARNING_USB_EJECT)
					.setCancelable(false).setNeutralButton(R.string.CLOSE, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					OptionActivity.this.finish();
				}
			});
			
			warningDialog.show();
		}
		else
		{
			this.finish();
		}
	}

	@Override
	protected void onPause()
	{
		Log.i("ftp2","onPause is_change: "+is_change);
		
		super.onPause();
	}

	/**
	 * Returns the field instances instead of new dialogs, which keeps the isShowing checks on
	 * those fields accurate.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog d = null;

		if (id == DLG_DOWN)
		{
			dlg_downloading.setIcon(android.R.drawable.ic_dialog_info);
			dlg_downloading.setTitle(R.string.app_name);
			String message = getResources().getString(R.string.SETUP_DOWNLOADING);
			dlg_downloading.setMessage(message);
			dlg_downloading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_downloading.setCancelable(false);
			d = dlg_downloading;
		}
		else if (id == DLG_UPDATE)
		{
			dlg_updating.setIcon(android.R.drawable.ic_dialog_info);
			dlg_updating.setTitle(R.string.app_name);
			String message = getResources().getString(R.string.UPDATING);
			dlg_updating.setMessage(message);
			dlg_updating.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_updating.setCancelable(false);
			d = dlg_updating;
		}
		else if (id == DLG_TIME)
		{
			dlg_time_change.setIcon(android.R.drawable.ic_dialog_info);
			dlg_time_change.setTitle(R.string.app_name);
			String message = getResources().getString(R.string.TIME_CHAGE_ING);
			dlg_time_change.setMessage(message);
			dlg_time_change.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_time_change.setCancelable(false);
			d = dlg_time_change;
		}
		else
		{
			d = super.onCreateDialog(id);
		}

		return d;
	}

	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		// Only a RESULT_OK return from the date-time or storage screen starts an exchange; a
		// cancelled screen changes nothing.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == 100)
			{
				// IS_FORMAT selects is_time_change 2 instead of 1, and that value later goes to
				// jniSetTime.
				boolean isFormat = data.getBooleanExtra("IS_FORMAT", false);
				showDialog(DLG_TIME);
				
				SetupXMLManager setupXmlmanager = new SetupXMLManager(OptionActivity.this);
				mSDpath = setupXmlmanager.loadSavePath();

				timer_checker_ftp = new Timer();
				timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
				
				if(isFormat) is_time_change = 2;
				else is_time_change = 1;
				
				jniInitFTP(mSDpath, "setup.ini");
				// The first state 1 after this call finds is_time_change set, and only then is the
				// time sent.
				jniDownSetupINI(0);
			}
			else if (requestCode == 200)
			{
				// Storage changes start an exchange at once, under the updating dialog.
				showDialog(DLG_UPDATE);
				
				SetupXMLManager setupXmlmanager = new SetupXMLManager(OptionActivity.this);
				mSDpath = setupXmlmanager.loadSavePath();

				timer_checker_ftp = new Timer();
				timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
				
				jniInitFTP(mSDpath, "setup.ini");
				jniDownSetupINI(0);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * In local mode the task cancels its own timer on its first run. In remote mode it polls until
	 * jniGetState is nonzero, then stops the timer before posting, so each timer delivers one
	 * state.
	 */
	public class WorkTask extends TimerTask
	{
		@Override
		public void run()
		{
			Log.i("ftp2", "timer task");
			
			if(!is_wifi_setup)
			{
				timer_checker_ftp.cancel();
				timer_checker_ftp = null;
			}
			else
			{
				int state = jniGetState();
				
				if (state != 0)
				{
					timer_checker_ftp.cancel();
					timer_checker_ftp = null;
					
					Message msg = h_update.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("UPDATE_STATE", state);
					msg.setData(b);
					h_update.sendMessage(msg);
					// Acknowledges the state to the native side after it has been queued for
					// h_update.
					jniStateOK();
				}
			}
		}
	}
	
	/**
	 * In remote mode the downloaded copy of setup.ini is deleted and the native FTP layer is
	 * released.
	 */
	protected void onDestroy()
	{
		if(timer_checker_ftp != null) timer_checker_ftp.cancel();
		if(is_wifi_setup)
		{
			if(f != null && f.exists()) f.delete();
			jniUninitFTP();
		}
		super.onDestroy();
	}
}
