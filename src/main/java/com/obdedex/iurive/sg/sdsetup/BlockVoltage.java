/*
 * Edits the battery discharge-protection settings in the BATTERY section of the SD card setup
 * file: a cut-off threshold voltage, a timeout in hours and a cut-off switch. onCreate reads the
 * keys, chooses a 12 V or 24 V voltage list from V12, shows the threshold from the 12V or 24V key,
 * and presets both spinners and the checkbox. onCheckedChanged enables or disables the spinners as
 * the checkbox changes. saveDischargeSetup writes the switch, the threshold in both voltage
 * systems and the timeout, and sets OptionActivity.is_change when any of them differs from what
 * onCreate read.
 */
package com.obdedex.iurive.sg.sdsetup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.util.UsbBroadcast;
import com.obdedex.iurive.sg.util.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;

public class BlockVoltage extends Activity implements CompoundButton.OnCheckedChangeListener {
	//SD카드 설정 파일 접근 하기 위한 함수
	SetupFile setupBlockvoltage = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	
    //batterySection 설정을 위한 변수 선언
    private String batterySection = "BATTERY";
    private String thresholdKey = "THRESHOLD";
    private String timeoutKey = "TIMEOUT";
    private String cutoffKey = "CUTOFF";
    private String revisionKey = "REVISION";
    private String v12Key = "V12";
    private String _12vKey = "12V";
    private String _24vKey = "24V";
	
	private Button dischargeConfirmbtn;
    private Button dischargeCancelbtn;
    
    private Spinner voltg_sp;
	private Spinner time_sp;
	
	private CheckBox discharge_check;
	
	/**
	 * Values loaded in onCreate. saveDischargeSetup compares against thresholdStr, timeoutStr and
	 * cutoffStr, and uses v12Str and modelCheck to choose how the threshold is converted.
	 */
	private String thresholdStr;
	private String v12Str;
	private String _12vStr;
	private String _24vStr;
	private String timeoutStr;
	private String cutoffStr;
	private String revisionStr;
	private String modelCheck;

    private UsbBroadcast blockBroad = new UsbBroadcast();

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	//타이틀 바 숨김
		setContentView(R.layout.blockvoltage);
		
		// The SYSTEM MODEL value is read only here and later selects between the additive and the
		// multiplicative threshold conversion.
		modelCheck = setupBlockvoltage.getINI("SYSTEM", "MODEL");
		
		thresholdStr = setupBlockvoltage.getINI(batterySection, thresholdKey);
		boolean existRevision = setupBlockvoltage.checkSection(batterySection, revisionKey);
		
		

		/**************************************************
		 * REVISION 키가 없으면 배터리 섹션에 키를 추가한 뒤
		 * REVISION, V12, 12V, 24V 값을 읽는다.
		 */
		if(existRevision)
		{
			revisionStr = setupBlockvoltage.getINI(batterySection, revisionKey);
			v12Str = setupBlockvoltage.getINI(batterySection, v12Key);
			_12vStr = setupBlockvoltage.getINI(batterySection, _12vKey);
			_24vStr = setupBlockvoltage.getINI(batterySection, _24vKey);
		}
		else
		{
			// Both branches end with the same four reads, so REVISION, V12, 12V and 24V are always
			// taken from the file after addKeyValue has run.
			setupBlockvoltage.addKeyValue(false, batterySection, thresholdStr);
			revisionStr = setupBlockvoltage.getINI(batterySection, revisionKey);
			v12Str = setupBlockvoltage.getINI(batterySection, v12Key);
			_12vStr = setupBlockvoltage.getINI(batterySection, _12vKey);
			_24vStr = setupBlockvoltage.getINI(batterySection, _24vKey);
		}
		
