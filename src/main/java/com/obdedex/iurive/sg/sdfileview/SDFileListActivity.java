/*
 * Shows the video recordings found on the device's removable storage as a thumbnail list, filtered
 * by a row of toggle buttons and ordered by a numeric key taken from each file name. SDCardReader
 * supplies the full file list in arr_file, sortFile reorders a copy of it, and insertFile filters
 * it into list_item, which backs the adapter. DrawThumb then fills in thumbnails in the background
 * and asks for a redraw through h_update_image. A tap plays a file, or starts a YouTube upload
 * once the upload menu item has been chosen. A long press deletes one file, and the menu can open
 * a bulk delete screen, after which onResume reads the list again.
 */
package com.obdedex.iurive.sg.sdfileview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.youtube.player.YouTubeIntents;
import com.obdedex.iurive.sg.R;
import com.obdedex.iurive.sg.filectrl.DrawThumb;
import com.obdedex.iurive.sg.filectrl.FileDeleteActivity;
import com.obdedex.iurive.sg.filectrl.LocalFileInfo;
import com.obdedex.iurive.sg.filectrl.SDCardReader;
import com.obdedex.iurive.sg.filectrl.StorageInfo;
import com.obdedex.iurive.sg.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class SDFileListActivity extends Activity implements
		View.OnClickListener {

	private Button btn_title_back, btn_title_menu;
	private TextView tv_title_path, tv_title_name;

	private ListView list_file;
	/**
	 * Backing list of the adapter; it holds only the files that pass the current filter, so
	 * adapter.add and list_item.clear both change what the list shows.
	 */
	private ArrayList<LocalFileInfo> list_item;
	private LocalPlayAdapter list_adapter;
	private SDCardReader sd_reader;

	/**
	 * Every file the reader returned, sorted or not; null means no storage or no files could be
	 * read, and insertFile then does nothing.
	 */
	private ArrayList<LocalFileInfo> arr_file = null;
	/**
	 * Last single filter code passed to insertFile: "" for all, "D" or "P" for a main toggle, or
	 * "nothing" for an empty list; lists of several codes leave it unchanged.
	 */
	private String state_event = "";
	/**
	 * Last main toggle pressed, tested by the sort menu item; it stays null until driving or
	 * parking is clicked.
	 */
	private ToggleButton toggle_temp;
	private ToggleButton btn_all, btn_driving, btn_parking, btn_normal,
			btn_shock, btn_motion;

	private DrawThumb draw_thumb;
	/**
	 * Root path prefixed to each file's sub-path when opening or deleting; null when findStorage
	 * finds no storage.
	 */
	private String sdcard_path = "";
	private boolean is_reload = false; // 삭제 화면에서 돌아온 후 목록을 다시 읽기 위한 변수

	private final int ASC = 0;
	private final int DESC = 1;
	/**
	 * Flipped between 0 and 1 by the sort menu item, so ASC and DESC must stay 0 and 1.
	 */
	private int sort_type = DESC; // 정렬 방식 초기에는 내림차순으로 설정

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ftpfilelistactivity);
		this.setTitle(this.getResources().getString(R.string.MY_FOLDER_PATH));

		btn_title_back = (Button) findViewById(R.id.btn_title_back);
		btn_title_menu = (Button) findViewById(R.id.btn_title_menu);
		tv_title_name = (TextView) findViewById(R.id.title_name);
		tv_title_name.setText(R.string.SD_CARD);
		btn_title_back.setOnClickListener(this);
		btn_title_menu.setOnClickListener(this);

		tv_title_path = (TextView) findViewById(R.id.title_path);

		// sdcard reader instance create
		sd_reader = new SDCardReader(this);
		// A null StorageInfo leaves sdcard_path null, which is also shown as the title path below.
		StorageInfo storageInfo = sd_reader.findStorage();
		if (storageInfo == null)
			sdcard_path = null;
		else
			sdcard_path = storageInfo.getPath();

		btn_all = (ToggleButton) findViewById(R.id.btn_all);
		btn_all.setOnClickListener(this);
		btn_driving = (ToggleButton) findViewById(R.id.btn_driving);
		btn_driving.setOnClickListener(this);
		btn_parking = (ToggleButton) findViewById(R.id.btn_parking);
		btn_parking.setOnClickListener(this);

		btn_normal = (ToggleButton) findViewById(R.id.btn_normal);
		btn_normal.setOnClickListener(this);
		btn_shock = (ToggleButton) findViewById(R.id.btn_shock);
		btn_shock.setOnClickListener(this);
		btn_motion = (ToggleButton) findViewById(R.id.btn_motion);
		btn_motion.setOnClickListener(this);

		// Starting state: "all" selected, and the sub-filters (normal, shock, motion) disabled
		// until a main toggle is chosen.
		btn_all.setChecked(true);
		btn_driving.setEnabled(true);
		btn_parking.setEnabled(true);
		btn_normal.setEnabled(false);

		btn_shock.setEnabled(false);
		btn_motion.setEnabled(false);

		BtnColorCheck();

		list_file = (ListView) findViewById(R.id.list_play);
		list_item = new ArrayList<LocalFileInfo>();
		list_adapter = new LocalPlayAdapter(SDFileListActivity.this, list_item);
		list_file.setAdapter(list_adapter);
		list_file.setItemsCanFocus(false);
		list_file.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		list_file.setOnItemClickListener(onItemClick);
		list_file.setOnItemLongClickListener(onListLongClick);

		tv_title_path.setText(sdcard_path);
		this.setTitle(this.getResources().getString(R.string.SD_CARD));

		draw_thumb = new DrawThumb();

		// A null result puts up dialog 100, whose only button closes this screen.
		arr_file = sd_reader.readFile();
		if (arr_file == null)
			this.showDialog(100);

		// With only "all" checked the filter list is [""], so every file is shown, sorted
		// newest-key-first because sort_type starts as DESC.
		insertFile(multiToggleButton(), true);

		super.onCreate(savedInstanceState);
	}

	/**
	 * Rebuilds list_item from arr_file using the filter codes made by multiToggleButton, or
	 * ["nothing"] to empty the list, then restarts thumbnail drawing for the new rows.
	 */
	public void insertFile(ArrayList<String> event, boolean sort) {
		// An empty list of codes (neither all, driving nor parking checked) returns early and
		// leaves the current rows on screen.
		if (arr_file == null || event.size() == 0)
			return;
		// Sorting replaces arr_file with the reordered copy, so later unsorted calls keep this
		// order until readFile is called again.
		if (sort == true) {
			arr_file = sortFile();
		}
		int i;
		for(i = 0 ; i < event.size(); i++){
			Log.i("ji", "event.get(i).toString\n"+event.get(i).toString());
		}

		// Only a one-element list updates state_event; for longer lists the branch taken below
		// still depends on the value left by an earlier call.
		if (event.size() == 1){
			state_event = event.get(0).toString();
			Log.i("ji", "state_event : " + state_event);
		}

		// Stops any running thumbnail pass before list_item is cleared and refilled; a new pass is
		// started on the rebuilt rows at the end.
		draw_thumb.stop();

		list_item.clear();
		for(LocalFileInfo item : arr_file){
			// "nothing" shows an empty list and returns before a new thumbnail pass is started.
			if (state_event.equals("nothing")) {
				list_adapter.notifyDataSetChanged();
				return;
			}else if (state_event.equals("")){
				list_adapter.add(item);
			}else{
				// One code means a plain main filter: a file is kept when its name contains that
				// code anywhere, e.g. "P" keeps any name containing a P.
				if(event.size() == 1){ // D, P filtering
						int  intIdxF = item.getFileName().indexOf(state_event);
						if(intIdxF > -1)
						{
							list_adapter.add(item);
						}
				}else{//DN,DS, DM, PN, PS,PM

					// Index 0 holds the main code ("D" or "P"), so matching starts at 1 with the
					// sub-filter codes; e.g. ["D","DS"] keeps names containing "DS", and the item
					// is added once for each code it contains.
					for(i = 1 ; i < event.size(); i++){
						int  intIdxS = item.getFileName().indexOf(event.get(i).toString());
						if(intIdxS > -1)
						{
							list_adapter.add(item);
						}
					}
				}
			}
		}



		list_adapter.notifyDataSetChanged();

		draw_thumb.start(list_item, h_update_image, sdcard_path, true);
	}

	/**
	 * Receives the messages DrawThumb is given this handler for, and redraws the rows so newly
	 * drawn thumbnails appear.
	 */
	Handler h_update_image = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			list_adapter.notifyDataSetChanged();
		}
	};

	CompoundButton.OnCheckedChangeListener localToggleClick = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ArrayList<String> templist = new ArrayList<String>();
			switch (buttonView.getId()) {
			case R.id.btn_driving:
				if (isChecked) {
					buttonView.setChecked(true);
					toggle_temp = (ToggleButton) buttonView;
					btn_all.setChecked(false);
					btn_parking.setChecked(false);
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);

					btn_normal.setEnabled(true);
					btn_shock.setEnabled(true);
					btn_motion.setEnabled(true);

					insertFile(multiToggleButton(), false);
				} else {
					buttonView.setChecked(false);
					toggle_temp = (ToggleButton) buttonView;
					btn_all.setChecked(false);
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);

					btn_normal.setEnabled(false);
					btn_shock.setEnabled(false);
					btn_motion.setEnabled(false);

					templist.add("nothing");
					insertFile(templist, false);
				}
				BtnColorCheck();
				break;
			case R.id.btn_parking:
				if (isChecked) {
					buttonView.setChecked(true);
					toggle_temp = (ToggleButton) buttonView;
					btn_driving.setChecked(false);
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);

					btn_normal.setEnabled(true);
					btn_shock.setEnabled(true);
					btn_motion.setEnabled(true);

					insertFile(multiToggleButton(), false);
				} else {
					buttonView.setChecked(false);
					toggle_temp = (ToggleButton) buttonView;
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);

					btn_normal.setEnabled(false);
					btn_shock.setEnabled(false);
					btn_motion.setEnabled(false);

					templist.add("nothing");
					insertFile(templist, false);
				}
				BtnColorCheck();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Insertion-sorts a copy of arr_file by a 14-digit number built from each file name,
	 * descending or ascending by sort_type; returns null when arr_file is null.
	 */
	public ArrayList<LocalFileInfo> sortFile() {
		ArrayList<LocalFileInfo> all_file = null;
		if (arr_file == null)
			return null;

		// ArrayList.clone gives a new list holding the same LocalFileInfo objects, so arr_file
		// itself is not reordered here.
		all_file = (ArrayList<LocalFileInfo>) arr_file.clone();
		int i, j, key;
		long time1, time2;

		for (i = 1; i < all_file.size(); i++) {
			key = 0;
			// Key is characters 0–7 joined with characters 9–14, skipping character 8; a name
			// shorter than 15 characters or with non-digits there throws.
			time1 = Long.parseLong(all_file.get(i).getFileName()
					.substring(0, 8)
					+ all_file.get(i).getFileName().substring(9, 15));
			for (j = 0; j < i; j++) {
				time2 = Long.parseLong(all_file.get(j).getFileName()
						.substring(0, 8)
						+ all_file.get(j).getFileName().substring(9, 15));
				// The prefix 0..i-1 is already sorted, so counting how many of its keys come
				// before or tie with time1 gives its insertion index; ties count, so equal keys
				// keep their original order.
				if(sort_type == DESC) {
					if (time2 >= time1)
						key++;

				}else if(sort_type == ASC) {
					if (time2 <= time1)
						key++;
				}

			}
			// j was left at i; after stepping back, elements key..i-1 shift right one place.
			// Example DESC with keys 300,100 and time1 200: key=1, 100 moves to index 2, 200 goes
			// to index 1.
			j--;
			LocalFileInfo temp = all_file.get(i);
			while (j >= key) {
				all_file.set(j + 1, all_file.get(j));
				j--;
			}
			all_file.set(key, temp);
		}

		return all_file;
	}

	/**
	 * Handles the title buttons and the filter toggles; a ToggleButton has already flipped its own
	 * checked state before this runs.
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.btn_title_back) {
			finish();
		} else if (view.getId() == R.id.btn_title_menu) {
			openOptionsMenu();
		} else {
			ArrayList<String> event_list = new ArrayList<String>();
			switch (view.getId()) {
			case R.id.btn_all:
				// Re-checking makes "all" impossible to switch off by clicking it again, so the if
				// below always runs.
				btn_all.setChecked(true);
				if (btn_all.isChecked() == true) {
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

					insertFile(multiToggleButton(), false);
					BtnColorCheck();
				} 
				break;

            case R.id.btn_driving:
				btn_driving.setChecked(true);
				if (btn_driving.isChecked() == true) {
					toggle_temp = (ToggleButton) view;
					btn_all.setChecked(false);
					btn_parking.setChecked(false);
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);

					// Under driving, normal and shock are usable but motion is not, so DM can only
					// appear if motion was left checked, which the line above prevents.
					btn_normal.setEnabled(true);
					btn_shock.setEnabled(true);
					btn_motion.setEnabled(false);


					insertFile(multiToggleButton(), false);
					BtnColorCheck();
				}
				break;
			case R.id.btn_parking:
				btn_parking.setChecked(true);
				if (btn_parking.isChecked() == true) {
					toggle_temp = (ToggleButton) view;
					btn_all.setChecked(false);

					btn_driving.setChecked(false);

					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);

					// Under parking, shock and motion are usable but normal is not.
					btn_normal.setEnabled(false);
					btn_shock.setEnabled(true);
					btn_motion.setEnabled(true);

					insertFile(multiToggleButton(), false);
					BtnColorCheck();
				} 
				break;
			// Sub-filter clicks change no enabled state, so only the list is rebuilt and
			// BtnColorCheck is not needed.
			case R.id.btn_normal:
					insertFile(multiToggleButton(), false);
				break;
			case R.id.btn_shock:
					insertFile(multiToggleButton(), false);
				break;
			case R.id.btn_motion:
					insertFile(multiToggleButton(), false);
				break;
			default:
					insertFile(multiToggleButton(), false);

				break;
			}
		}
	}

    /**
     * Turns the toggle states into filter codes: [""] for all, otherwise the main code first ("D"
     * or "P") followed by its sub-codes in normal, motion, shock order; e.g. driving with shock
     * checked gives ["D","DS"].
     */
    public ArrayList<String> multiToggleButton(){
        ArrayList<String> arlist = new ArrayList<>();
        if(btn_all.isChecked() == true){
            arlist.add("");
        }else
        {
            if(btn_driving.isChecked() == true){
                arlist.add("D");
                if(btn_normal.isChecked() == true){
                    arlist.add("DN");
                }if(btn_motion.isChecked() == true){
                    arlist.add("DM");
                }if(btn_shock.isChecked() == true){
                    arlist.add("DS");
                }
            }else{
                Log.i("ji", "btn_driving false : "+btn_driving.isChecked());
            }

            if(btn_parking.isChecked() == true){
                arlist.add("P");
                if(btn_normal.isChecked() == true){
                    arlist.add("PN");
                }if(btn_motion.isChecked() == true){
                    arlist.add("PM");
                }if(btn_shock.isChecked() == true){
                    arlist.add("PS");
                }
            }else{
                Log.i("ji", "btn_parking false : "+btn_parking.isChecked());
            }
        }
        // Returns an empty list if neither all, driving nor parking is checked.
        return arlist;
    }

	@Override
	protected void onResume() {
		// Only rereads after the bulk delete screen was opened; the reread list is filtered
		// without sorting, so it keeps readFile's order.
		if (is_reload == true) {
			arr_file = sd_reader.readFile();
			if (arr_file == null)
				this.showDialog(100);
            insertFile(multiToggleButton(),false);
			is_reload = false;
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen, including when a player or upload screen is started, ends upload
		// mode so the next tap plays again.
		isUploadflags = false;
	}

	@Override
	protected void onDestroy() {
		draw_thumb.stop();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group ID, Item ID, Order Number, Title
		menu.add(0, 1, 0, this.getResources().getString(R.string.SORT_FILE));
		menu.add(0, 2, 0, this.getResources().getString(R.string.DELETE));
		menu.add(0, 3, 0, this.getResources().getString(R.string.YOUTUBE_UPLOAD));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		if (item.getItemId() == 1) {
			// 1 - sort_type switches DESC (1) to ASC (0) and back.
			sort_type = 1 - sort_type;
			// Every branch makes the same call, re-sorting arr_file and reapplying the current
			// filter.
			if (toggle_temp == null)
				insertFile(multiToggleButton(), true);
			else {
				if (toggle_temp.getId() == R.id.btn_all) {
                    insertFile(multiToggleButton(), true);
				} 
				else if (toggle_temp.getId() == R.id.btn_driving) {//DN, DM, DS, D
                    insertFile(multiToggleButton(), true);
				} 
				else if (toggle_temp.getId() == R.id.btn_parking) {//PN, PM, PS, P
                    insertFile(multiToggleButton(), true);
				} 
				else if (toggle_temp.getId() == R.id.btn_normal) {

                    insertFile(multiToggleButton(), true);
				} 
				else if (toggle_temp.getId() == R.id.btn_motion) {

                    insertFile(multiToggleButton(), true);
				} 
                else if (toggle_temp.getId() == R.id.btn_shock) {

                    insertFile(multiToggleButton(), true);
                }

            }
		} else if (item.getItemId() == 2) {
			i = new Intent(SDFileListActivity.this, FileDeleteActivity.class);
			ArrayList<String> arr = new ArrayList<String>();
			// Only the rows now shown, after filtering, are offered to the delete screen.
			for (LocalFileInfo item_file : list_item) {
				arr.add(item_file.getFileName());
			}
			i.putStringArrayListExtra("FILE_NAME", arr);
			i.putExtra("IS_SDCARD", true);
			i.putExtra("FOLDER_PATH", sdcard_path);
			startActivity(i);
			// Set so onResume rereads storage when the delete screen closes.
			is_reload = true;

		} else if(item.getItemId() == 3){
			// Changes what the next list tap does: upload instead of play.
			isUploadflags = true;

			Toast.makeText(this, this.getResources().getString(R.string.YOUTUBE_UPLOAD_CHOICE_VIDEO), Toast.LENGTH_SHORT).show();

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 100) {
			// Dialog 100 is shown when readFile returns null; it can't be cancelled, and OK closes
			// this screen.
			return new AlertDialog.Builder(SDFileListActivity.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(
							getResources().getText(R.string.INSERT_SDCARD))
					.setCancelable(false)
					.setNeutralButton(
							getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
                                    finish();
								}
							}).create();
		}
		return super.onCreateDialog(id);
	}

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long id) {
			Intent i;
			LocalFileInfo info = list_item.get(position);
			// SDCardReader works out the sub-folder for the file from its name; the full path is
			// sdcard_path + that sub-folder + the name.
			String file_path = SDCardReader.parseFTPPath(info.getFileName());
			if (file_path == null) {
				Utils.ShowSimpleDialog(
						SDFileListActivity.this,
						SDFileListActivity.this
								.getResources()
								.getString(R.string.DIFFERENT_FILE_FORMAT));
			}

				// isUploadflags is set by menu item 3 and cleared in onPause, which normally
				// follows the startActivity calls here.
				if(!isUploadflags){
					Log.d(TAG, sdcard_path+file_path+info.getFileName());
					// Plays only if the file still exists, handing it to any app that accepts the
					// "video/avi" type.
					File file = new File(sdcard_path + file_path+info.getFileName());
					if (file.exists()) {
						i = new Intent(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.fromFile(file), "video/avi");
						startActivity(i);
					}
				}else{
					// The upload intent needs a content URI for the video rather than a file path,
					// so one is looked up from the full path.
					String sdUristr = SDCardReader.getVideoContentUriFromFilePath(SDFileListActivity.this, sdcard_path + file_path+info.getFileName());
					Log.i("ji", "sdUristr : "+sdUristr);
					Intent uploadIntent = YouTubeIntents.createUploadIntent(SDFileListActivity.this,
							Uri.parse(sdUristr));
					startActivity(uploadIntent);
				}

		}
	};
	private String TAG = "SDFileListActivity";
	private boolean isUploadflags = false;

	/**
	 * Asks for confirmation, then deletes the one pressed file and rebuilds the list from a fresh
	 * read.
	 */
	AdapterView.OnItemLongClickListener onListLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view,
				final int position, long id) {
			final LocalFileInfo info = list_item.get(position);

			new AlertDialog.Builder(SDFileListActivity.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(
							getResources()
									.getText(R.string.DELETE_QUESTION))
					.setNeutralButton(
							getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									String file_path = SDCardReader
											.parseFTPPath(info.getFileName());
									if (file_path == null) {
										Utils.ShowSimpleDialog(
												SDFileListActivity.this,
												SDFileListActivity.this
														.getResources()
														.getString(
																R.string.DIFFERENT_FILE_FORMAT));
									}
									// Same path building as onItemClick; a file that no longer
									// exists is skipped.
									File file = new File(sdcard_path
											+ file_path + info.getFileName());
									if (file.exists()) {
										file.delete();
									}

									// Reread rather than removing the row by hand, so the list
									// matches storage; dialog 100 appears if nothing can be read.
									arr_file = sd_reader.readFile();
									if (arr_file == null)
										SDFileListActivity.this
												.showDialog(100);
									// Filters the reread list without sorting, so rows keep
									// readFile's order.
									insertFile(multiToggleButton(), false);
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.CANCEL), null)
					.show();

			// Returning true consumes the long press, so onItemClick does not also fire for it.
			return true;
		}
	};

	/**
	 * Draws each row of list_item: thumbnail, file name and size.
	 */
	private class LocalPlayAdapter extends ArrayAdapter<LocalFileInfo> {

		private LayoutInflater mInflater;

		public LocalPlayAdapter(Context context,
				ArrayList<LocalFileInfo> objects) {

			super(context, 0, objects);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Reuses a recycled row view when the ListView offers one, inflating a new one
			// otherwise.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.ftpfilelist_item, null);
			} else {
				view = convertView;
			}
			LocalFileInfo data = this.getItem(position);

			if (!data.equals("")) {
				ImageView iv = (ImageView) view.findViewById(R.id.id_icon);
				TextView tv = (TextView) view.findViewById(R.id.file_name);
				TextView tv2 = (TextView) view.findViewById(R.id.file_size);

				// getFileSize is a byte count as text; it becomes megabytes rounded to two
				// decimals, e.g. "3145728" gives 3.0MB.
				float file_size = Math.round(Float.parseFloat(data
						.getFileSize()) / 1024 / 1024 * 100) / 100.0f;
				String size;
				// Under 1 MB it is shown as kilobytes instead, e.g. "524288" is 0.5 MB and so
				// shows 512.0KB.
				if (file_size < 1) {
					file_size = Math.round(Float.parseFloat(data.getFileSize())
							/ 1024 * 100) / 100.0f;
					size = file_size + "KB";
				} else
					size = file_size + "MB";

				// The bitmap is whatever DrawThumb has set so far; h_update_image redraws rows as
				// thumbnails arrive.
				iv.setImageBitmap(data.getFileImg());
				tv2.setText(size);
				tv.setText(data.getFileName());
			}
			return view;
		}
	}

	/**
	 * Gives the three sub-filter toggles white text when enabled and gray when disabled; call it
	 * after changing their enabled state.
	 */
	private void BtnColorCheck(){
		if(btn_normal.isEnabled() == true)
			btn_normal.setTextColor(Color.WHITE);
		else
			btn_normal.setTextColor(Color.GRAY);

		if(btn_motion.isEnabled() == true)
			btn_motion.setTextColor(Color.WHITE);
		else
			btn_motion.setTextColor(Color.GRAY);

		if(btn_shock.isEnabled() == true)
			btn_shock.setTextColor(Color.WHITE);
		else
			btn_shock.setTextColor(Color.GRAY);
	}

}
