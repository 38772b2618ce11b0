/*
 * Stand-in for the ZBar Android scanner library's ZBarScannerActivity: the camera screen that
 * reads a barcode. The code scanned is the one the person running supplies in the system property
 * barcode.scan: the screen finishes with RESULT_OK and the code in the extra SCAN_RESULT (what
 * Product_Selection and Product_Category_Activity read), or with RESULT_CANCELED when the
 * property is unset, as when the user backs out of the camera.
 */
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ZBarScannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = System.getProperty("barcode.scan");
        if (code == null || code.length() == 0) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        }
        finish();
    }
}
