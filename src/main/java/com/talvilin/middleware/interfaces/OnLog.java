/*
 * Callback pair that receives plain log messages and trace messages as strings.
 */
package com.talvilin.middleware.interfaces;

import android.support.annotation.Keep;

@Keep
public interface OnLog {
    void onLog( String message );
    void onLogTrace( String message );
}
