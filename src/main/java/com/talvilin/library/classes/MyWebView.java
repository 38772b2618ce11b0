package com.talvilin.library.classes;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every link the page follows inside the app's WebView instead of handing it to a browser.
 */
public class MyWebView extends WebViewClient {

	public MyWebView() {
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
