/*
 * Enumerates the steps a transaction can report: start, finalizing for each entry kind, gateway
 * commands and partial approvals. Each step is paired with a readable description held in the
 * public text field.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

/**
 * Transaction statuses with a readable description.
 */

@Keep
public enum TRANS_STATUS {

    TRANSACTION_REQUESTS_CHANGE_INTERFACE("The transaction must change interface"),
    TRANSACTION_USER_REQUESTED_CANCEL("The user requested to cancel the transaction"),
    TRANSACTION_CARD_REMOVED("Card was removed before transaction completed"),
    TRANSACTION_CANCEL_REQUESTED("Transaction cancel was sent to the MP200"),
    TRANSACTION_IDLE("Transaction state is idle"),
    TRANSACTION_STARTING("Transaction is starting"),
    TRANSACTION_STARTED("Transaction has been started"),
    /**
     * There is one finalizing constant for each entry kind: manual, contactless, dipped, swiped
     * and refund.
     */
    TRANSACTION_FINALIZING_MANUAL("Finalizing manually keyed transaction"),
    TRANSACTION_FINALIZING_CONTACTLESS("Finalizing contactless transaction"),
    TRANSACTION_FINALIZING_DIPPED("Finalizing contact transaction"),
    TRANSACTION_FINALIZING_SWIPED("Finalizing swiped transaction"),
    TRANSACTION_FINALIZING_REFUND("Finalizing refund transaction"),
    TRANSACTION_FINISHED("Transaction has finished"),
    TRANSACTION_CANCELLED("Transaction has been cancelled"),
    TRANSACTION_FINISHING("Finishing and cleaning up the Transaction"),

    /* Authorization commands */
    AUTHORIZING_ICC("Authorizing issuer data with ICC"),
    /**
     * These constants name the gateway request being sent, and their text quotes the command, such
     * as cc:authonly.
     */
    SENDING_AUTH_ONLY("Sending cc:authonly to the gateway"),
    SENDING_CC_DECLINE("Sending cc:decline to the gateway"),
    SENDING_ADJUST("Sending adjust command to the gateway"),
    SENDING_CAPTURE("Sending capture command to the gateway"),
    SENDING_CC_CREDIT("Sending cc:credit to gateway"),
    SENDING_AUTHORIZATION_GATEWAY("Sending Authorization Request to the Gateway"),
    SENDING_VOID_RELEASE("Sending void:release Authorization Request to the Gateway"),
    SENDING_RECEIPT_REQUEST("Sending receipt request to the gateway"),

    /* Partial Approvals */
    RECEIVED_PARTIAL_WAITING_USER("Received Partial Approval from the gateway, waiting on the user"),
    RECEIVED_PARTIAL_APPROVAL("Received Partial Approval from the Gateway"),
    RECEIVED_PARTIAL_APPROVAL_RESULTS("Received partial approval results from the customer"),

    /* Other */
    RECEIVED_RESULTS_FROM_GATEWAY("Received results from the gateway"),

    /**
     * The semicolon ends the constant list, so a new constant goes before this line or the
     * semicolon moves to it.
     */
    TRANSACTION_STARTED_ON_READER("Transaction started, please complete payment on the MP200 reader");


    /**
     * text is public and not final, and each enum constant is one shared instance, so assigning it
     * changes the description for every user of that constant.
     */
    public String text;
    TRANS_STATUS(String text) {
        this.text = text;
    }

}
