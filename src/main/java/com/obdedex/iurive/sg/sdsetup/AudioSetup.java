/*
 * Shows the audio-recording and buzzer switches stored in the SD card setup file, lets the user
 * change them, and writes them back. onCreate reads AUDIO from section CH1 and BUZZER from section
 * SYSTEM, then checks the matching radio buttons. The confirm button calls saveAudioSetup and
 * closes the screen; cancel closes it without writing anything. saveAudioSetup compares the chosen
 * values with the strings read in onCreate and sets the shared OptionActivity.is_change flag when
 * one differs. A UsbBroadcast receiver for media eject and mount events is registered while the
 * screen is in the foreground.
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

public class AudioSetup extends Activity {
	
	//SD카드 설정 파일 접근 하기 위한 함수
    private SetupFile setupVoice = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
    
    //voice 설정을 위한 변수 선언
    private String audioSection = "CH1";
    private String buzzerSection = "SYSTEM";
    private String audioKey = "AUDIO";
    private String buzzerKey = "BUZZER";
    
    private RadioGroup audioRecbtn;
	private RadioGroup buzzerbtn;
	
	/**
	 * Raw values read in onCreate; saveAudioSetup compares its new values against their trimmed
	 * form to decide whether anything changed.
	 */
	private String audioRecStr;
	private String buzzerStr;
	
	private Button voiceConfirmbtn;
    private Button voiceCancelbtn;
    
    private UsbBroadcast audioBroad = new UsbBroadcast();
    
    
	@Override
    public void onCreate(Bundle savedInstance) {
    	super.onCreate(savedInstance);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);	//타이틀 바 숨김
		setContentView(R.layout.audiosetup);
		
		// Views are looked up and preset only when the setup file exists. A stored value other
		// than ON or OFF (after trimming) leaves the group in its layout default.
		if(OptionActivity.f.exists())
		{
			try
			{
				audioRecbtn = (RadioGroup)findViewById(R.id.voice_rec);	//자동 녹화 라디오 버튼
				audioRecStr = setupVoice.getINI(audioSection, audioKey);
				
				if(audioRecStr.trim().equals("ON"))
				{
					audioRecbtn.check(R.id.rec_use);				
				}
				else if(audioRecStr.trim().equals("OFF"))
				{
					audioRecbtn.check(R.id.rec_not_use);
				}
				
				buzzerbtn = (RadioGroup)findViewById(R.id.buzzer_btn);	//부저 라디오 버튼
				buzzerStr = setupVoice.getINI(buzzerSection, buzzerKey);
				
				if(buzzerStr.trim().equals("ON"))
				{
					buzzerbtn.check(R.id.buzzer_use);				
				}
				else if(buzzerStr.trim().equals("OFF"))
				{
					buzzerbtn.check(R.id.buzzer_not_use);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		voiceConfirmbtn = (Button)findViewById(R.id.voiceConfirmbutton);
		voiceConfirmbtn.setOnClickListener(new View.OnClickListener() {	//설정 완료를 위한 확인(체크) 버튼
			
			@Override
			public void onClick(View v) {
				saveAudioSetup();
				finish();
			}
		});
		
		voiceCancelbtn = (Button)findViewById(R.id.voiceCancelbutton);
		voiceCancelbtn.setOnClickListener(new View.OnClickListener() {	//설정을 취소하고 옵션화면 회귀를 위한 뒤로가기 버튼
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
    
    public void saveAudioSetup()	//설정 값을 파일로 저장
    {
    	try
    	{
    		String audioValue = null;
    		String buzzerValue = null;
    		
    		// Any state other than rec_use, including no selection at all, is saved as OFF.
    		if(audioRecbtn.getCheckedRadioButtonId() == R.id.rec_use)
    		{
    			audioValue = "ON";
    			SetupFile audio = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
    			audio.setINI(audioSection, audioKey, audioValue);
    		}
    		else
    		{
    			audioValue = "OFF";
    			SetupFile audio = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
    			audio.setINI(audioSection, audioKey, audioValue);
    		}
    		
    		if(buzzerbtn.getCheckedRadioButtonId() == R.id.buzzer_use)
    		{
    			buzzerValue = "ON";
    			SetupFile buzzer = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
    			buzzer.setINI(buzzerSection, buzzerKey, buzzerValue);
    		}
    		else
    		{
    			buzzerValue = "OFF";
    			SetupFile buzzer = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
    			buzzer.setINI(buzzerSection, buzzerKey, buzzerValue);
    		}
    		
    		// Trimming makes a stored " ON " equal a new "ON", so reselecting the loaded value
    		// does not flag a change.
    		if(audioValue != null && !audioRecStr.trim().equals(audioValue))
    		{
    			OptionActivity.is_change = true;
    		}
    		
    		if(buzzerValue != null && !buzzerStr.trim().equals(buzzerValue))
    		{
    			OptionActivity.is_change = true;
    		}
    		
    		// The toast appears only outside the Wi-Fi setup flow and only when is_change is set.
    		// Nothing in this class clears is_change, so a flag raised earlier also triggers the
    		// toast.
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
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so each registration has exactly one matching
		// unregister. The file data scheme is needed because media intents carry a file URI, and a
		// filter without a scheme would not match them.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		registerReceiver(audioBroad, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(audioBroad);

	}
}
