/*
 * Holds the result of a transaction request: a reference number, a result code, result text and an
 * error, each a string with only a getter.
 */
package com.talvilin.library.rest.models.transactions;

/**
 * Reply of POST transactions: the outcome of the request.
 */
public class ProcessTransactionResponse {

    private String refnum;
    /**
     * The underscore name is kept as it stands, and the getter follows it as getResult_code.
     */
    private String result_code;
    private String result;
    private String error;

    public String getRefnum() {
        return refnum;
    }

    public String getResult_code() {
        return result_code;
    }

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
