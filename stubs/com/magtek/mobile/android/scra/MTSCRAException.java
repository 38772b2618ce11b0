/*
 * Stand-in for the MagTek SCRA SDK's MTSCRAException: a checked exception MagTekSCRA throws for
 * a configuration it cannot take.
 */
package com.magtek.mobile.android.scra;

public class MTSCRAException extends Exception {

    public MTSCRAException(String message) {
        super(message);
    }
}
