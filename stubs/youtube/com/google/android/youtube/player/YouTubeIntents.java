// Stand-in for com.google.android.youtube.player.YouTubeIntents of the YouTube Android Player API
// library, which no package registry serves. Only the member the app calls.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {
	private YouTubeIntents() {
	}

	/**
	 * The intent that hands the video at videoUri (a content:// Uri) to the YouTube app for
	 * upload.
	 */
	public static Intent createUploadIntent(Context context, Uri videoUri) {
		if (videoUri == null || !"content".equals(videoUri.getScheme()))
			throw new IllegalArgumentException("videoUri must be a content:// Uri");
		return new Intent(Intent.ACTION_SEND).setType("video/*")
				.putExtra(Intent.EXTRA_STREAM, videoUri)
				.setPackage("com.google.android.youtube");
	}
}
