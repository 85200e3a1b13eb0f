/*
 * Scans for Wi-Fi networks, lists them, asks for a password for the chosen one, connects, and on
 * success records the network as a device in the database. The search button clears the list and
 * starts a scan, and the WiFiScan callback appends each result to the list. Tapping a row stores
 * its SSID in select_ssid and opens the password dialog, whose OK button shows the wait dialog and
 * calls connect. onConnectionOK then saves the device and finishes, or shows a failure alert. The
 * dialogs use the Activity-managed showDialog API and share the password and SSID views through
 * fields.
 */
package com.obdedex.iurive.sg.ftpfileview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdedex.iurive.sg.DBHandler;
import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.liveviewer.SoundEffect;

import java.util.ArrayList;

public class WiFiScanActivity extends Activity implements View.OnClickListener {
	private Button btn_title_back;
	private Button btn_title_reflash;
	private TextView tv_title_name;
	private ImageView iv_searching;
	AnimationDrawable ani_search;
	private WiFiScan wifi;
	private Button btn_scan;
	private Context context;
	private DBHandler dbHandler;
	private ListView list_wifi;
	private ArrayList<WifiInfo> list_item;
	private WifiAdapter list_adapter;
	private SoundEffect sound_wifi_on;
	private SoundEffect sound_wifi_fail;
		
	/**
	 * These are filled when DLG_PWD is first created and read later in onConnectionOK, so that
	 * callback assumes the password dialog was built before any connection result arrives.
	 */
	CheckBox pswvisible;
	TextView tv_device;
	EditText edt_pwd;
	String select_ssid;

	ProgressDialog dlg_wait;
	
