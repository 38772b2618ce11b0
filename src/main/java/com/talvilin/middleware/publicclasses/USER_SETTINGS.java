/*
 * Seven named user settings with no fields or methods, so each constant is just an identity.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

/**
 * User-adjustable settings.
 */
@Keep 
public enum USER_SETTINGS {
    
    LOGOS,
    TIP_ADJUST,
    MSR_DEBIT,
    EMV_DEBIT,
    CONTACT_EMV,
    CTLS_EMV,
    CARD_SELECT;
}
