package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

/**
 * A collection of possible states the Middleware may currently be in.
 */
@Keep
public enum MIDDLEWARE_STATUS {

    /**
     * Reordering constants changes their ordinal() values and the order of values().
     */
    OK,

    NEEDS_UPDATE,

    CHECKING,

    MIDDLEWARE_NEEDS_UPDATE,

    CASTLES_NEEDS_UPDATE;

}
