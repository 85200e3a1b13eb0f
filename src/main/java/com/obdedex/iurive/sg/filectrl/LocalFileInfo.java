/*
 * Plain holder for one recording's name, size string and picture. Only the picture changes after
 * construction, and it is set from DrawThumb's thread.
 */
package com.obdedex.iurive.sg.filectrl;

import android.graphics.Bitmap;

/**
 * One recording on the storage: its name, its byte count as a numeric string, and the picture
 * shown for it (the blank thumbnail until DrawThumb draws the video's own).
 */
public class LocalFileInfo {
	private String file_name;
	/**
	 * readFile stores Long.toString(length), e.g. "1048576" for a file of 1 MiB.
	 */
	private String file_size;
	private Bitmap file_img;

	public LocalFileInfo(String file_name, String file_size, Bitmap file_img) {
		this.file_name = file_name;
		this.file_size = file_size;
		this.file_img = file_img;
	}

	public String getFileName() {
		return file_name;
	}

	public String getFileSize() {
		return file_size;
	}

	public Bitmap getFileImg() {
		return file_img;
	}

	public void setFileImg(Bitmap file_img) {
		this.file_img = file_img;
	}
}
