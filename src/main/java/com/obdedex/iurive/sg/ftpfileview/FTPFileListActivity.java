/*
 * Lists the files on a remote FTP server, lets the user filter and sort that list, and downloads a
 * chosen file into the local save folder before opening it as a video. On creation the activity
 * builds its views, creates the UriveFTP worker with five handlers and asks it for the full file
 * list. The list arrives in h_all_file, is kept in all_file and copied into the adapter. Toggle
 * buttons and the options menu rebuild the shown rows from all_file through multiToggleButton and
 * sortFile. A confirmed row tap starts DownloadThread on its own FTPClient, which reports to
 * h_downloading and h_downloadComplete, while h_error and the is_down_cancel flag close the screen
 * on failure or cancel.
 */
package com.obdedex.iurive.sg.ftpfileview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obdedex.iurive.sg.DBHandler;
import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.accountsetting.SetupXMLManager;
import com.obdedex.iurive.sg.filectrl.SDCardReader;
import com.obdedex.iurive.sg.util.Define;
import com.obdedex.iurive.sg.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPFileListActivity extends Activity implements View.OnClickListener{
	/**
	 * Shown as the path subtitle when the screen is created, so it must hold its value before
	 * onCreate runs.
	 */
	public static String title_device;
	private final int ASC = 1;
	private final int DESC = 0;
	/**
	 * Toggled between ASC (1) and DESC (0) by the sort menu item, and read by both sort routines
	 * to pick the comparison direction.
	 */
	private int sort_type = ASC;
	private ListView list_file;
	
	private PlayAdapter list_adapter;
	/**
	 * Backing list of list_adapter; it holds only the rows that pass the current filter, while
	 * all_file keeps every remote name.
	 */
	private ArrayList<FileInfo> list_item;
	
	private ToggleButton btn_all, btn_driving, btn_parking, btn_normal, btn_motion, btn_shock;
	
	private Button btn_title_back;
	
	static final int DLG_CONNECTING = 0;
	static final int DLG_ERROR = 1;
	static final int DLG_DOWNLOADING = 2;
	
	/**
	 * Date-type codes passed to FileInfo; the remote rows are all built with HH.
	 */
	static final int YY = 2;
	static final int MM = 3;
	static final int DD = 4;
	static final int HH = 5;
	
	private String error_msg;
	private Button btn_title_menu;
	private TextView tv_title_name;
	private SetupXMLManager setupXMLManager;
	private TextView tv_title_path;
	private DBHandler dbHandler;
	
	/**
	 * Unfiltered remote names from the last list reply; it stays null until h_all_file runs, and
	 * sortFile returns early while it is null.
	 */
	private ArrayList<String> all_file;
	
	/**
	 * Written on the UI thread by the cancel button and read inside the download thread's write
	 * callback, so a cancel takes effect at the next buffer write.
	 */
	private boolean is_down_cancel = false;
	/**
	 * Last single-entry filter seen by sortFile; it persists between calls and is still checked
	 * when a later call passes several entries.
	 */
	private String state_event;
	
	private ProgressDialog dlg_connecting;
	private ProgressDialog dlg_downloading;
	private AlertDialog dlg_alert;

	private FTPClient ftpClient;
	
	private TextView tv_title;

	private String TAG = "FTPFileListActivity";
	
	public UriveFTP ftp;
	private Context context;

	/**
	 * The category button pressed last, used by the sort menu; it stays null until the driving or
	 * parking button is pressed.
	 */
	private ToggleButton toggle_temp;
	
	/**
	 * Alternative category handler: checking driving or parking clears the other categories and
	 * enables the sub-type buttons, while unchecking disables them and passes the "nothing" marker
	 * so sortFile empties the list.
	 */
	CompoundButton.OnCheckedChangeListener ftpToggleClick = new CompoundButton.OnCheckedChangeListener() {		
		@Override
		public void onCheckedChanged(CompoundButton buttonview, boolean isChecked) {
			ArrayList<String> templist = new ArrayList<String>();
			switch (buttonview.getId( )) {	
			case R.id.btn_driving:
				if(isChecked){
					buttonview.setChecked(true);
					toggle_temp = (ToggleButton)buttonview;
					btn_all.setChecked(false);
					btn_parking.setChecked(false);
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);
					btn_normal.setEnabled(true);
					btn_shock.setEnabled(true);
					btn_motion.setEnabled(true);
					sortFile(multiToggleButton(),false);
				}
				else{
					buttonview.setChecked(false);
					toggle_temp = (ToggleButton)buttonview;
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);
					btn_normal.setEnabled(false);
					btn_shock.setEnabled(false);
					btn_motion.setEnabled(false);
					templist.add("nothing");
					sortFile(templist,false);
				}
				BtnColorCheck();
				break;
			case R.id.btn_parking:
				if(isChecked){
					buttonview.setChecked(true);
					toggle_temp = (ToggleButton)buttonview;
					btn_all.setChecked(false);
					btn_driving.setChecked(false);
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);
					btn_normal.setEnabled(true);
					btn_shock.setEnabled(true);
					btn_motion.setEnabled(true);
					sortFile(multiToggleButton(),false);
				}
				else{
					buttonview.setChecked(false);
					toggle_temp = (ToggleButton)buttonview;
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);
					btn_normal.setEnabled(false);
					btn_shock.setEnabled(false);
					btn_motion.setEnabled(false);
					templist.add("nothing");
					sortFile(templist,false);
				}
				BtnColorCheck();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Portrait is forced and the title bar removed before setContentView, since window
		// features must be requested before content is set.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	// 액티비티를 정상 출력 방향으로 만든다.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ftpfilelistactivity);
		
		ftpClient = new FTPClient();
		
		btn_title_back = (Button) findViewById(R.id.btn_title_back);
		btn_title_menu = (Button) findViewById(R.id.btn_title_menu);
		
		
		tv_title_name = (TextView) findViewById(R.id.title_name);
		tv_title_name.setText(R.string.REMOTE_FILE_SEARCH);
		btn_title_back.setOnClickListener(this);
		btn_title_menu.setOnClickListener(this);
		
		tv_title_path = (TextView) findViewById(R.id.title_path);
		
		
		
		context			= this;
		setupXMLManager	= new SetupXMLManager(this);
		
		
		// The save folder is created up front so the download thread can open its output file
		// there without a missing parent directory.
		makeDirectory(setupXMLManager.loadSavePath());
		
		
		
		// The handlers passed here are the only path by which the worker reports connection,
		// errors, progress and the file list back to the UI thread.
		ftp				= new UriveFTP(this, h_connect_success, h_error, h_downloading,h_all_file, h_down_ini);
		
		dbHandler		= DBHandler.open(this);
		
		btn_all = (ToggleButton)findViewById(R.id.btn_all);
		btn_all.setOnClickListener(this);
		
		btn_driving = (ToggleButton)findViewById(R.id.btn_driving);
		btn_driving.setOnClickListener(this);
		
		btn_parking = (ToggleButton)findViewById(R.id.btn_parking);
		btn_parking.setOnClickListener(this);
		
		btn_normal = (ToggleButton)findViewById(R.id.btn_normal);
		btn_normal.setOnClickListener(this);
		
		btn_shock = (ToggleButton)findViewById(R.id.btn_shock);
		btn_shock.setOnClickListener(this);
		
		btn_motion = (ToggleButton)findViewById(R.id.btn_motion);
		btn_motion.setOnClickListener(this);
		
		// Initial state is "all files" with the sub-type filters disabled; BtnColorCheck then
		// greys the disabled ones.
		btn_all.setChecked(true);
		btn_normal.setEnabled(false);
		btn_shock.setEnabled(false);
		btn_motion.setEnabled(false);
		BtnColorCheck();
		
		tv_title_path.setText(title_device);
		
		list_file = (ListView) findViewById(R.id.list_play);
		
		list_item = new ArrayList<FileInfo>();
		// The adapter wraps list_item directly, so clearing or adding to either changes the other.
		list_adapter = new PlayAdapter(this, list_item);
		
		list_file.setAdapter(list_adapter);
		list_file.setItemsCanFocus(false);
		list_file.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list_file.setOnItemClickListener(onItemClick);

		// Both progress dialogs are created here once and reused by onCreateDialog, which is why
		// the handlers can call isShowing on them safely.
		dlg_connecting = new ProgressDialog(this);
		dlg_downloading = new ProgressDialog(this);
		
		// Runs after the adapter exists, so a list reply arriving in h_all_file has somewhere to
		// add rows.
		StartFTP();
		
		super.onCreate(savedInstanceState);
	}
	
	/* (connect start)
	 * start the ftp thread and request the remote file list
	 */
	public void StartFTP() {
		// ******* Start FTP Server Thread ******* //
		ftp.startFTP();
		
		// internet connect -> get list -> disconnect
		ftp.setCommand(UriveFTP.CMD_ALL_FILE);
		// The spinner stays up until h_all_file or h_error dismisses it.
		showDialog(DLG_CONNECTING);
		
	}
	
	/* (connect success)
	 *
	 */
	Handler h_connect_success = new Handler() {
		public void handleMessage(Message msg) {
			// 연결 성공.
			
		}
	};

	/* (error message dialog)
	 *
	 */
	Handler h_error = new Handler() {		
		public void handleMessage(Message msg) {
			// A cancelled download reports through this handler too; in that case the error text
			// is ignored and the screen just closes.
			if(is_down_cancel == true){
				is_down_cancel = false;
				// downloading 중 cancel..
				finish();
			}
			else{
				Bundle b = msg.getData();
				error_msg = b.getString("ERR");
				
				list_item.clear();
				list_adapter.notifyDataSetChanged();
				
				// A connection failure can only occur while the connecting spinner is up, so only
				// that dialog is dismissed; other errors may arrive during either phase, so each
				// dialog is checked before dismissal.
				if(error_msg.indexOf("failed to connect") > -1){
					dismissDialog(DLG_CONNECTING);
					showDialog(DLG_ERROR);
				}
				else {
					if(dlg_connecting.isShowing()){
						dismissDialog(DLG_CONNECTING);
					}
					if(dlg_downloading.isShowing()){
						dismissDialog(DLG_DOWNLOADING);
					}
					showDialog(DLG_ERROR);
				}
			}
		}
	};
	
	/* (downloding dialog progress)
	 * 
	 */
	Handler h_downloading = new Handler() {
		public void handleMessage(Message msg) {
			// arg1 is the percentage computed in DownloadThread's write callback.
			int per = msg.arg1;
			
			Log.d(TAG, "downloading percentage : " + per);
			// Capped at 99 so the bar never shows full until h_downloadComplete closes it.
			if(per > 99){
				per = 99;
			}
			
			dlg_downloading.setProgress(per);
		}
	};
	
	/* (get stream file)
	 * 
	 */
	Handler h_all_file = new Handler() {

		public void handleMessage(Message msg) {
			Log.i("ftp", "h_all_file");
			
			// The list is fetched once per screen; the worker is stopped as soon as the reply
			// arrives.
			ftp.stop();
			
			Bundle b = msg.getData();
			all_file = b.getStringArrayList("allFile");
	
			// Each remote name becomes a row with a blank thumbnail and size "0", so PlayAdapter
			// hides the size text for these rows.
			for(int i=0;i<all_file.size();i++){
				list_adapter.add(new FileInfo(context,R.drawable.list_thumbnail_blank,all_file.get(i), "0",HH));		
			}
			
			list_adapter.notifyDataSetChanged();
			dismissDialog(DLG_CONNECTING);
		}
	};
	

	
	Handler h_down_ini = new Handler() {
		
		public void handleMessage(Message msg) {

		}
	};
	
	/* (list item click event)
	 * 
	 */
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
			final int selectedItem = pos;
			
			//다운로드 질문 alert
			new AlertDialog.Builder(FTPFileListActivity.this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(context.getResources().getString(R.string.DOWN_QUESTION))
			.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					// Guards the position before indexing list_item and starting a transfer.
					if(selectedItem >= 0 && all_file.size() > selectedItem){
						FileInfo info = list_item.get(selectedItem);
						// parseFTPPath gives the remote directory for this name; null means the
						// name is not in a recognised format, and nothing is downloaded.
						String path = SDCardReader.parseFTPPath(info.getFileName());
						
				    	Log.i("ftp", "path: " + path + ",  select : " + info.getFileName());
				    	
				    	if(path == null){
				    		Utils.ShowSimpleDialog(FTPFileListActivity.this, getResources().getString(R.string.DIFFERENT_FILE_FORMAT));
				    		return;
				    	}
				    	
				    	// do DownLoad file
				    	DownloadThread thread = new DownloadThread(info.getFileName());
						// The thread is started before the dialog is shown; onPrepareDialog and
						// the thread both reset is_down_cancel to false before the transfer
						// starts.
						thread.start();
						
						dlg_downloading.setProgress(0);
						showDialog(DLG_DOWNLOADING);
					}
					
				}
			})
			.setNegativeButton(context.getResources().getString(R.string.CANCEL), null)
			.show();
		}
	};
	
	/**
	 * Downloads one remote file on a background thread using the activity's own FTPClient rather
	 * than the UriveFTP worker: it connects, logs in, finds the file size from a directory
	 * listing, streams the file into the save folder, and posts the result to h_downloadComplete
	 * unless cancelled.
	 */
	private class DownloadThread extends Thread{
		private String fileName;
		
		public DownloadThread(String _fileName) {
			this.fileName = _fileName;
		}
		
		public void run() {
			// Cleared by a bad reply code or a failed login, which skips the transfer but still
			// reaches the logout and disconnect at the end.
			boolean isRun = true;
			String rootPath = setupXMLManager.loadSavePath();
			
			try{
				// 1. connection
				if(ftpClient.isConnected()){
					// A client left connected by an earlier download is closed first, because
					// connect on an open client would reuse a stale session.
					ftpClient.logout();
					ftpClient.disconnect();
				}
				ftpClient.setControlEncoding( "EUC-KR" );
				ftpClient.setConnectTimeout(Define.CONNECT_TIMEOUT);
				ftpClient.setDataTimeout(Define.DOWN_TIMEOUT);
				ftpClient.connect(Define.DOWN_IP, Define.DOWN_PORT);
				int reply = ftpClient.getReplyCode();
				
				Log.d(TAG, "get ReplyString :" +ftpClient.getReplyString());
				// FTPReply stores a set of constants for FTP reply codes. 
                // To interpret the meaning of the codes, 
                // read the FTP specification: RFC-959
				if(!FTPReply.isPositiveCompletion(reply)) {
					ftpClient.disconnect();
					isRun = false;
					Log.d(TAG, "failed to connect to : " + Define.DOWN_IP);
					
				} else {
					ftpClient.setSoTimeout(Define.SOCK_TIMEOUT);
					// pass user name and password to ftpClient
					// and login
					if(!ftpClient.login("", "")) {
						ftpClient.logout();
						ftpClient.disconnect();
						isRun = false;
						Log.d(TAG, "login failed");
					
					} else {
						Log.d(TAG, "login success");
						//set the file type to be read as a binary file
						ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
						//use Local Active mode
						ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
						// Active mode makes the server open the data connection back to this
						// device.
						ftpClient.enterLocalActiveMode();
					}
				}
				
				if(isRun){
					final File file = new File(rootPath+"/"+fileName);
					// Example: a root of /sdcard/box and a name "../other/a.avi" resolve to
					// /sdcard/other/a.avi, which does not start with /sdcard/box/, so the download
					// is refused before any file is written.
					if(!isInsideFolder(new File(rootPath + "/"), file)){
						throw new IOException("invalid file name : " + fileName);
					}
					
					// 2. get file size
					final String filePath = SDCardReader.parseFTPPath(fileName);
					
					FTPFile ftp_files[] =
						ftpClient.listFiles(filePath);
					long file_size = 0;
					// The size is taken from the listing entry whose name equals fileName exactly;
					// if none matches, size stays 0.
					for(int i=0; i<ftp_files.length; i++){
						if(ftp_files[i].getName().equals(fileName)){
							file_size = ftp_files[i].getSize();
							break;
						}
					}
					final long size = file_size;
					
					// 3. transfer file
					final FileOutputStream outputStream = new FileOutputStream(file);
					
					ftpClient.setBufferSize(Define.DOWN_BUF_SIZE);
					
					is_down_cancel = false;
					
					// Counting the bytes as they are written gives the progress without a separate
					// read loop; beforeWrite runs before each buffer reaches the file.
					final CountingOutputStream cos = new CountingOutputStream(outputStream) {
						@Override
						protected void beforeWrite(int n) {
							super.beforeWrite(n);
							// 3-1. file download and send message update progress bar
							long progress = getCount() * 100L / size;
							Message msg = h_downloading.obtainMessage();
							msg.arg1 = (int) progress;
							h_downloading.sendMessage(msg);
							
							// On cancel the partial file is deleted and the stream and connection
							// are closed from inside the callback, which makes retrieveFile fail
							// and return.
							if(is_down_cancel == true){
								// 1. delete unfinished file
								final File file = new File(rootPath + "/" + fileName);
								if(file.exists()){
									file.delete();
								}
								
								// 2. reset progress bar
								dlg_downloading.setProgress(0);
								
								// 3. send disconnect
								try {
									outputStream.close();
									ftpClient.logout();
									ftpClient.disconnect();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					};
					Log.d(TAG, "DownloadStart!!!!!!!!!");	
					
					boolean result = 
						ftpClient.retrieveFile(filePath+fileName, cos);
					Log.d(TAG, "DownloadEnd! result : "+ result);	
					if(result){
						Log.d(TAG, "file is downloaded");
					}
					else{
						Log.d(TAG, "file download is failed");
					}				
					
					// Completion is posted only when the user did not cancel; a cancelled run
					// already closed the stream in the write callback.
					if(!is_down_cancel){
						Log.d(TAG, "File Donwload complted");
						outputStream.close();

						// 3-2. file transfer complete
						// send message download complete -> play player
						Bundle data = new Bundle();
						data.putString("FILE_NAME", fileName);
						Message msg = h_downloadComplete.obtainMessage();
						msg.setData(data);
						h_downloadComplete.sendMessage(msg);
					}
				}
			}
			catch(IOException e){
				
			}
			// Runs on every path out of the try block, including a refused connection or a failed
			// login.
			try{
				// 4. logout/disconnect
				ftpClient.logout();
				ftpClient.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}	
			
		} /// run end

	};
	
	/* (download complete -> play file)
	 * 
	 */
	Handler h_downloadComplete = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			String play_file = b.getString("FILE_NAME");
			
			// The progress is reset before dismissal so the reused dialog starts at 0 the next
			// time it is shown.
			dlg_downloading.setProgress(0);
			if(dlg_downloading.isShowing()){
				dlg_downloading.dismiss();
			}
			
			
			// play the downloaded file
			String rootPath = setupXMLManager.loadSavePath();
			Log.d(TAG, "file name : "+ rootPath + "/" + play_file);	
			
			File file = new File(rootPath + "/" + play_file);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the saved file through ACTION_VIEW with a video/avi MIME type, so an installed
			// player that handles that type is picked.
			intent.setDataAndType(Uri.fromFile(file), "video/avi");
			startActivity(intent);
		}
	};

	
	/**
	 * Title buttons are handled first; every other click is a filter button and ends in sortFile
	 * with the list built by multiToggleButton.
	 */
	public void onClick(View v) {
		if(v.getId() == btn_title_back.getId()){
			finish();
		}
		else if(v.getId() == btn_title_menu.getId()){
			openOptionsMenu();
		}
		else{
			ArrayList<String> list = new ArrayList<String>();
			switch(v.getId()){
			case R.id.btn_all:	
				// Clicking a toggle flips it, so it is forced back to checked to make these
				// buttons behave as a radio group that cannot be unchecked by a second tap.
				btn_all.setChecked(true);
				if(btn_all.isChecked()){
					btn_driving.setChecked(false);
					btn_driving.setEnabled(true);
					btn_parking.setChecked(false);
					btn_parking.setEnabled(true);
					btn_normal.setEnabled(false);
					btn_normal.setChecked(false);
					
					btn_shock.setEnabled(false);
					btn_shock.setChecked(false);
					
					btn_motion.setEnabled(false);
					btn_motion.setChecked(false);
					
					sortFile(multiToggleButton(), false);
					BtnColorCheck();
				}	
				break;
				
			case R.id.btn_driving:
				btn_driving.setChecked(true);
				if(btn_driving.isChecked()){
					toggle_temp = (ToggleButton)v;
					btn_all.setChecked(false);
					btn_parking.setChecked(false);
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);
					// With driving selected, the normal and shock sub-filters become available and
					// motion stays disabled.
					btn_normal.setEnabled(true);
					btn_shock.setEnabled(true);
					btn_motion.setEnabled(false);			
					sortFile(multiToggleButton(), false);
					BtnColorCheck();
				}
				break;
				
			case R.id.btn_parking:
				btn_parking.setChecked(true);
				if(btn_parking.isChecked()){
					toggle_temp = (ToggleButton)v;
					btn_all.setChecked(false);
					btn_driving.setChecked(false);
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);
					// With parking selected, shock and motion become available and normal stays
					// disabled.
					btn_normal.setEnabled(false);
					btn_shock.setEnabled(true);
					btn_motion.setEnabled(true);
					sortFile(multiToggleButton(), false);
					BtnColorCheck();
				}
				break;
				
			case R.id.btn_normal:
				sortFile(multiToggleButton(), false);
				break;
				
			case R.id.btn_motion:
				sortFile(multiToggleButton(), false);
				break;
				
			case R.id.btn_shock:
				sortFile(multiToggleButton(), false);
				break;	
				
			default:
				sortFile(multiToggleButton(), false);
				break;
			}
		}
	}

	/**
	 * Turns the toggle states into filter strings: "all" gives a single empty entry, otherwise a
	 * category letter is followed by its checked sub-types. Example: driving with normal and shock
	 * checked gives ["D", "DN", "DS"]; parking alone gives ["P"]; no toggle checked gives an empty
	 * list.
	 */
	public ArrayList<String> multiToggleButton(){
		ArrayList<String> arlist = new ArrayList<String>();
		
		if(btn_all.isChecked()){
			arlist.add("");
		}
		else{
			if(btn_driving.isChecked()){
				arlist.add("D");
				
				if(btn_normal.isChecked()){
					arlist.add("DN");
				}
				if(btn_motion.isChecked()){
					arlist.add("DM");
				}
				if(btn_shock.isChecked()){
					arlist.add("DS");
				}
			}
			else{
				Log.i("ji", "btn_driving false : " + btn_driving.isChecked());
			}
			
			if(btn_parking.isChecked()){
				arlist.add("P");
				
				if(btn_normal.isChecked()){
					arlist.add("PN");
				}
				if(btn_motion.isChecked()){
					arlist.add("PM");
				}
				if(btn_shock.isChecked()){
					arlist.add("PS");
				}
			}
			else{
				Log.i("ji", "btn_parking false : " + btn_parking.isChecked());
			}
		}
		return arlist;
	}
	
	/* (sort File for each occurrence type)
	 * 	1. event type :: N(normal record), S(shock detectin),M(motion detection),D(driving record),P(parking record)
	 * 	2. sort and check sort event type
	 */
	public void sortFile(ArrayList<String> event, boolean sort){
		// With no list yet, or no filter entries, the current rows are left as they are.
		if(all_file== null || event.size() == 0){
			 return;
		}

		if(sort){
			// shell_sort reorders all_file itself, so the new order also holds for every later
			// filter call.
			shell_sort(all_file, all_file.size());
			
		}
		Log.i("ji", "event.size() : " + event.size());
		for(int i=0;i<event.size();i++){
			Log.i("ji", "event.get(i).toString\n" + event.get(i).toString());
		}
		
		// Only a single-entry list updates state_event; a multi-entry call keeps the previous
		// value, which then only decides the "nothing" and empty cases.
		if(event.size() == 1){
			state_event = event.get(0).toString();
			Log.i("ji", "state_event : "+state_event);
		}
		list_item.clear();
		
		for(int i=0;i<all_file.size();i++){
			if(state_event.equals("nothing")){
				list_adapter.notifyDataSetChanged();
				
				return;
			}
			
			if(state_event.equals("")){
				list_adapter.add(new FileInfo(context,R.drawable.list_thumbnail_blank,all_file.get(i), "0",HH));
			}
			else{
				if(event.size() == 1){
					if(all_file.get(i).indexOf(state_event) > -1){
						list_adapter.add(new FileInfo(context,R.drawable.list_thumbnail_blank,all_file.get(i), "0",HH));	
					}
				}
				else{
					// Starting at 1 skips the category letter so only the sub-type codes such as
					// "DN" or "PS" select files.
					for(int j=1;j<event.size();j++){
						if(all_file.get(i).indexOf(event.get(j).toString()) > -1){
							list_adapter.add(new FileInfo(context,R.drawable.list_thumbnail_blank,all_file.get(i), "0",HH));
						}
					}
				}
			}
		}
		list_adapter.notifyDataSetChanged();
		return;
		
	}
		
	// returns a copy of the file list sorted by date/time
	public ArrayList<String> sortFile() {
		ArrayList<String> sort_list;
		
		if(all_file == null){
			sort_list = null;
		}
		else{
			sort_list = (ArrayList<String>) all_file.clone();
			
			// insert sort
			for(int i = 1; i < sort_list.size(); i++){
				// key ends as the count of earlier entries that sort before or equal to the
				// current one, which is its insertion slot. Example in ASC: earlier keys 10, 30,
				// 20 and current 25 give key 2, since 10 and 20 are not greater than 25.
				int key = 0;	// 값을 넣어야할 곳
				int j;
				String d1 = sort_list.get(i).substring(0, 8) + sort_list.get(i).substring(9, 15);
				long time1 = Long.parseLong(d1);
				
				// time 비교를 위하여 
				for(j = 0; j < i; j++){
					String d2 = sort_list.get(j).substring(0, 8) + sort_list.get(j).substring(9, 15);
					long time2 = Long.parseLong(d2);
					
					if(sort_type == ASC){
						if(time2 <= time1){
							key = key + 1;
						}
					}
					else if(sort_type == DESC){
						if(time2 >= time1){
							key = key + 1;
						}
					}
				}
				
				// sorting
				j = j - 1;
				String temp = sort_list.get(i);
				while(j >= key){
					sort_list.set(j + 1, sort_list.get(j));
					j--;
				}
				
				sort_list.set(key, temp);
			}
		}
		return sort_list;
	}
	
	/**
	 * Shell sort of num in place by the same 14-digit time key, plus 0.1 times the digit at index
	 * 3 as a tie-break, or 0.1 times (4 minus that digit) when descending. The gap shrinks by k =
	 * k / 3 + 1 until it reaches 1; for len 10 the gaps are 4, 2 and then 1.
	 */
	public void shell_sort(ArrayList<String> num, int len){
		String tempName;

		int k = len;
		int key, i, m;
		String s_pivot, s_temp;
		double l_pivot, l_temp;

		int ch;
		int max_ch = 4;

		do {
			// The do-while guarantees at least one pass with gap 1, which finishes as a plain
			// insertion sort.
			k = k / 3 + 1;
			for (m = 0; m < k; m++) {
				for (i = m + k; i < len; i += k) {
					key = i - k;

					if (sort_type == DESC) {

						tempName = num.get(i);
						s_temp = tempName.substring(0, 8) + tempName.substring(9, 15);
						ch = max_ch
								- Integer.parseInt(tempName.substring(3, 4));
						l_temp = Long.parseLong(s_temp) + 0.1 * ch;
						s_pivot = num.get(key).substring(0, 8)
								+ num.get(key).substring(9, 15);
						ch = max_ch
								- Integer.parseInt(num.get(key).substring(3, 4));
						l_pivot = Long.parseLong(s_pivot) + 0.1 * ch;

						// Larger keys move toward the front: while the entry one gap back is
						// smaller, it shifts forward by one gap.
						while ((l_pivot < l_temp) && key >= 0) {
							num.set(key + k, num.get(key));
							key = key - k;

							// Stops before reading index key when the walk runs past the start of
							// the list.
							if (key < 0) {
								break;
							}

							s_pivot = num.get(key).substring(0, 8)
									+ num.get(key).substring(9, 15);
							ch = max_ch - Integer.parseInt(num.get(key).substring(3, 4));
							l_pivot = Long.parseLong(s_pivot) + 0.1 * ch;
						}
					}

					// ASC
					else {
						tempName = num.get(i);
						s_temp = tempName.substring(0, 8)
								+ tempName.substring(9, 15);
						ch = Integer.parseInt(tempName.substring(3, 4));
						l_temp = Long.parseLong(s_temp) + 0.1 * ch;
						s_pivot = num.get(key).substring(0, 8)
								+ num.get(key).substring(9, 15);
						ch = Integer.parseInt(num.get(key).substring(3, 4));
						l_pivot = Long.parseLong(s_pivot) + 0.1 * ch;

						// Smaller keys move toward the front: while the entry one gap back is
						// larger, it shifts forward by one gap.
						while ((l_pivot > l_temp) && key >= 0) {
							num.set(key + k, num.get(key));
							key = key - k;

							if (key < 0) {
								break;
							}

							s_pivot = num.get(key).substring(0, 8)
									+ num.get(key).substring(9, 15);
							ch = Integer.parseInt(num.get(key).substring(3, 4));
							l_pivot = Long.parseLong(s_pivot) + 0.1 * ch;
						}
					}

					// key + k is the free slot left after the shifts, and the saved entry is
					// placed there.
					num.set(key + k, tempName);
				}
			}
		} while (k != 1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the only menu entry and is what onOptionsItemSelected checks for.
		menu.add(0, 1, 0, getResources().getString(R.string.SORT_FILE));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			// 1 - sort_type flips ASC (1) to DESC (0) and back.
			sort_type = 1 - sort_type;
			
			// Every branch re-sorts with the current toggle filter; the sort flag is true so
			// all_file is reordered before filtering.
			if(toggle_temp == null){
				sortFile(multiToggleButton(), true);
			}
			else{
				if(toggle_temp.getId() == btn_all.getId()){
					sortFile(multiToggleButton(), true);
				}
				else if(toggle_temp.getId() == btn_driving.getId()){
					sortFile(multiToggleButton(), true);
				}
				else if(toggle_temp.getId() == btn_parking.getId()){
					sortFile(multiToggleButton(), true);
				}
				else if(toggle_temp.getId() == btn_normal.getId()){
					sortFile(multiToggleButton(), true);
				}
				else if(toggle_temp.getId() == btn_motion.getId()){
					sortFile(multiToggleButton(), true);
				}
				else if(toggle_temp.getId() == btn_shock.getId()){
					sortFile(multiToggleButton(), true);
				}
			}
		}
		
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialogs are cached by id, so this runs once per id; the progress dialogs are the
		// instances built in onCreate.
		Dialog dlg = null;	
		switch(id){
		case DLG_CONNECTING:
			dlg_connecting.setIcon(android.R.drawable.ic_dialog_info);
			dlg_connecting.setTitle(R.string.app_name);
			dlg_connecting.setMessage(context.getResources().getString(R.string.CONNECT_STATUS_MSG_1));
			dlg_connecting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_connecting.setCancelable(false);
			
			dlg = dlg_connecting;
			break;
			
		case DLG_ERROR:
        	// The message is read from error_msg when the dialog is first built; h_error sets it
        	// before calling showDialog.
        	dlg_alert = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(error_msg)
			.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					// Confirming any error closes the whole screen.
					finish();
				}
			})
			.create();
    		
        	dlg = dlg_alert;
        	break;
        	
		case DLG_DOWNLOADING:
			dlg_downloading.setIcon(android.R.drawable.ic_dialog_info);
			dlg_downloading.setTitle(R.string.app_name);
			dlg_downloading.setMessage(context.getResources().getString(R.string.DOWNLOADING));
			dlg_downloading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dlg_downloading.setProgress(0);
	        dlg_downloading.setMax(100);
	        dlg_downloading.setCancelable(false);
	        dlg_downloading.setButton(context.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	// if it was stopped during DownLoad turn off wifi
	            	is_down_cancel = true;
	            	(new WiFiScan(context)).enableWiFi(false);
	            }
	        });
			
			dlg = dlg_downloading;
			break;
			
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		
		return dlg;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch(id){
		case DLG_DOWNLOADING:
			// Runs before every show of the cached downloading dialog, so a cancel left from a
			// previous download cannot stop the new one.
			is_down_cancel = false;
			((ProgressDialog)dialog).setMax(100);
			((ProgressDialog)dialog).setProgress(0);
			
			break;
		}
		super.onPrepareDialog(id, dialog, args);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back asks for confirmation and only finishes on OK; false is returned for it instead of
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(context.getResources().getString(R.string.DISCONNECT_CHECK))
			.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton(context.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
			
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;	
	}
	
	/**
	 * Both paths are made canonical so ".." and links are resolved before comparing. The trailing
	 * separator keeps a sibling such as /data/box2 from matching a base of /data/box.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if(!basePath.endsWith(File.separator)){
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	public File makeDirectory(String dir_path){
		File dir = new File (dir_path);
		
	   	// mkdirs also creates missing parents; its result is not checked.
	   	if(!dir.exists()){
	   		dir.mkdirs();
	   	}
	   	
	   	return dir;
	}
	
	// formats a blackbox path with year/month/day/hour labels
	public String parsePath(String orz_path) {
		String full_path = "/";
		String[] split_path = orz_path.split("/"); 
		
		if (orz_path.indexOf("blackbox")>-1){
			// Index 0 is skipped because splitting a path that starts with "/" yields an empty
			// first element.
			for(int i = 1; i < split_path.length; i++){
				if(i == 1){
					full_path += split_path[1];
				}
				else if(i == 2){ // 년
					full_path += "/20" + split_path[2] +  context.getResources().getString(R.string.YEAR);
				}
				else if(i == 3){ // 월
					full_path += "/" + split_path[3] + context.getResources().getString(R.string.MONTH);
				}
				else if(i == 4){ // 일
					full_path += "/" + split_path[4] + context.getResources().getString(R.string.DAY);
				}
				else if(i == 5){ // 시간대
					full_path += "/" + split_path[5] + context.getResources().getString(R.string.HOUR);
				}
			}
		}
		else{
			full_path = orz_path;
		}
		
		return full_path;
	}
	
	/**
	 * Returns an empty name when ".avi" occurs anywhere in the name, and the name unchanged
	 * otherwise.
	 */
	public String parseAviName(String file_name) {
		String new_name = "";
		
		int index = file_name.indexOf(".avi");
		if(index >= 0){
			return new_name;
		}
		else{
			return file_name;
		}
		
		
	}
	
	/**
	 * Adds one row per entry in the local save folder with its real length in bytes, so those rows
	 * show a size unlike the remote rows.
	 */
	public void LoadMyPath() {
		// my_path 내 파일 찾기/play
				File files = new File(setupXMLManager.loadSavePath());
				File[] file = files.listFiles();
				
				for(int i=0;i<file.length;i++){
					list_adapter.add(new FileInfo(context,R.drawable.list_thumbnail_blank,file[i].getName(),Long.toString(file[i].length()),DESC));
				}
				
				// play file 추가.
				list_adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		if(ftp != null){
			ftp.stop();
			ftp = null;
		}
		dbHandler.close();
		super.onDestroy();
	}
	
	/**
	 * Renders each FileInfo as icon, name and a size formatted in MB or KB, reusing recycled row
	 * views.
	 */
	private class PlayAdapter extends ArrayAdapter<FileInfo> {
	    
		private LayoutInflater mInflater;
		
		public PlayAdapter(Context context, ArrayList<FileInfo> object) {
			super( context, 0, object );
			mInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}

		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
	    	if (v == null) {
	    		// A new row is inflated only when the list has no recycled view to reuse.
	    		v = mInflater.inflate(R.layout.ftpfilelist_item, null);
	    	}
	    	
	    	if(getCount()>=position){
				FileInfo data = getItem(position);
				if (data.equals( "" )) return v;
				
				final ImageView iv = (ImageView)v.findViewById(R.id.id_icon);
				final TextView tv = (TextView)v.findViewById(R.id.file_name);
				final TextView tv2 = (TextView)v.findViewById(R.id.file_size);
				
				
				// Bytes are turned into MB rounded to two decimals. Example: "1572864" gives 1.5
				// MB, while "524288" gives 0.5 MB, which is below 1 and so is recomputed as 512.0
				// KB.
				float file_size = (float)Math.round((Float.parseFloat(data.getFileSize())/1024/1024)*100)/100;
				String fsize="";
				
				// A size of 0, which every remote row has, hides the size view.
				if(file_size == 0){
					fsize = "";
					tv2.setVisibility(View.GONE);
				}
				else if(file_size < 1){
					file_size = (float)Math.round((Float.parseFloat(data.getFileSize())/1024)*100)/100;
					
					fsize = file_size + "KB";
				}
				else{
					fsize = file_size + "MB";
				}
				
				// Text and icon are set only for names containing a dot, so a recycled view keeps
				// its old text for other names.
				if(data.getFileName().indexOf(".") > -1){
					iv.setImageResource(data.getFileImg());
					tv2.setText(fsize);
					tv.setText(data.getFileName());
				}
			}
			return v;
		}
	}
	
	/**
	 * Holds one row's display data; the context argument of the constructor is not stored.
	 */
	private class FileInfo {
		private int file_img;
		private String file_name;
		private String file_size;
		private int date_type;
		
		// For use in the Ui
		FileInfo(Context context, int file_img, String file_name, String file_size, int date_type) {
			this.file_img = file_img;
			this.file_name = file_name;
			this.file_size = file_size;
			this.date_type = date_type;
		}
		
		public int getFileImg() {
			return file_img;
		}
		
		public String getFileName() {
			return file_name;
		}
		
		public String getFileSize() {
			return file_size;
		}
		
		public int getDateType() {
			return date_type;
		}
		
	}

	/**
	 * Sub-type buttons are white when enabled and grey when disabled; it must be called after each
	 * change to their enabled state, since disabling alone does not change the text colour here.
	 */
	private void BtnColorCheck(){
		if(btn_normal.isEnabled()){
			btn_normal.setTextColor(Color.WHITE);
		}
		else{
			btn_normal.setTextColor(Color.GRAY);
		}
		
		if(btn_motion.isEnabled()){
			btn_motion.setTextColor(Color.WHITE);
		}
		else{
			btn_motion.setTextColor(Color.GRAY);
		}
		
		if(btn_shock.isEnabled()){
			btn_shock.setTextColor(Color.WHITE);
		}
		else{
			btn_shock.setTextColor(Color.GRAY);
		}
	}
	
	
}
