/*
 * Writes each message to the Android system log at debug level, under the tag the caller passes.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;
import android.util.Log;

import com.talvilin.middleware.interfaces.OnLog;

@Keep
public class UELog {
    
    private final static boolean LOG_ENABLED = true;
    
    private OnLog logger;
    
    public UELog(OnLog logger) {
        this.logger = logger;
    }
    
    public void log(String tag, String message) {
        Log.d(tag, message);
    }
}
