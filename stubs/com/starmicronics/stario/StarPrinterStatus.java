/*
 * Stand-in for the StarIO SDK's StarPrinterStatus: the status bytes a Star printer answers with
 * (raw, rawLength) and what Util.BuildParsedStatus reads from them (offline). Only the unused
 * WiFiPort refers to it.
 */
package com.starmicronics.stario;

public class StarPrinterStatus implements Cloneable {

    public boolean offline;
    public byte[] raw = new byte[9];
    public int rawLength;

    @Override
    public StarPrinterStatus clone() {
        try {
            StarPrinterStatus copy = (StarPrinterStatus) super.clone();
            copy.raw = raw.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
