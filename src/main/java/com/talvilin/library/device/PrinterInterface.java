/*
 * Declares PrinterInterface as an empty extension of AbstracePrinterInterface.
 */
package com.talvilin.library.device;

public interface PrinterInterface extends AbstracePrinterInterface {}
