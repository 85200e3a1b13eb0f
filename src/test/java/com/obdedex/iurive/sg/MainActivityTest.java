/*
 * Seeds the device database with one recorder, launches MainActivity and checks that its list
 * shows that one row by name. It then renders the whole window into a PNG and checks that the file
 * is not empty.
 */
package com.obdedex.iurive.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The app's start: the launcher lists the saved recorders. Also writes target/launcher.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	@Test
	public void launcherListsSavedRecorder() throws Exception {
		// Written before the activity is built, so the list finds the row when it loads.
		DBHandler db = DBHandler.open(RuntimeEnvironment.getApplication());
		db.deviceInsert("DVR-Car", "DVR-Car", 5445, "admin", "12345678", 4);
		db.close();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs tasks posted to the main thread, so work that MainActivity deferred has finished
		// before the list is read.
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) activity.findViewById(R.id.list_device);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("DVR-Car", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Real pixels come from the native graphics mode set on the class.
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory; FileOutputStream throws if target does
		// not exist.
		File png = new File("target/launcher.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(png.length() > 0);
	}
}
