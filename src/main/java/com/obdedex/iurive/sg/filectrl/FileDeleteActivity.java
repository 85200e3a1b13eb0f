/*
 * Shows the names passed in as a multiple-choice list and, on Delete, removes the checked files
 * from storage. Each path is built the same way DrawThumb builds it. Both buttons end the screen;
 * Cancel deletes nothing.
 */
package com.obdedex.iurive.sg.filectrl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdedex.iurive.sg.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the names given in FILE_NAME with check boxes and deletes the checked ones. With
 * IS_SDCARD the files lie in the recorder's tree under FOLDER_PATH, otherwise directly in it.
 */
public class FileDeleteActivity extends Activity implements View.OnClickListener {
	private String TAG = "FileDeleteActivity";

	private ListView list_delete;
	private ArrayList<String> file_names;
	private boolean is_sdcard;
	private String folder_path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filedelete);

		Intent i = getIntent();
		// The adapter rows follow file_names one to one, so checked positions index this list
		// directly.
		file_names = i.getStringArrayListExtra("FILE_NAME");
		is_sdcard = i.getBooleanExtra("IS_SDCARD", false);
		folder_path = i.getStringExtra("FOLDER_PATH");

		list_delete = (ListView) findViewById(R.id.list_delete);
		list_delete.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, file_names));
		list_delete.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		findViewById(R.id.btn_delete).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	public void onClick(View view) {
		if (view.getId() == R.id.btn_delete) {
			// The array maps positions to their checked state; get(i) gives false for rows that
			// were never touched.
			SparseBooleanArray checked = list_delete.getCheckedItemPositions();
			for (int i = 0; i < file_names.size(); i++) {
				if (checked.get(i)) {
					String name = file_names.get(i);
					// With IS_SDCARD a name "12345678_901234_E" resolves to folder_path +
					// "/blackbox/34/56/78/90/" + the name; otherwise to folder_path + "/" + the
					// name.
					File file = new File(is_sdcard ? folder_path
							+ SDCardReader.parseFTPPath(name) + name : folder_path + "/" + name);
					// The result of delete is only logged; a file that is not removed is skipped
					// and the loop goes on.
					Log.d(TAG, "delete " + file.getPath() + " : " + file.delete());
				}
			}
		}
		finish();
	}
}
