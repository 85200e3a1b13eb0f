/*
 * Shows how much of the storage at OptionActivity.mSDpath is used, and how three fixed splits, A,
 * B and C, divide its total into drive, parking and crash shares. onCreate takes total and free
 * bytes from StatFs, prints used / total with formatSize, and scales both progress bars through
 * longTostring. Choosing a mode in the spinner calls onItemSelected, which computes the split in
 * bytes and shows it as primary and secondary progress plus a line of text. The bars and the
 * spinner are set up only when the setup file OptionActivity.f exists.
 */
package com.obdedex.iurive.sg.sdsetup;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdedex.iurive.sg.R;

import java.io.File;

public class MemoryInfo extends Activity implements AdapterView.OnItemSelectedListener{
	
    private TextView memAll;
    /**
     * Byte counts computed once in onCreate; onItemSelected reuses memAllsize for every selection.
     */
    private long memAllsize;
    private long memAvailsize;
    private long memUsedsize;
    
    private Spinner modeTypespin;
    private String modeType[] = {"A","B","C"};
    private ProgressBar modeProgressBar;
    private TextView modeTypeText;
    private ProgressBar memProgressBar;
    
    private final long kilobyte = 1024;
    
    private Button memoryConfirmbtn;
    
	@Override
    protected void onCreate(Bundle savedInstance) {
    	super.onCreate(savedInstance);
        requestWindowFeature(Window.FEATURE_NO_TITLE);	//타이틀 바 숨김
		setContentView(R.layout.memoryinfo);
		
		memAllsize = getExternalMemorySize();
		memAvailsize = getAvailableMemorySize();
		// Available space counts only the blocks StatFs reports as available to apps, so "used"
		// here includes any reserved blocks.
		memUsedsize = memAllsize - memAvailsize;
		
		memAll = (TextView)findViewById(R.id.memory_size_txt);
		memProgressBar = (ProgressBar)findViewById(R.id.memoryBar);
		modeProgressBar = (ProgressBar)findViewById(R.id.memory_mode_Bar);
		modeTypespin = (Spinner)findViewById(R.id.memory_mode_spin);
		modeTypeText = (TextView)findViewById(R.id.memory_mode_txt);
		memoryConfirmbtn = (Button)findViewById(R.id.memoryConfirmbutton);
		
		if(OptionActivity.f.exists())
		{
			try
			{
				String temp = formatSize(memUsedsize) +" / "+formatSize(memAllsize);
				memAll.setText(temp);
				Log.i("Memory Size", temp);
			
			
				ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, modeType);
				modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
				modeTypespin.setAdapter(modeAdapter);
				modeTypespin.setOnItemSelectedListener(this);
				modeTypeText.setTextColor(Color.BLACK);
				// Values go through longTostring so they fit an int progress range; the used space
				// takes its share of that maximum, in the same unit.
				memProgressBar.setMax(Integer.parseInt(longTostring(memAllsize)));
				// Example: a 32 GiB total gives a max of 32768; with 8 GiB used, 8589934592 ×
				// 32768 / 34359738368 = 8192. The product is taken in long before the division.
				memProgressBar.setProgress((int) (memUsedsize * memProgressBar.getMax() / memAllsize));
				modeProgressBar.setMax(Integer.parseInt(longTostring(memAllsize)));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
	
		
		
		// Only closes the screen; nothing on this screen is written to the setup file.
		memoryConfirmbtn.setOnClickListener(new View.OnClickListener() {	//옵션화면으로 돌아가기 위한 확인 버튼
			
			@Override
			public void onClick(View v) {

				finish();
			}
		});
	}
	
	/**
	 * Block size and count are widened to long before multiplying, so totals beyond the int range
	 * do not wrap.
	 */
	public static long getExternalMemorySize()
    {
        File fpath = new File(OptionActivity.mSDpath);
        StatFs sfs = new StatFs(fpath.getPath());
        
        Log.i("File Path",""+fpath);
        Log.i("File getPath()",""+fpath.getPath());
        return (((long)sfs.getBlockSize() * (long)sfs.getBlockCount()));
    }
     
    public long getAvailableMemorySize()
    {
        File fpath = new File(OptionActivity.mSDpath);
        StatFs sfs = new StatFs(fpath.getPath());
        return ((long)sfs.getBlockSize() * (long)sfs.getAvailableBlocks());
    }
    
    /**
     * Divides by 1024 up to three times, stopping once the value is below 1024 or GB is reached,
     * then inserts '.' every three digits from the right as a grouping mark. Examples: 34359738368
     * gives "32 GB"; 1000 bytes stays below 1024 and prints "1.000" with no suffix; 2048 GB prints
     * "2.048 GB". Integer division drops fractions, so 1.5 MB prints "1 MB".
     */
    private String formatSize(long size) {
        String suffix = null;
        if (size >= kilobyte) {
            suffix = " KB";
            size /= kilobyte;
            if (size >= kilobyte) {
                suffix = " MB";
                size /= kilobyte;
                if (size >= kilobyte) {
                    suffix = " GB";
                    size /= kilobyte;
                }
            }
        }
        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
 
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, '.');
            commaOffset -= 3;
        }
        Log.i("ResultBuffer Length",""+resultBuffer.toString().length());
        Log.i("ResultBuffer",""+resultBuffer);
        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }
    
    /**
     * Divides by 1024 at most twice, so the result is in bytes, KB or MB depending on size.
     * Examples: 34359738368 gives "32768", 500000 gives "488" (KB), and 800 stays "800". Callers
     * parse the text back with Integer.parseInt.
     */
    private String longTostring(long size)	//long 사이즈를 정수형으로 바꿔주는 함수
    {	
    	
		if (size >= kilobyte) 
		{
	        size /= kilobyte;
	        if (size >= kilobyte) 
	        {
	            size /= kilobyte;
	        }
	    }
		
    	StringBuilder resultsize = new StringBuilder(Long.toString(size));
    	return resultsize.toString();
    }

	@Override
	public void onItemSelected(AdapterView<?> adapter, View v, int pos,
			long id) {
		
		// Shares are fractions of the total, not of the free space. A is drive 50 %, parking 25 %,
		// crash 25 %; B is 25/50/25; C is drive 75 % and crash 25 % with no parking share.
		long driveA = (long)(memAllsize * 0.5);
		long parkingA = (long)(memAllsize * 0.25);
		long crashA = (long)(memAllsize * 0.25);
		
		long driveB = (long)(memAllsize * 0.25);
		long parkingB = (long)(memAllsize * 0.5);
		long crashB = (long)(memAllsize * 0.25);
		
		long driveC = (long)(memAllsize * 0.75);
		long crashC = (long)(memAllsize * 0.25);
		
		Log.i("Memory Drive A",""+driveA);
		Log.i("Memory Parking A",""+parkingA);
		Log.i("Memory Crash A",""+crashA);
		Log.i("Memory Drive B",""+driveB);
		Log.i("Memory Parking B",""+parkingB);
		Log.i("Memory Crash B",""+crashB);
		Log.i("Memory Drive C",""+driveC);
		Log.i("Memory Crash C",""+crashC);
		
		
		// Primary progress is the drive share, and secondary progress is drive plus the next
		// share, each passed through longTostring. On a 32 GiB card, mode A gives 16384 and 24576
		// against a max of 32768.
		if(pos == 0)
		{
			modeProgressBar.setProgress(Integer.parseInt(longTostring(driveA)));
			modeProgressBar.setSecondaryProgress(Integer.parseInt(longTostring(driveA)) + Integer.parseInt(longTostring(parkingA)));
			modeTypeText.setText(""+getResources().getString(R.string.MODE_DRIVE)+": "+formatSize(driveA)+" / "+getResources().getString(R.string.MODE_PARKING)+": "+formatSize(parkingA)+" / "+getResources().getString(R.string.MODE_CRASH)+": "+formatSize(crashA)); 
		}
		else if(pos == 1)
		{
			modeProgressBar.setProgress(Integer.parseInt(longTostring(driveB)));
			modeProgressBar.setSecondaryProgress(Integer.parseInt(longTostring(driveB)) + Integer.parseInt(longTostring(parkingB)));
			modeTypeText.setText(""+getResources().getString(R.string.MODE_DRIVE)+": "+formatSize(driveB)+" / "+getResources().getString(R.string.MODE_PARKING)+": "+formatSize(parkingB)+" / "+getResources().getString(R.string.MODE_CRASH)+": "+formatSize(crashB)); 
		}
		else if(pos == 2)
		{
			// Mode C stacks the crash share on top of drive, so the secondary progress reaches the
			// whole total.
			modeProgressBar.setProgress(Integer.parseInt(longTostring(driveC)));
			modeProgressBar.setSecondaryProgress(Integer.parseInt(longTostring(driveC)) + Integer.parseInt(longTostring(crashC)));
			modeTypeText.setText(""+getResources().getString(R.string.MODE_DRIVE)+": "+formatSize(driveC)+" / "+getResources().getString(R.string.MODE_CRASH)+": "+formatSize(crashC)); 
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg) {
		
	}
}
