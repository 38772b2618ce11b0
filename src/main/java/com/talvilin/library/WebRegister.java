/*
 * Hosts a WebView that opens a registration page, with JavaScript enabled and a MyWebView client
 * attached. onCreate checks the boolean resources isEMerchant, isBanquest and isAstro in that
 * order and loads the URL string for the first one that is true. If none is true it falls back to
 * register_website. onKeyDown uses the same webview field to step back through page history.
 */
package com.talvilin.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.talvilin.library.classes.MyWebView;

public class WebRegister extends Activity {
	
	/**
	 * Set in onCreate; onKeyDown calls it without a check, so it relies on onCreate having run.
	 */
	WebView webview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_registration);
		
		webview = (WebView) findViewById(R.id.webview);
		webview.setWebViewClient(new MyWebView());
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		if (getResources().getBoolean(R.bool.isEMerchant)) {
			webview.loadUrl(getString(R.string.register_eMerchant_website));
		} 
		else if(getResources().getBoolean(R.bool.isBanquest))
		{
			webview.loadUrl(getString(R.string.register_banquest));
		}
		else if(getResources().getBoolean(R.bool.isAstro))
		{
			webview.loadUrl(getString(R.string.register_astro));
		}
		else {
			webview.loadUrl(getString(R.string.register_website));
		}
	}
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page when the WebView has history. Otherwise the default
        // handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	
}
