/*
 * Drives a settings screen that edits the save path, opens the setup options and downloads device
 * firmware onto the attached storage. Clicks on the firmware row first detect the model through
 * existsFile, which fixes deviceModel, albaLength and the size of strsize; every later step reads
 * that shared state. One model takes a single-file path: versionCheck compares versions, then
 * ServerCtrl answers through h_down_update and h_down_firmware while the DLG_DOWN progress dialog
 * is shown. The other models show MULTI_DOWNLOAD_DIALOG, whose onPrepareDialog starts a
 * MultiDownThread. That thread fills firmAddr, firmName and strsize through connectCheck and
 * reports progress to netHandler on the main thread, with threadState as the shared stop flag.
 */
package com.obdedex.iurive.sg.accountsetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.obdedex.iurive.sg.filectrl.SDCardReader;
import com.obdedex.iurive.sg.filectrl.StorageInfo;
import com.obdedex.iurive.sg.firmwareupgrade.ServerCtrl;
import com.obdedex.iurive.sg.sdsetup.OptionActivity;
import com.obdedex.iurive.sg.sdsetup.SetupFile;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountSetting extends Activity implements View.OnClickListener {
	/**
	 * Static, so it is shared by every instance; existsFile resets it to null and then sets one of
	 * its marker strings, which onClick, connectCheck and renameFile compare against.
	 */
	public static String deviceModel;
	/**
	 * Both flags are read from setup.ini only on the single-file path; isModel chooses between the
	 * MODEL key and the channel count when picking the update address.
	 */
	private boolean isWiFi;
	private boolean isModel;
	private TextView edt_save_path;

	private Context context;

	private RelativeLayout sdcard_setup;
	private RelativeLayout logo_image_setup;
	private RelativeLayout layout_EditPath;
	private RelativeLayout layout_DefaultPath;
	private RelativeLayout firmware_down;

	private SetupXMLManager setupXMLManager;

	/**
	 * Set true by h_down_update just before the firmware transfer starts and cleared by the
	 * DLG_DOWN cancel button, so h_down_firmware shows the failure dialog only for a transfer that
	 * was not cancelled.
	 */
	private boolean is_update = false;
	private ServerCtrl server_ctrl;
	/**
	 * Holds the key=value lines of the update info; the "path" entry gives the remote file and the
	 * local file name, and "size" gives the expected length.
	 */
	private HashMap<String, String> update_info;
	/**
	 * Root of the storage found on the last firmware click, or null when none was found;
	 * downloaded and temporary files are written directly under it.
	 */
	private String usb_path;
	/**
	 * Kept as a field because the confirmation listener reads it later, after onClick has
	 * returned.
	 */
	private String addr;

	private int storageType;

	private ProgressDialog dlg_downloading;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each one and onPrepareDialog resets
	 * it, with MULTI_DOWNLOAD_DIALOG declared further down.
	 */
	public static final int DLG_DOWN = 101;
	public static final int DLG_FAIL_SERVER = 102;
	public static final int DLG_FAIL_DOWN = 103;
	public static final int WARNING_DIALOG=104;
	public static final int FIRM_SELECT_DIALOG=105;
	public static final int SETUP_SELECT_DIALOG=106;
	
	private Button btn_title_back;

	private String TAG = "AccountSetting";
	private SetupFile accountSetup;

	private static final int MULTI_DOWNLOAD_DIALOG      = 3;

	private ProgressDialog multi_downdialog;

	/**
	 * One address list per model; the chosen list's length becomes albaLength, and index i of
	 * firmAddr, firmName and strsize all refer to the same file.
	 */
	private String[] alba2firmAddr={
			"http://download.vendor.example/download/VENDOR/AlbatrossII/MD7500P_Bootmain.bin"
			,"http://download.vendor.example/download/VENDOR/AlbatrossII/MD7500P_Eboot.bin"
			,"http://download.vendor.example/download/VENDOR/AlbatrossII/MD7500P_Kernel.bin"
			,"http://download.vendor.example/download/VENDOR/AlbatrossII/MD7500P_Meminfo.bin"
			,"http://download.vendor.example/download/VENDOR/AlbatrossII/MD7500P_Rootfs.bin"};

	private String[] albaminifirmAddr={
			"http://download.vendor.example/download/VENDOR/AlbatrossMini/MD7200P_Boot"
			,"http://download.vendor.example/download/VENDOR/AlbatrossMini/MD7200P.bin"
	};

	private String[] alba1firmAddr={
			"http://download.vendor.example/download/VENDOR/Albatross/MD7000P_app.bin"
			,"http://download.vendor.example/download/VENDOR/Albatross/MD7000P_boot.bin"
			,"http://download.vendor.example/download/VENDOR/Albatross/MD7000P_memInfo.bin"
	};

	private String[] alba5firmAddr={
			"http://download.vendor.example/download/VENDOR/AlbatrossV/KOR/MD7700P_Rootfs.bin"
			,"http://download.vendor.example/download/VENDOR/AlbatrossV/KOR/MD7700P_Meminfo.bin"
			,"http://download.vendor.example/download/VENDOR/AlbatrossV/KOR/MD7700P_Kernel.bin"
			,"http://download.vendor.example/download/VENDOR/AlbatrossV/KOR/MD7700P_Eboot.bin"
			,"http://download.vendor.example/download/VENDOR/AlbatrossV/KOR/MD7700P_Bootmain.bin"
	};
	
	private String[] u5firmAddr={
			"http://download.vendor.example/download/VENDOR/U5/KOR/MD7900P_Rootfs.bin"
			,"http://download.vendor.example/download/VENDOR/U5/KOR/MD7900P_Meminfo.bin"
			,"http://download.vendor.example/download/VENDOR/U5/KOR/MD7900P_Kernel.bin"
			,"http://download.vendor.example/download/VENDOR/U5/KOR/MD7900P_Eboot.bin"
			,"http://download.vendor.example/download/VENDOR/U5/KOR/MD7900P_Bootmain.bin"
		};

	/**
	 * The only two values written to threadState; the download loop keeps reading only while the
	 * value is THREAD_RUNNING.
	 */
	private static final int THREAD_RUNNING =8;
	private static final int THREAD_STOP =9;

	/**
	 * Parallel arrays built by connectCheck: local target path, remote address and the
	 * Content-Length text used to turn bytes into a percentage.
	 */
	private String[] firmName;
	private String[] firmAddr;
	private String[] strsize;
	
	
	private MultiDownThread multiDownThread;
	
	/**
	 * Set only when a multi-file model is detected and never reset, so after a single-file model
	 * or no match it keeps the value from an earlier detection.
	 */
	private int albaLength = 0;
	/**
	 * Incremented by the worker after each file; netHandler treats the set as finished only once
	 * it equals albaLength, and it is zeroed before each new run and after completion.
	 */
	private int fileCount = 0;

	/**
	 * Volatile because the main thread writes it through threadStop while the worker reads it
	 * between every chunk.
	 */
	private volatile int threadState;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, which Android enforces by
		// throwing, so both window settings come first.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accountsetting);
		btn_title_back = (Button) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);


		context = this;
		setupXMLManager = new SetupXMLManager(this);

		edt_save_path = (TextView) findViewById(R.id.save_path_change);

		layout_EditPath = (RelativeLayout) findViewById(R.id.layout_editpath);
		layout_EditPath.setOnClickListener(this);

		
		layout_DefaultPath = (RelativeLayout) findViewById(R.id.layout_defaultpath);
		layout_DefaultPath.setOnClickListener(this);

		sdcard_setup = (RelativeLayout) findViewById(R.id.sdcard_setup);
		sdcard_setup.setOnClickListener(this);

		firmware_down = (RelativeLayout) findViewById(R.id.firmware_down);
		firmware_down.setOnClickListener(this);
 
		// Created once and reused: onCreateDialog configures the same ProgressDialog objects that
		// the handlers later update and dismiss.
		update_info = new HashMap<String, String>();
		server_ctrl = new ServerCtrl();
		dlg_downloading = new ProgressDialog(this);
		multi_downdialog = new ProgressDialog(this);
		
	}

	/**
	 * Splits a save path into its parent directory, which always ends in a slash, and its last
	 * segment.
	 */
	public class PathInfo
	{
		public String path;
		public String folder;
	}

	/**
	 * Example: "/mnt/sdcard/Drive" gives path "/mnt/sdcard/" and folder "Drive"; a path ending in
	 * "/" leaves the folder empty, so the app name is used in its place.
	 */
	public PathInfo getHighPath(String path)
	{
		PathInfo info = new PathInfo();

		int end = path.lastIndexOf("/");
		info.path = path.substring(0, end) + "/";
		info.folder = path.substring(end +1, path.length());

		if(info.path.equals(""))
			info.path = setupXMLManager.getDefaultSavePath() + "/";

		if(info.folder.equals(""))
			info.folder = getResources().getString(R.string.app_name);
		
		return info;		
	}

	// Detects the device model from the setup file present on the storage
	public void existsFile(){
		// Cleared first so a model detected on an earlier click cannot survive a storage change;
		// if findStorage returns null, sInfo.getPath() throws, the catch swallows it and the model
		// stays null.
		deviceModel = null;
		SDCardReader sd_reader = new SDCardReader(this);
		StorageInfo sInfo = sd_reader.findStorage();

		Log.d(TAG, "StorageInfo : "+sInfo);
		
		try {
			File nadafile = new File(sInfo.getPath()+"/setup/setup.ini");
			File alba2file = new File(sInfo.getPath()+"/Setup/albatrossII.ini");
			File albaminifile = new File(sInfo.getPath()+"/Setup/AlbatrossMini.ini");
			File alba1file = new File(sInfo.getPath()+"/Setup/config.ini");
			File alba5file = new File(sInfo.getPath()+"/Setup/AlbatrossV.ini");
			File u5file = new File(sInfo.getPath()+"/Setup/UriveU5.ini");
			
			// The checks run in a fixed order and the first file found wins; only the first checks
			// the lower-case "setup" directory.
			if (nadafile.exists()) {
				Log.i("ji", "nadafile Exists");
				deviceModel = "nadafile";
			}else if (alba2file.exists()){
				Log.i("ji", "alba2file Exists");
				deviceModel = "alba2file";
				albaLength = alba2firmAddr.length;
			}else if (albaminifile.exists()){
				Log.i("ji", "albaminifile Exists");
				deviceModel = "albaminifile";
				albaLength = albaminifirmAddr.length;
			}else if (alba1file.exists()){
				Log.i("ji", "alba1file Exists");
				deviceModel = "alba1file";
				albaLength = alba1firmAddr.length;
			}else if (alba5file.exists()){
				Log.i("ji", "alba5file Exists");
				deviceModel = "alba5file";
				albaLength = alba5firmAddr.length;
			}else if (u5file.exists()){
				Log.i("ji", "u5file Exists");
				deviceModel = "u5file";
				albaLength = u5firmAddr.length;
			}
			
			// Allocated here, not in connectCheck, so its length always follows the albaLength
			// chosen by this detection.
			strsize = new String[albaLength];
			Log.i("ji", "albaLength : "+albaLength);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_title_back:
			finish();
			break;

		case R.id.layout_editpath:
		{
			// The saved path is split so SavePath receives the parent directory and the folder
			// name as separate extras.
			Intent k = new Intent(this, SavePath.class);
			String path = setupXMLManager.loadSavePath();
			PathInfo info = this.getHighPath(path);
			k.putExtra("aspath", info.path);
			k.putExtra("asfolder", info.folder);
			startActivity(k);
		}
		break;

		case R.id.layout_defaultpath:
			Intent k_dfp = new Intent(this,PathDefault.class);
			startActivity(k_dfp);
			break;

		case R.id.sdcard_setup:
			// When no model was found, deviceModel is null and equals throws; the catch turns that
			// into the insert-card alert.
			existsFile();
			try {
				if(deviceModel.equals("nadafile")){
					Log.i("ji", "nadafile Exists");
					Intent i = new Intent(this, OptionActivity.class);
					// The static flag is set before the activity starts so OptionActivity sees the
					// non-Wi-Fi setup mode.
					OptionActivity.is_wifi_setup = false;
					startActivity(i);
				}else{

					alert(R.string.DEVICEINFO_NOT_FOUND);
				}
			} catch (Exception e) {
				e.printStackTrace();
				alert(R.string.INSERT_SDCARD);
			}
			
			break;

		case R.id.firmware_down:

			existsFile();

			// Storage is looked up again here to keep its path and its type, which later decides
			// whether the eject warning appears.
			SDCardReader sd_reader = new SDCardReader(this);
			StorageInfo s = sd_reader.findStorage();
			if (s == null)
			{
				this.usb_path = null;
			}
			else
			{
				this.usb_path = s.getPath();
				this.storageType = s.getType();
			}

			// The checks run in order (network, then storage, then model), so only the first
			// problem found is reported.
			if (!isOnline()) {
				alert(R.string.REG_STATUS_TIME_OUT);
				break;
			}

			if (usb_path == null) {
				alert(R.string.INSERT_SDCARD);
				break;
			}

			Log.i("ji","deviceModel : "+deviceModel);

			if (deviceModel == null) {
				alert(R.string.DEVICEINFO_NOT_FOUND);
				break;
			}

			if(deviceModel.equals("nadafile")){

				accountSetup = new SetupFile(usb_path + "/setup/", "setup.ini");

				isModel = accountSetup.checkSection("SYSTEM", "MODEL");
				Log.i("ji","isModel : "+isModel);

				isWiFi = accountSetup.checkSection("WIFI","TIMEOUT");
				Log.i("ji","isWiFi : "+isWiFi);

				// The address comes from the MODEL name when the key exists; otherwise a channel
				// count of 4 picks the first address, and 2 channels with a WIFI TIMEOUT entry
				// pick the second. Any other case stops with the model mismatch alert.
				if(isModel){

					String modelName = accountSetup.getINI("SYSTEM", "MODEL");
					Log.i("ji","modelName : "+modelName);
					if(modelName.trim().equals("MD4000E")){
						addr = "http://update.vendor.example/update/firmware/quad_sin/update.txt";
					}else if(modelName.trim().equals("MD8500E")){
						addr = "http://update.vendor.example/update/firmware/shotgun_wifi_sin/update.txt";
					}else{
						alert(R.string.DIFFERENT_BLACKBOX_MODEL);
						break;
					}
				}else{
					int max_ch = accountSetup.getMaxchannel();
					if(max_ch == 4){
						addr = "http://update.vendor.example/update/firmware/quad_sin/update.txt";
					}else if(max_ch == 2 && isWiFi){
						addr = "http://update.vendor.example/update/firmware/shotgun_wifi_sin/update.txt";
					}else{
						alert(R.string.DIFFERENT_BLACKBOX_MODEL);
						break;
					}
				}

				// Downloads update.txt onto the storage and compares its version with the VERSION
				// in setup.ini; 1 means newer, 0 same or older, -1 fetch failure.
				int versioncheck = versionCheck(addr, usb_path);
				Log.i("ji", "address : "+addr);
				Log.i("ji", "versioncheck : "+versioncheck);

				if (usb_path == null) {
					alert(R.string.INSERT_SDCARD);
					break;
				}

				if (versioncheck == 1) {
					new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(context.getResources().getString(R.string.DOWN_QUESTION))
					.setPositiveButton(context.getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{	
							// The update info is requested with h_down_update as the callback, and
							// that handler starts the actual firmware transfer; DLG_DOWN is shown
							// at once to carry its progress.
							server_ctrl.DownUpdateInfo(h_down_update,addr);
							showDialog(DLG_DOWN);
						}
					}).setNegativeButton(context.getResources().getString(R.string.CANCEL), null)
					.show();
				} else if (versioncheck == 0) {

					alert(R.string.ALREADY_UPGRADE);
				} else if (versioncheck == -1) {

					alert(R.string.REG_STATUS_TIME_OUT);
				}
			}else if(deviceModel.equals("alba2file")){
				// Each multi-file model only asks for confirmation; showing MULTI_DOWNLOAD_DIALOG
				// makes onPrepareDialog start the download thread.
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.app_name)
				.setMessage(context.getResources().getString(R.string.DOWN_QUESTION))
				.setPositiveButton(context.getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						showDialog(MULTI_DOWNLOAD_DIALOG);
					}
				}).setNegativeButton(context.getResources().getString(R.string.CANCEL), null).show();

			}else if(deviceModel.equals("albaminifile")){
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.app_name)
				.setMessage(context.getResources().getString(R.string.DOWN_QUESTION))
				.setPositiveButton(context.getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						showDialog(MULTI_DOWNLOAD_DIALOG);
					}
				}).setNegativeButton(context.getResources().getString(R.string.CANCEL), null).show();

			}else if(deviceModel.equals("alba1file")){
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.app_name)
				.setMessage(context.getResources().getString(R.string.DOWN_QUESTION))
				.setPositiveButton(context.getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						showDialog(MULTI_DOWNLOAD_DIALOG);
					}
				}).setNegativeButton(context.getResources().getString(R.string.CANCEL), null).show();

			}else if(deviceModel.equals("alba5file")){
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.app_name)
				.setMessage(context.getResources().getString(R.string.DOWN_QUESTION))
				.setPositiveButton(context.getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						showDialog(MULTI_DOWNLOAD_DIALOG);
					}
				}).setNegativeButton(context.getResources().getString(R.string.CANCEL), null).show();

			}else if(deviceModel.equals("u5file")){
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.app_name)
				.setMessage(context.getResources().getString(R.string.DOWN_QUESTION))
				.setPositiveButton(context.getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						showDialog(MULTI_DOWNLOAD_DIALOG);
					}
				}).setNegativeButton(context.getResources().getString(R.string.CANCEL), null).show();
			}
			break;
		}
	}

	// Returns 1 if a newer version is available, 0 if not, -1 if the update info could not be fetched
	public int versionCheck(String add,String path) 
	{	
		// This local shadows the field of the same name, so the field is left unchanged here.
		int is_update = 0;

		String old_info = accountSetup.getINI("SYSTEM", "VERSION");
		// A missing VERSION parses as 0, so any version in update.txt that parses gives an update;
		// one that fails to parse also yields 0 and so never counts as newer.
		long old_ver = parseVersion(old_info == null ? "" : old_info.trim());

		boolean check = (txtfileDown(add,path+"/update.txt"));

		if(!check){
			is_update = -1;
		}else{

			String new_info = getInfo(path+"/update.txt");
			if (new_info == null)
				return -1;
			long new_ver = parseVersion(new_info.trim());

			Log.i("ji", "old_version : "+old_ver);
			Log.i("ji", "new_version : "+new_ver);

			if (old_ver < new_ver) {
				is_update = 1;
			}	 
		}
		return is_update;
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onResume() 
	{
		// Read again on every resume so a path changed in SavePath or PathDefault is shown on
		// return.
		String path = setupXMLManager.loadSavePath();
		edt_save_path.setText(path);
		super.onResume();
	}


	/**
	 * Shows a non-cancelable message whose only button closes it; callers return right after, so
	 * it ends the click flow.
	 */
	public void alert(int id) {
		AlertDialog.Builder exceptionDialog = new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.app_name)
		.setMessage(id)
		.setCancelable(false)
		.setNeutralButton(
				R.string.CLOSE,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		exceptionDialog.show();
	}


	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		// Android calls this once per id and caches the result, so these listeners are attached
		// only once, while per-show resets happen in onPrepareDialog.
		if (id == DLG_DOWN) {

			this.dlg_downloading.setIcon(R.drawable.icon);
			this.dlg_downloading.setTitle(R.string.app_name);
			this.dlg_downloading.setMessage(getResources().getString(R.string.FIRM_DOWN_ING));
			this.dlg_downloading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.dlg_downloading.setMax(100);
			this.dlg_downloading.setProgress(0);
			this.dlg_downloading.setCancelable(false);
			this.dlg_downloading.setButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Stops the ServerCtrl transfer, deletes the partly written file named by the
					// last segment of "path", and clears is_update so a failure report arriving
					// afterwards shows no failure dialog.
					server_ctrl.stopDownFirmware();
					if (update_info.size() > 0)
					{
						int idx = update_info.get("path").lastIndexOf("/");
						String file_name = update_info.get("path").substring(idx + 1);
						File file = new File(usb_path + "/" + file_name);
						file.delete();
					}
					AccountSetting.this.dlg_downloading.setProgress(0);
					is_update = false;
				}
			});

			dlg = this.dlg_downloading;

		} else if (id == DLG_FAIL_SERVER) {

			dlg = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(getResources().getText(R.string.FAIL_DOWN))
			.setCancelable(false)
			.setNeutralButton
			(
					getResources().getString(R.string.OK),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int which) {
							// Both failure dialogs close the whole activity when confirmed.
							finish();
						}
					}
					)
					.create();

		} else if (id == DLG_FAIL_DOWN) {

			dlg = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(getResources().getText(R.string.FIRM_DOWN_FAIL))
			.setCancelable(false)
			.setNeutralButton
			(
					getResources().getString(R.string.OK),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					}
					)
					.create();
		}else if(id == WARNING_DIALOG)
		{
			// The builder shows the warning itself and dlg stays null, so nothing is returned for
			// this id.
			AlertDialog.Builder warningDialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.app_name)
			.setMessage(R.string.WARNING_USB_EJECT)
			.setCancelable(false)
			.setNeutralButton
			(
					R.string.CLOSE,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							return; 
						}
					}
					);
			warningDialog.show();
		}else if(id == MULTI_DOWNLOAD_DIALOG){

			multi_downdialog.setIcon(R.drawable.icon);
			multi_downdialog.setTitle(R.string.app_name);
			multi_downdialog.setMessage(getResources().getString(R.string.FIRM_DOWN_ING));
			multi_downdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			multi_downdialog.setMax(100);
			multi_downdialog.setProgress(0);
			multi_downdialog.setCancelable(false);
			multi_downdialog.setButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Setting the stop state ends the read loop after its current chunk, interrupt
					// breaks the one-second sleep, and join blocks the main thread until the
					// worker has exited so the files can be deleted.
					threadStop(THREAD_STOP);

					multiDownThread.interrupt();
					try {
						multiDownThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					multi_downdialog.setProgress(0);
					multi_downdialog.dismiss();

					// Every target file of the detected model is removed, including files that
					// were already complete, so a cancelled set never stays half present on the
					// storage.
					for(int i=0 ; i<albaLength;i++){

						Log.d("ji", "Delete File Name : " +firmName[i]);
						File deleteFile = new File(firmName[i]);

						if(deleteFile.exists()){

							deleteFile.delete();
						}
					} 
				}
			});
			return multi_downdialog;
		}else{
			dlg = super.onCreateDialog(id, args);
		}
		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if(id == DLG_DOWN){
			dlg_downloading.setProgress(0);

		}else if(id == MULTI_DOWNLOAD_DIALOG){

			// Runs on every showing, not only the first, so each confirmation starts a new thread
			// with fileCount at zero; the thread sets THREAD_RUNNING itself when it begins.
			threadStop(THREAD_STOP);

			fileCount = 0;

			multiDownThread= new MultiDownThread();
			multiDownThread.start(); 
		}
		super.onPrepareDialog(id, dialog, args);

	}



	/**
	 * Copies the response body to fileName in 1024-byte chunks and returns true only after the
	 * whole copy; any IOException, including a malformed address, gives false.
	 */
	public boolean txtfileDown(String address, String fileName) {
		{
			try {
				URL url = new URL(address);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
				InputStream in = url.openConnection().getInputStream();

				byte[] buffer = new byte[1024];
				int numRead;
				while ((numRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, numRead);
				}
				in.close();
				out.close();
				return true;

			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
	}


	// Reads the "version" entry from the downloaded info file, then deletes the file
	public String getInfo(String _filename) {

		String info = null;

		try {
			FileInputStream fis = new FileInputStream(_filename);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String readline;
			while ((readline = br.readLine()) != null) {

				// Each line is split on "=" and the last "version" line wins, so
				// "version=V1.23.4567" gives "V1.23.4567"; null is returned when no such line
				// exists.
				String[] sp = readline.split("=");
				if (sp[0].equals("version"))
					info = sp[1];
			}

			File txtFile = new File(_filename);
			// The downloaded update.txt is removed as soon as it is read, so it does not stay on
			// the storage.
			txtFile.delete();
			fis.close();
			br.close();
		} catch (IOException e) {
			e.printStackTrace();

			return info;
		}

		return info;
	}

	/**
	 * Packs a version into one number for comparison: "V1.23.4567" loses its V, then 1*10000000 +
	 * 23*10000 + 4567 = 10234567. "1234567" without dots gives the same value, and any parse
	 * failure gives 0.
	 */
	private long parseVersion(String str_ver) {
		if (str_ver.equals(""))
			return 0;
		if (str_ver.startsWith("V"))
			str_ver = str_ver.substring(1);
		long ver = 0;
		try {
			if (str_ver.indexOf(".") > 0) {
				ver += (Integer.parseInt(str_ver.substring(0, 1)) * 10000000);
				ver += (Integer.parseInt(str_ver.substring(2, 4)) * 10000);
				ver += (Integer.parseInt(str_ver.substring(5, 9)));
			} else {
				ver += (Integer.parseInt(str_ver.substring(0, 1)) * 10000000);
				ver += (Integer.parseInt(str_ver.substring(1, 3)) * 10000);
				ver += (Integer.parseInt(str_ver.substring(3, 7)));
			}
		} catch (Exception e) {
			return 0;
		}

		return ver;
	}

	/**
	 * Receives the update info request's result: DOWN_STATE -1 or empty DOWN_INFO shows the server
	 * failure, and other negative states are ignored.
	 */
	Handler h_down_update = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();

			int ret = b.getInt("DOWN_STATE");
			String str = b.getString("DOWN_INFO");

			if (ret < 0) {
				if (ret == -1) {
					dismissDialog(DLG_DOWN);
					showDialog(DLG_FAIL_SERVER);
				}
			} else {
				if (str == null) {
					dismissDialog(DLG_DOWN);
					showDialog(DLG_FAIL_SERVER);
				}
				else if (str.equals("")) {
					dismissDialog(DLG_DOWN);
					showDialog(DLG_FAIL_SERVER);
				}
				else {

					// Only lines with exactly one "=" are kept; for "path=/fw/a.bin" and
					// "size=1024" the file goes to usb_path + "/a.bin" with an expected size of
					// 1024.
					String[] split = str.split("\n");
					update_info.clear();

					for (int i = 0; i < split.length; i++) {
						String[] val = split[i].split("=");

						if (val.length == 2) {
							update_info.put(val[0], val[1]);
						}
					}

					int idx = update_info.get("path").lastIndexOf("/");
					String file_name = update_info.get("path").substring(idx + 1);
					long full_size = Long.parseLong(update_info.get("size"));
					is_update = true;
					server_ctrl.downFirmware(h_down_firmware, update_info.get("path"), full_size, usb_path + "/" + file_name);
				}
			}
		}
	};

	/**
	 * DOWN_PER below 0 is a failure, 1 to 99 is progress and 100 is completion; a value of 0
	 * changes nothing.
	 */
	Handler h_down_firmware = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();

			int ret = b.getInt("DOWN_PER");

			if (ret < 0) {
				Log.i("ftp2", "firmware down exception!!");
				if (dlg_downloading.isShowing())
					dismissDialog(DLG_DOWN);

				if(is_update)
					showDialog(DLG_FAIL_DOWN);

				// The partial file is deleted on every failure, whether or not the failure dialog
				// was shown.
				int idx = update_info.get("path").lastIndexOf("/");
				String file_name = update_info.get("path").substring(idx + 1);
				File file = new File(usb_path + "/" + file_name);
				file.delete();


			} else if (ret == 100) {
				// Completion is handled only while the dialog is still showing, so a transfer that
				// was cancelled earlier does not raise the eject warning.
				if (dlg_downloading.isShowing()) {
					Log.i("ftp2", "\tFirmware Down OK");
					dlg_downloading.setProgress(0);
					dismissDialog(DLG_DOWN);

					if (storageType == 2)
					{
						showDialog(WARNING_DIALOG);
					}
				}
			} else if ((ret > 0) && (ret < 100)) {
				dlg_downloading.setProgress(ret);
			}
		}
	};


	/**
	 * Created on the main thread with the activity, so messages posted by the worker are handled
	 * there and can touch the dialog.
	 */
	public Handler netHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {

			int per = msg.getData().getInt("PER");

			// -1: a file failed; the files are deleted and the failure is shown
			if(per < 0){
				multi_downdialog.dismiss();
				for(int i=0 ; i<albaLength;i++){
					new File(firmName[i]).delete();
				}
				showDialog(DLG_FAIL_DOWN);
				return;
			}

			// Values between files are in-file percentages or the finished-file count; for three
			// files the worker sends percentages, then 1, percentages, then 2, percentages, and
			// finally 100.
			multi_downdialog.setProgress(per);

			// An in-file percentage reaches 100 on every file, so fileCount == albaLength is what
			// limits completion to the last one; the RUNNING check stops a repeated completion.
			if(fileCount == albaLength && per >= 100 && threadState == THREAD_RUNNING){

				threadStop(THREAD_STOP);

				multiDownThread.interrupt();
				try {
					multiDownThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				multi_downdialog.setProgress(0);
				multi_downdialog.cancel();
				fileCount = 0;

				if (storageType == 2)
				{
					showDialog(WARNING_DIALOG);
				}
			}
		}
	};


	class MultiDownThread extends Thread{
		@Override
		public void run() {

			// Set before connectCheck so a cancel during the size lookups is still seen by the
			// read loop.
			threadState = THREAD_RUNNING;

			if(connectCheck()){
				for(int i=0; i<albaLength; i++){

					try {
						// The one-second pause before each file is also where an interrupt from
						// cancel or completion ends the loop.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
					try {  

						URL url = new URL(firmAddr[i]);  

						OutputStream out = new BufferedOutputStream(new FileOutputStream(firmName[i]));

						InputStream in = url.openConnection().getInputStream();

						byte[] buffer = new byte[1024];

						long numWrite = 0;

						int numRead;

						while((numRead = in.read(buffer)) != -1 && threadState==THREAD_RUNNING) {

							out.write(buffer, 0, numRead);

							numWrite += numRead;

							// Percentage of the current file only: with a Content-Length of 2048,
							// 1024 bytes written gives 50. A null size makes parseInt throw, which
							// ends in the -1 failure message.
							double per =(((double)numWrite/Integer.parseInt(strsize[i])))*100;

							setNumWrite((int)per);

						}

						fileCount++;

						Log.i("ji","fileCount : "+fileCount);

						// sent after the count: 100 once the last file is whole, so the handler sees the finished count
						setNumWrite(fileCount == albaLength ? 100 : fileCount);

						in.close();
						out.close();

					} catch (FileNotFoundException e) { 

						Log.e("ji", "FileNotFoundException : " + e.getMessage());  
						// Any failure sends -1, which makes netHandler delete every target file
						// and show the download failure, and stops the remaining files.
						setNumWrite(-1);
						break;

					} catch (IOException e) {  
						Log.e("ji", "IOException : " + e.getMessage());   
						setNumWrite(-1);
						break;

					} catch (Exception e) {  
						Log.e("ji", "Exception : " + e.getMessage());   
						setNumWrite(-1);
						break;
					}  
				}
			}
		} 
	} 

	// Fills the download addresses, target file names and remote sizes for the detected model
	public boolean connectCheck() {

		// Runs on the worker thread, so the network size requests here never block the main
		// thread.
		SDCardReader sd_reader = new SDCardReader(this);
		StorageInfo s = sd_reader.findStorage();

		String[] updateName = new String[albaLength];

		firmAddr = new String[albaLength];
		firmName = new String[albaLength];

		for(int i=0; i<albaLength; i++){
			if(deviceModel.equals("alba2file")){

				firmAddr[i] = alba2firmAddr[i];

				// Each target is the storage root plus the address's last segment, so for example
				// ".../MD7000P_app.bin" lands as root + "/MD7000P_app.bin".
				firmName[i] = s.getPath() + "/"+ getFileName(firmAddr[i]);  

				strsize[i] = getSize(alba2firmAddr[i]);

			}else if(deviceModel.equals("albaminifile")){

				firmAddr[i] = albaminifirmAddr[i];

				firmName[i] = s.getPath() + "/"+ getFileName(firmAddr[i]);  

				strsize[i] = getSize(albaminifirmAddr[i]);

			}else if(deviceModel.equals("alba1file")){

				firmAddr[i] = alba1firmAddr[i];

				firmName[i] = s.getPath() + "/"+ getFileName(firmAddr[i]);  

				strsize[i] = getSize(alba1firmAddr[i]);

			}else if(deviceModel.equals("alba5file")){

				firmAddr[i] = alba5firmAddr[i];

				firmName[i] = s.getPath() + "/"+ getFileName(firmAddr[i]);  

				strsize[i] = getSize(alba5firmAddr[i]);

			}else if(deviceModel.equals("u5file")){

				firmAddr[i] = u5firmAddr[i];

				firmName[i] = s.getPath() + "/"+ getFileName(firmAddr[i]);  

				strsize[i] = getSize(u5firmAddr[i]);

			}

			Log.i("ji","updateName : "+updateName[i]);
			Log.i("ji","firmAddr : "+firmAddr[i]);
			Log.i("ji","firmName : "+firmName[i]);
			Log.i("ji","strsize[i] : "+strsize[i]);
		}
		return true;
	}



	/**
	 * The only writer of threadState besides the thread's own start; the read loop picks up the
	 * change on its next chunk.
	 */
	public void threadStop(int mState){

		threadState = mState;		
	}


	/**
	 * Wraps the value in a Bundle under "PER" and posts it to netHandler, moving it from the
	 * worker thread onto the main thread.
	 */
	public void setNumWrite(int _total)
	{
		Message msg = netHandler.obtainMessage();

		Bundle b = new Bundle();
		b.putInt("PER",_total);
		msg.setData(b);

		netHandler.sendMessage(msg);
	}

	// Returns the Content-Length header value of the given URL
	public String getSize(String _filename){


		System.out.println("_filename : "+_filename);

		String fileSize = null;

		URL url = null;
		try {
			url = new URL(_filename);
		} catch (MalformedURLException me) {
			me.printStackTrace();
		}

		HttpURLConnection httpcon;
		try {
			httpcon = (HttpURLConnection) url.openConnection();
			// A full GET is opened only to read its response headers; the body is not read.
			httpcon.setRequestMethod("GET");

			int responseCode = httpcon.getResponseCode();

			Log.i("ji","Response Code : "+responseCode);

			ArrayList<String> arlist = new ArrayList<String>();

			Map<String, List<String>> map = httpcon.getHeaderFields();
			for (Map.Entry<String, List<String>> k : map.entrySet()) {

				arlist.add(k.toString());
			}

			for(int idx = 0 ; idx<arlist.size() ; idx++){

				// Each header entry prints as key=[values], so "Content-Length=[1234]" splits into
				// "Content-Length" and "[1234]" and the brackets are cut to give "1234". The key
				// is matched exactly, and null is returned when it is absent or the request fails.
				String[] strsplit = arlist.get(idx).split("=");

				if(strsplit[0].equals("Content-Length")){

					fileSize = strsplit[1].substring(1, strsplit[1].length() - 1);
				}
			}

			return fileSize;

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return fileSize;
	}

	/**
	 * Returns the text after the last slash, for example "a/b/c.bin" gives "c.bin"; with no slash
	 * the whole string is returned.
	 */
	public String getFileName(String fileinfo){
		int idx = fileinfo.lastIndexOf("/");
		return fileinfo.substring(idx + 1);
	}

	
	
	/**
	 * For two models it renames a file in the storage root to the name the device expects; for
	 * other models no rename name is set.
	 */
	public void renameFile(){

		String nameStr = null;
		String renameStr = null;

		if(deviceModel.equals("alba2file")){
			nameStr = "CLBOOT.bin";
			renameStr = "CLBOOT.SYS";
		}else if(deviceModel.equals("albaminifile")){
			nameStr = "MD7200P_Boot.bin";
			renameStr = "MD7200P_Boot";
		}

		File filename = new File(usb_path+"/"+nameStr);
		File filerename = new File(usb_path+"/"+renameStr);

		if(filename.exists()){

			filename.renameTo(filerename);
		}

	}


	public boolean isOnline() {
		boolean value = false;

		try{

			// Wi-Fi is checked first and mobile data only when Wi-Fi is neither connected nor
			// connecting; either state counts as online.
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

			if ((wifi == NetworkInfo.State.CONNECTED) || (wifi == NetworkInfo.State.CONNECTING)) {
				value = true;
			}else{

				NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();

				if ((mobile == NetworkInfo.State.CONNECTED) || (mobile == NetworkInfo.State.CONNECTING)) {
					value = true;
				}
			}

		}catch(NullPointerException e){

		} 

		return value;
	}

}
