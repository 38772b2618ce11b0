/*
 * Enumerates the card-swipe modes, with NONE meaning no swiping.
 */
package com.talvilin.library.device;

public enum SwipeMode
{
    NONE, PAYSABER, WEPAY, WOOSIM, MAGTEK;

}
