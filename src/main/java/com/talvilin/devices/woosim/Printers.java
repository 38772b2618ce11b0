/*
 * Two printer constants, WEPAY and R240, for choosing a printer type.
 */
package com.talvilin.devices.woosim;

public enum Printers {
	WEPAY,
	R240
}
