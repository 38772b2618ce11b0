/*
 * Builds the request body for running a transaction: a command string, the nested CreditCard and
 * an amount, each of which can be replaced after construction.
 */
package com.talvilin.library.rest.models.transactions;

/**
 * JSON body of POST transactions.
 */
public class TransactionBody {

    private String command;
    /**
     * Held by reference, so later changes to the same CreditCard object show in this body.
     */
    private CreditCard creditcard;
    /**
     * The amount is text, so its formatting, such as the number of decimal places, is left to
     * whoever builds the body.
     */
    private String amount;

    public TransactionBody(String command, CreditCard creditcard, String amount) {
        this.command = command;
        this.creditcard = creditcard;
        this.amount = amount;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public CreditCard getCreditcard() {
        return creditcard;
    }

    public void setCreditcard(CreditCard creditcard) {
        this.creditcard = creditcard;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
