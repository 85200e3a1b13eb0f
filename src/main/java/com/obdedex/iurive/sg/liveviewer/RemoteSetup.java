/*
 * Builds its only view in code, a WebView filling the activity, and loads the URL from the
 * starting Intent once, on creation.
 */
package com.obdedex.iurive.sg.liveviewer;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The recorder's own web setup page (the extra REMOTE_URL), shown in a WebView.
 */
public class RemoteSetup extends Activity {
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("REMOTE_URL");
		Log.i("remote_set", "load : " + url);
		webView = new WebView(this);
		// WebView runs page scripts only when this is on; it is off by default.
		webView.getSettings().setJavaScriptEnabled(true);
		// the setup pages' links open here, not in a browser
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(url);
	}
}
