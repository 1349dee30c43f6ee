/*
 * Activity whose whole content is one WebView created in code; it loads that address once, in
 * onCreate.
 */
package com.quamevo.push.client.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * H5 推送 (code 5) 打开的页面, 地址在 extra "html"
 */
public class QuamevoWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("html"));
	}
}
