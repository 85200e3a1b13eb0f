/*
 * Immutable pair of a storage root path and its type, built by checkStorage and read by callers
 * that need the root.
 */
package com.obdedex.iurive.sg.filectrl;

/**
 * A mounted storage that holds the recorder's folders. Type 1 is an SD card, 2 a USB storage.
 */
public class StorageInfo {
	private String path;
	private int type;

	public StorageInfo(String path, int type) {
		this.path = path;
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public int getType() {
		return type;
	}
}