	/**
	 * Ids passed to showDialog and dismissDialog and dispatched in onCreateDialog.
	 */
	public static final int DLG_PWD		= 1;
	public static final int DLG_WAIT	= 2;
	public static final int DLG_ALERT	= 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.wifiscanactivity);

    	btn_title_back = (Button)findViewById(R.id.btn_title_back);
    	btn_title_reflash = (Button)findViewById(R.id.btn_title_search);
    	tv_title_name = (TextView)findViewById(R.id.title_name);
    	tv_title_name.setText("Wi-Fi");

		btn_title_back.setOnClickListener(this);
		btn_title_reflash.setOnClickListener(this);
		
		iv_searching = (ImageView)findViewById(R.id.iv_searching);
		// The spinner and the list both stay hidden until the search button is pressed.
		iv_searching.setVisibility(View.GONE);
		// The cast assumes the image's background in the layout is an animation drawable; start
		// and stop are called on it later.
		ani_search = (AnimationDrawable)iv_searching.getBackground();
		context = this;
		dbHandler = DBHandler.open(this);
		wifi = new WiFiScan(this);
		// The callback is registered here, before any scan can start from onClick.
		wifi.setCallback(onWiFiScan);
		list_wifi 	= (ListView)findViewById(R.id.list_wifi);
		list_item 	= new ArrayList<WifiInfo>();
		list_adapter = new WifiAdapter(this, list_item);
		list_wifi.setAdapter(list_adapter);
		list_wifi.setItemsCanFocus(false);
		list_wifi.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list_wifi.setOnItemClickListener(onItemClick);
		list_wifi.setDividerHeight(3);
		list_wifi.setVisibility(View.GONE);
		
		sound_wifi_on = new SoundEffect(this, true);
		sound_wifi_fail = new SoundEffect(this, false);
		
        super.onCreate(savedInstanceState);
    }
    /**
     * The managed dialog API calls this once per id and caches the result, so per-show values are
     * refreshed in onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case DLG_PWD: { // 비밀번호 입력 Dialog
            final Dialog dlg_pwd = new Dialog(WiFiScanActivity.this, R.style.MenuDialog);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_pwd, null);
            dlg_pwd.setContentView(layout);

            // These views only exist after the first DLG_PWD creation; storing them in fields lets
            // the listeners and the scan callback reach them.
            edt_pwd	= (EditText)layout.findViewById(R.id.edit_wifi_pwd);
            pswvisible = (CheckBox)layout.findViewById(R.id.pswVisible);
            tv_device = (TextView)layout.findViewById(R.id.tv_wifi);
	        tv_device.setText(select_ssid);

	        // Sets the starting mask to match the checkbox; the listener below keeps it in step
	        // with later toggles.
	        if(pswvisible.isChecked())
            	edt_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            else
            	edt_pwd.setTransformationMethod(new PasswordTransformationMethod());
            
            pswvisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						Log.i("ji", "isChecked True");
						edt_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					} else {
						Log.i("ji", "isChecked False");
						edt_pwd.setTransformationMethod(new PasswordTransformationMethod());
					}
				}
			});
	        Button okbtn = (Button)layout.findViewById(R.id.okbutton);
	        Button cancelbtn = (Button)layout.findViewById(R.id.cancelbutton);
	        okbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// An empty entry is replaced with a fixed default, so both connect and the
					// password later saved in the database use that value.
					if(edt_pwd.getText().toString().equals("")) {
						edt_pwd.setText("12345678");
					}
					// The wait dialog is shown before connect so that either branch of
					// onConnectionOK has a dialog for dismissDialog(DLG_WAIT).
					showDialog(DLG_WAIT);
			        wifi.connect(tv_device.getText().toString(), edt_pwd.getText().toString());
					dlg_pwd.cancel();
				}
			});
	        cancelbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cancel closes the whole activity, not just this dialog.
					finish();
				}
			});
	        
            dialog = dlg_pwd;
            break;
           }
        case DLG_WAIT: { // Wifi Connectng 
            final Dialog dlg = new Dialog(WiFiScanActivity.this, R.style.MenuDialog);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_wifi_connecting, null);
            dlg.setContentView(layout);
            
            Button btn_cancel = (Button)layout.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Stops the connection checker before closing, so the user can abandon a
					// connect in progress.
					wifi.stopChecker();
					dlg.cancel();
				}
			});
	        
            dialog = dlg;
        	break;
        }
        // Single OK button with a null listener, which just closes the alert.
        case DLG_ALERT: { // Wifi connect failed
            final AlertDialog dlg_alert = new AlertDialog.Builder(WiFiScanActivity.this)
									.setIcon(R.drawable.icon)
									.setTitle(R.string.app_name)
									.setMessage(this.getResources().getString(R.string.WIFI_CONNECT_FAIL))
									.setPositiveButton(this.getResources().getString(R.string.OK), null)
									.create();
            dialog = dlg_alert;
        	break;
        }
        default:
        	dialog = super.onCreateDialog(id);
        }
        
        return dialog;
	}
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    	// The cached password dialog is reused, so the old password is cleared and the newly
    	// selected SSID is shown on each display.
    	if(id == DLG_PWD) {
    		edt_pwd.setText("");
            tv_device.setText(select_ssid);
    	}
    	super.onPrepareDialog(id, dialog, args);
    }
    
	WiFiScan.onCallBackWiFiScan onWiFiScan = new WiFiScan.onCallBackWiFiScan() {

		// Each scan result is appended as it arrives; the first one swaps the spinner for the
		// list.
		public void onScanInfo(ScanResult info) {
			list_adapter.add(new WifiInfo(WiFiScanActivity.this, info));
			list_adapter.notifyDataSetChanged();
			iv_searching.setVisibility(View.GONE);
			list_wifi.setVisibility(View.VISIBLE);
		}
		
	     
        // On timeout the spinner is hidden, and if no result came in, the list also stays hidden.
        public void onTimeOut() {
        	iv_searching.setVisibility(View.GONE);
        	ani_search.stop();
        }

		public void onConnectionOK(boolean connect) {
			if(connect == true) {
				sound_wifi_on.soundPlay_Wifi();
				dismissDialog(DLG_WAIT);
				String pw = edt_pwd.getText().toString();
				String device	=tv_device.getText().toString();
				// Column index 1 of each stored device is compared with the connected SSID; on a
				// match the cursor is closed and the method returns after a toast, so nothing is
				// inserted and the activity stays open.
				Cursor c = dbHandler.selectDevice();
				if(c.getCount() > 0) {
					  do {
					   String saved_device = c.getString(1);
					   
					   if(device.equals(saved_device)) {
								c.close();
								Toast.makeText(context, getResources().getString(R.string.DEVICE_NAME_EXIST), Toast.LENGTH_SHORT).show();
								return;
					   }
					  }while(c.moveToNext());
					}
					c.close();
					// Stores the SSID as both name fields with the typed password and fixed
					// remaining values, then finishes after the success toast.
					dbHandler.deviceInsert(device, device, 5445, "admin", pw, 4);
				Toast.makeText(context, getResources().getString(R.string.DEVICE_ADD_SUCCESS), Toast.LENGTH_SHORT).show();
		        finish();
			} else {
				// The password dialog was already cancelled on OK, so after this alert the user
				// must tap a network again to retry.
				sound_wifi_fail.soundPlay_Wifi();
				dismissDialog(DLG_WAIT);
				showDialog(DLG_ALERT);
			}
		}
	};
	
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		// pos indexes list_item directly, which works because it is the adapter's own backing
		// list.
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			WifiInfo info = list_item.get(pos);
			select_ssid = info.getWiFi().SSID.toString();			

			showDialog(DLG_PWD);
		}
		
	};
	
	/**
	 * Wraps one ScanResult so the adapter can hold list rows.
	 */
	private class WifiInfo {
		private ScanResult wifi;
		
		public WifiInfo(Context context, ScanResult wifi) {
			this.wifi 				= wifi;
		}

		public ScanResult getWiFi() {
			return	this.wifi;
		}
	}
	
	private class WifiAdapter extends ArrayAdapter<WifiInfo> {
		private LayoutInflater mInflater;

		/**
		 * Resource id 0 is passed because getView inflates its own row layout.
		 */
		public WifiAdapter(Context context, ArrayList<WifiInfo> object) {
			super(context, 0, object);		
			mInflater = (LayoutInflater)context.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);	
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when given, and a new one is inflated only when convertView
			// is null.
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.wifiscanlist_item, null);
			}

			WifiInfo data = this.getItem(position);
			
			if (!data.equals("")) {
				ScanResult info = data.getWiFi();

				ImageView iv = (ImageView)view.findViewById(R.id.img_wifi);
				TextView tv = (TextView)view.findViewById(R.id.tv_ssid);
				

				// Every row gets the same icon; only the SSID text changes.
				iv.setImageResource(R.drawable.list_device_icon);
				tv.setText(info.SSID);
			}

			return view;
		}

	}
	
    /**
     * Handles the two title buttons: back finishes, search starts a fresh scan.
     */
    public void onClick(View v) {
		if(v.getId() == R.id.btn_title_back) {
			finish();
		} 
		else if (v.getId() == R.id.btn_title_search) {
			iv_searching.setVisibility(View.VISIBLE);
			list_wifi.setVisibility(View.GONE);
			ani_search.start();
			// The previous results are cleared before scanning so a repeated search does not list
			// networks twice.
			list_adapter.clear();
			list_adapter.notifyDataSetChanged();
			wifi.startWifiScan();
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the database and stops both scanning and connection checking when the activity is
		// destroyed.
		dbHandler.close();
		this.wifi.stopWifiScan();
		this.wifi.stopChecker();
		super.onDestroy();
	}
}
