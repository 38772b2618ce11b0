/*
 * Holds the single status value returned after asking the gateway to email a transaction receipt.
 */
package com.talvilin.library.rest.models;

/**
 * Reply of POST transactions/{trans_id}/send.
 */
public class EmailReceiptResponse {

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
