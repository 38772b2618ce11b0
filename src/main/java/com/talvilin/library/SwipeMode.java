/*
 * Enumerates the kinds of card swiper, with NONE for no swiper.
 */
package com.talvilin.library;

public enum SwipeMode {
	NONE,
	PAYSABER,
	WEPAY,
	WOOSIM,
	MAGTEK
}