		try
		{
			String[] voltgstr = null;
			
			// REVISION 1 and 2 build the same list. V12 "0" selects the 24 V labels and the 24V
			// key, "1" the 12 V labels and the 12V key, so the threshold shown comes from those
			// keys rather than THRESHOLD. Any other REVISION or V12 value leaves voltgstr null.
			if(revisionStr.trim().equals("1"))
			{
				thresholdStr = setupBlockvoltage.getINI(batterySection, thresholdKey);
				
				if(v12Str.trim().equals("0"))
				{
					thresholdStr = _24vStr;
					voltgstr = new String[] {"23.0 V","23.4 V","23.8 V","24.2 V"};
				}
				else if(v12Str.trim().equals("1"))
				{
					thresholdStr = _12vStr;
					voltgstr =  new String[] {"11.5 V","11.7 V","11.9 V","12.1 V"};
				}
			}
			else if(revisionStr.trim().equals("2"))
			{
				if(v12Str.trim().equals("0"))
				{
					thresholdStr = _24vStr;
					voltgstr = new String[] {"23.0 V","23.4 V","23.8 V","24.2 V"};
				}
				else if(v12Str.trim().equals("1"))
				{
					thresholdStr = _12vStr;
					voltgstr =  new String[] {"11.5 V","11.7 V","11.9 V","12.1 V"};
				}
			}
			
			timeoutStr = setupBlockvoltage.getINI(batterySection, timeoutKey);
			cutoffStr = setupBlockvoltage.getINI(batterySection, cutoffKey);
			
			
			ArrayList<String> voltagelist = new ArrayList<String>();
			String[] timestr = {"6 hours","12 hours","24 hours","48 hours"};
			ArrayList<String> timelist = new ArrayList<String>();
			
			for(int i = 0; i < voltgstr.length; i++)
			{
				voltagelist.add(voltgstr[i]);
			}
			
			for(int i = 0; i < timestr.length; i++)
			{
				timelist.add(timestr[i]);
			}

			
			discharge_check = (CheckBox)findViewById(R.id.dischargecheck);
			discharge_check.setOnCheckedChangeListener(this);
			
			// array adapter로 만들기.
			ArrayAdapter<String> voltgAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, voltagelist);
			
			voltgAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			voltg_sp = (Spinner)findViewById(R.id.block_voltg_spin);
			voltg_sp.setAdapter(voltgAdapter);
			
		    // The first four characters of each label are its number, e.g. "23.4 V" gives "23.4".
		    // The stored text must match exactly, so "23.40" or "23" selects nothing and the
		    // spinner keeps item 0.
		    if (thresholdStr.trim().equals(voltgstr[0].substring(0, 4))){
		    	 voltg_sp.setSelection(0);
		    } 
		    else if (thresholdStr.trim().equals(voltgstr[1].substring(0, 4))){
		    	 voltg_sp.setSelection(1);
		    } 
		    else if (thresholdStr.trim().equals(voltgstr[2].substring(0, 4))){
		    	 voltg_sp.setSelection(2);
		    } 
		    else if (thresholdStr.trim().equals(voltgstr[3].substring(0, 4))){
		    	 voltg_sp.setSelection(3);
		    } 

