/*
 * Lets the user type a folder name under a fixed parent and stores the parent plus the name as the
 * save folder. Both the parent and the current name arrive as extras.
 */
package com.obdedex.iurive.sg.accountsetting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdedex.iurive.sg.R;

// Edits the save folder's name; extras "aspath" (the parent, ending in "/") and "asfolder"
public class SavePath extends Activity implements View.OnClickListener {
	private String aspath;
	private EditText edt_folder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.savepath);

		// aspath must end in "/" because the name is appended with no separator, e.g.
		// "/storage/emulated/0/" + "Video" gives "/storage/emulated/0/Video".
		aspath = getIntent().getStringExtra("aspath");

		((TextView) findViewById(R.id.savepath_parent)).setText(aspath);
		edt_folder = (EditText) findViewById(R.id.savepath_folder);
		edt_folder.setText(getIntent().getStringExtra("asfolder"));

		((Button) findViewById(R.id.btn_savepath_ok)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_savepath_cancel)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_savepath_ok) {
			// trim drops surrounding spaces, so "  rec " is saved as "rec".
			String folder = edt_folder.getText().toString().trim();
			// A blank name saves nothing and leaves the screen open.
			if (folder.length() == 0)
				return;
			new SetupXMLManager(this).saveSavePath(aspath + folder);
		}
		// Reached by Cancel and by OK after a save.
		finish();
	}
}
