/*
 * Shows a web page under a title. The caller passes both as the "title" and "url" intent extras.
 */
package com.dormeno.callrecorderpro;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;

public class NoticeActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);

		setTitle(getIntent().getStringExtra("title"));
		WebView webView = (WebView)findViewById(R.id.web_view);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