			// array adapter로 만들기.
			ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timelist);

			timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			time_sp = (Spinner)findViewById(R.id.block_time_spin);
			time_sp.setAdapter(timeAdapter);
			
			// Parallel to timestr: the index of the stored hour count selects the same index among
			// the labels. An unknown value leaves the first item selected.
			String[] timeBlackBoxStat = {"6","12","24","48"};
			
			for (int i = 0; i < timeBlackBoxStat.length; i++)
			{
				if (timeoutStr.trim().equals(timeBlackBoxStat[i]))
				{
					time_sp.setSelection(i);
					break;
				}
			}
			
			// The checkbox is the inverse of CUTOFF: ticked means cut-off OFF. When this call
			// changes the box's state, the listener registered above enables or disables the
			// spinners to match.
			if(cutoffStr.trim().equals("ON"))
			{
				discharge_check.setChecked(false);
			}
			else if(cutoffStr.trim().equals("OFF"))
			{
				discharge_check.setChecked(true);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		dischargeConfirmbtn = (Button)findViewById(R.id.dischargeConfirmbutton);
		dischargeConfirmbtn.setOnClickListener(new View.OnClickListener() {	//설정 완료를 위한 확인(체크) 버튼
			
			@Override
			public void onClick(View v) {
				saveDischargeSetup();
				finish();
			}
		});
		
		dischargeCancelbtn = (Button)findViewById(R.id.dischargeCancelbutton);
		dischargeCancelbtn.setOnClickListener(new View.OnClickListener() {	//설정을 취소하고 옵션화면 회귀를 위한 뒤로가기 버튼
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
public void saveDischargeSetup()
{
	try
	{
		String cutoffValue;
		
		// Mirrors the load: a ticked box is saved as OFF, an unticked one as ON.
		if(discharge_check.isChecked())
		{
			cutoffValue = "OFF";
			SetupFile cutOff = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			cutOff.setINI(batterySection, cutoffKey, cutoffValue);
		}
		else
		{
			cutoffValue = "ON";
			SetupFile cutOff = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			cutOff.setINI(batterySection, cutoffKey, cutoffValue);
		}
		
		if(!cutoffValue.equals(cutoffStr.trim()))
		{
			OptionActivity.is_change = true;
		}
		
		int position = voltg_sp.getSelectedItemPosition();
		// The first four characters of the selected label become the stored threshold, e.g. "11.9
		// V" gives "11.9".
		String thresholdValue = voltg_sp.getItemAtPosition(position).toString().substring(0,4);
		
		Log.i("ji", "thresholdValue : "+thresholdValue);
		
		SetupFile threshold = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
		
			// The threshold is stored for both systems. V12 "0" treats the selection as 24 V;
			// anything else treats it as 12 V. THRESHOLD always receives the 12 V figure.
			if(v12Str.trim().equals("0"))
			{
				if(modelCheck.trim().equals("MD4000E"))
				{
					/**
					 * 24V 시스템, MD4000E:
					 * 입력받은 24V 값에서 12를 뺀 값을 12V 값으로 저장한다.
					 */
					String threshold_revision = new BigDecimal(thresholdValue).subtract(new BigDecimal(12)).toString();
					// BigDecimal keeps the subtraction exact, e.g. "23.4" − 12 = "11.4". That
					// result goes to THRESHOLD and 12V, while 24V keeps the selection itself.
					threshold.setINI(batterySection, thresholdKey, threshold_revision);
					threshold.setINI(batterySection, _12vKey, threshold_revision);
					threshold.setINI(batterySection, _24vKey, thresholdValue);
				}
				else
				{
					/**
					 * 24V 시스템, 그 외 모델:
					 * 입력받은 24V 값을 2로 나눈 값을 12V 값으로 저장한다.
					 */
					String threshold_revision = String.valueOf(Float.parseFloat(thresholdValue) / 2);
					// Float halving, e.g. "23.4" gives "11.7" for THRESHOLD and 12V.
					threshold.setINI(batterySection, thresholdKey, threshold_revision);
					threshold.setINI(batterySection, _12vKey, threshold_revision);
					threshold.setINI(batterySection, _24vKey, thresholdValue);
				}
			}
			else
			{
				if(modelCheck.trim().equals("MD4000E"))
				{
					/**
					 * 12V 시스템, MD4000E:
					 * 입력받은 12V 값에 12를 더한 값을 24V 값으로 저장한다.
					 */
					String threshold_revision = String.valueOf(Float.parseFloat(thresholdValue) + 12);
					// The selection goes to THRESHOLD and 12V unchanged; 24V gets the float sum,
					// e.g. "11.5" + 12 gives "23.5".
					threshold.setINI(batterySection, thresholdKey, thresholdValue);
					threshold.setINI(batterySection, _12vKey, thresholdValue);
					threshold.setINI(batterySection, _24vKey, threshold_revision);
				}
				else
				{
					/**
					 * 12V 시스템, 그 외 모델:
					 * 입력받은 12V 값에 2를 곱한 값을 24V 값으로 저장한다.
					 */
					String threshold_revision = String.valueOf(Float.parseFloat(thresholdValue) * 2);
					// Float doubling, e.g. "11.7" gives "23.4" for the 24V key.
					threshold.setINI(batterySection, thresholdKey, thresholdValue);
					threshold.setINI(batterySection, _12vKey, thresholdValue);
					threshold.setINI(batterySection, _24vKey, threshold_revision);
				}
				
			}
		
		
		
		// Compared with the figure shown at load, which came from the 12V or 24V key, so
		// reselecting the preset item does not flag a change.
		if(!thresholdValue.equals(thresholdStr.trim()))
		{
			OptionActivity.is_change = true;
		}
		
		int int_timeSpPosition = time_sp.getSelectedItemPosition();
		String timeoutValue = time_sp.getItemAtPosition(int_timeSpPosition).toString();
		
		Log.i("ji", "timeoutValue : "+timeoutValue);
		
		// TIMEOUT is written, and compared with the loaded value, only when Utils.isParseInteger
		// accepts the string Utils.getDigit derives from the label; otherwise TIMEOUT and
		// is_change are left as they are.
		String strDigit = Utils.getDigit(timeoutValue);
		SetupFile timeOut = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
		if(Utils.isParseInteger(strDigit))
		{
			timeOut.setINI(batterySection, timeoutKey, strDigit);
			if(!strDigit.equals(timeoutStr.trim()))
			{
				OptionActivity.is_change = true;
			}
		}
		
		// The toast appears only outside the Wi-Fi setup flow and only when is_change has been
		// set.
		if(!OptionActivity.is_wifi_setup)
		{
	    	if(OptionActivity.is_change)
	    	{
	    		Toast.makeText(this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
	    		
	    	}
		}
		
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	
}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		
		// A ticked box (cut-off OFF) disables both spinners; saveDischargeSetup still writes their
		// current selections either way.
		if(buttonView.getId() == R.id.dischargecheck)
		{
			if(discharge_check.isChecked())
			{
				voltg_sp.setEnabled(false);
				time_sp.setEnabled(false);
			}
			else
			{
				voltg_sp.setEnabled(true);
				time_sp.setEnabled(true);
			}
		}
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause so each registration is matched exactly once; the
		// file scheme lets the filter match media intents, which carry file URIs.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		registerReceiver(blockBroad, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(blockBroad);

	}
}
