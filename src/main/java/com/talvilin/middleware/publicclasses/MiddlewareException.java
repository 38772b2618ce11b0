/*
 * Checked exception that carries only a message, handed unchanged to the Exception constructor.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

@Keep 
public class MiddlewareException extends Exception {
    
    /**
     * Middleware Exception.
     */
    public MiddlewareException(String message) {
        
        super(message);
    }
}
