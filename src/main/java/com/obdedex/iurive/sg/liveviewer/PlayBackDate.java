/*
 * Carries a single year through an Intent as a Parcelable: writeToParcel writes one int and
 * CREATOR reads it back, so the two must change together.
 */
package com.obdedex.iurive.sg.liveviewer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The date a playback starts from, handed to LiveView as the extra "PlayBackDate".
 */
public class PlayBackDate implements Parcelable {
	private int year;

	public PlayBackDate(int year) {
		this.year = year;
	}

	public int getYear() {
		return year;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(year);
	}

	/**
	 * Android finds this static field by name to rebuild the object from a Parcel.
	 */
	public static final Parcelable.Creator<PlayBackDate> CREATOR = new Parcelable.Creator<PlayBackDate>() {
		public PlayBackDate createFromParcel(Parcel in) {
			return new PlayBackDate(in.readInt());
		}

		public PlayBackDate[] newArray(int size) {
			return new PlayBackDate[size];
		}
	};
}
