/*
 * Shows one item from the extras title, link, description and OPEN_LINK_IN_APP: the title in the
 * action bar and, in a WebView, the description as HTML, or the page at link when OPEN_LINK_IN_APP
 * is true.
 */
package com.mivorio.dev73510.app194908;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;

public class RSSContentActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		WebView webView = new WebView(this);
		setContentView(webView);
		getSupportActionBar().setTitle(intent.getStringExtra("title"));
		if (intent.getBooleanExtra("OPEN_LINK_IN_APP", false)) {
			webView.loadUrl(intent.getStringExtra("link"));
		} else {
			webView.loadDataWithBaseURL(intent.getStringExtra("link"), intent.getStringExtra("description"),
					"text/html", "utf-8", null);
		}
	}
}
