/*
 * Holds a transaction's terminal type, entry mode and contactless flag as plain strings with
 * getters and setters.
 */
package com.talvilin.library.rest.models.transactions;

public class TerminalDetail {

    private String type;
    private String entrymode;
    private String contactless;

    /**
     * Package-private, so only classes in this package can create one, and values are stored as
     * given, null included.
     */
    TerminalDetail(String type, String entrymode, String contactless) {
        this.type = type;
        this.entrymode = entrymode;
        this.contactless = contactless;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntrymode() {
        return entrymode;
    }

    public void setEntrymode(String entrymode) {
        this.entrymode = entrymode;
    }

    public String getContactless() {
        return contactless;
    }

    public void setContactless(String contactless) {
        this.contactless = contactless;
    }
}
