/*
 * Displays an HTML receipt from the "receipt" extra in a WebView and closes when the clear button
 * is pressed.
 */
package com.talvilin.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

public class ReceiptWebView extends Activity
{
    private final String TAG = ReceiptWebView.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receipt_web_view);

        Bundle extras = this.getIntent().getExtras();
        String htmltext = extras.getString("receipt");

        WebView wv_receipt = (WebView) findViewById(R.id.wv_receipt);

        // The receipt string is rendered as HTML in UTF-8 with no base URL.
        wv_receipt.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);

        ImageButton ibtn_clear_receipt = (ImageButton) findViewById(R.id.btn_receipt_clear);
        View.OnClickListener oclr = new ClearReceiptBtnListener();

        ibtn_clear_receipt.setOnClickListener(oclr);
    }

    /**
     * Clearing only finishes this activity, returning to the screen that opened it.
     */
    private class ClearReceiptBtnListener implements View.OnClickListener
        {
        public void onClick(View v)
        {
            finish();
        }
    }
}
