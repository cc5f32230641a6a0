/*
 * A screen with one WebView, whose page and title subclasses set by calling loadUrl.
 */
package com.uc.radiopalavradefefm;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class WebviewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
	}

	/**
	 * Call only after onCreate, because findViewById finds nothing before the layout is set.
	 */
	public void loadUrl(String url, String title) {
		setTitle(title);
		WebView webView = (WebView) findViewById(R.id.webView1);
		webView.loadUrl(url);
	}
}
