/*
 * Runs at most one background thread, which walks a copy of the list. For each file it builds a
 * mini video thumbnail, stores it in the list item and posts the item's index so the UI can
 * refresh that row. start() replaces any running thread. stop() clears the field that the loop
 * checks, so the thread quits between files.
 */
package com.obdedex.iurive.sg.filectrl;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Draws the video thumbnails of a file list on a background thread. After each file the handler
 * gets a message whose Bundle holds that file's "position".
 */
public class DrawThumb {
	/**
	 * volatile so the worker sees a null or replaced reference written from the UI thread.
	 */
	private volatile Thread thread;

	/**
	 * is_sdcard: the files lie in the recorder's tree (folderPath + parseFTPPath(name) + name),
	 * otherwise directly in folderPath.
	 */
	public void start(ArrayList<LocalFileInfo> list, final Handler handler,
			final String folderPath, final boolean is_sdcard) {
		stop();
		// A copy, so the caller may clear its list while this thread runs.
		final ArrayList<LocalFileInfo> items = new ArrayList<LocalFileInfo>(list);
		thread = new Thread() {
			@Override
			public void run() {
				// thread == this ends the loop once stop() or a newer start() has replaced the
				// field.
				for (int i = 0; i < items.size() && thread == this; i++) {
					LocalFileInfo info = items.get(i);
					String name = info.getFileName();
					String path = is_sdcard ? folderPath + SDCardReader.parseFTPPath(name) + name
							: folderPath + "/" + name;
					Bitmap bmp = ThumbnailUtils.createVideoThumbnail(path,
							MediaStore.Video.Thumbnails.MINI_KIND);
					// The copy shares the LocalFileInfo objects, so the picture set here is the
					// one the caller's list shows. A file with no decodable frame keeps its blank
					// picture but still gets a message.
					if (bmp != null)
						info.setFileImg(bmp);

					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					data.putInt("position", i);
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
		};
		thread.start();
	}

	// The running thread ends after the file it is drawing.
	public void stop() {
		thread = null;
	}
}
