/*
 * Stand-in for the StarIO SDK's Util: the status helpers the unused WiFiPort calls.
 */
package com.starmicronics.stario;

class Util {

    /**
     * Extra time the printer needs to end a checked block for its security setting; 0 keeps the
     * port's own timeout, which the stand-in always does.
     */
    static int CheckBtnSecuriyTimeout(byte[] securitySetting, int timeout) {
        return 0;
    }

    /**
     * Reads the print-end counter from a counter reply (1B 1D 03 00 00 00 counter 00) in buf;
     * -1 when buf holds none.
     */
    static int CheckETBCounterStatus(byte[] buf) {
        for (int i = 0; i + 7 < buf.length; i++) {
            if (buf[i] == 0x1B && buf[i + 1] == 0x1D && buf[i + 2] == 0x03
                    && buf[i + 3] == 0 && buf[i + 4] == 0 && buf[i + 5] == 0 && buf[i + 7] == 0) {
                return buf[i + 6];
            }
        }
        return -1;
    }

    /** A status with no status bytes counts as offline. */
    static void BuildParsedStatus(StarPrinterStatus status) {
        status.offline = status.rawLength == 0;
    }
}
