/*
 * Lists the possible transaction outcomes, each holding a short display label and a longer
 * explanation set once by the constructor.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

/**
 * Possible results of a transaction.
 */

@Keep
public enum TRANS_RESULT {

    /**
     * Arguments run label first, then explanation.
     */
    APPROVED("Approved", "The transaction was approved by he host and the card agreed."),
    DECLINED("Declined, ", "The transaction was declined by the host or card disagreed."),
    ERROR("Error", "There was an error processing the transaction."),
    PARTIAL_APPROVAL("Partial Approval", "The transaction was partially approved."),
    TIMEOUT("Timed out", "Gateway could not be reached.");

    private String result;
    private String explain;

    TRANS_RESULT(String result, String explain) {
        this.result = result;
        this.explain = explain;
    }

}
