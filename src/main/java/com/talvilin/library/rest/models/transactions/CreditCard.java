/*
 * Holds the card number and expiration that go inside a transaction request; both are plain
 * strings, with no check on format or length.
 */
package com.talvilin.library.rest.models.transactions;

/**
 * Card block of a TransactionBody. expiration is MMYY.
 */
public class CreditCard {

    private String number;
    /**
     * Kept as text, so a leading zero in the month is not lost.
     */
    private String expiration;

    public CreditCard(String number, String expiration) {
        this.number = number;
        this.expiration = expiration;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }
}
