/*
 * Each constant pairs a fixed name with one display string, and the constants fall into two
 * groups. The first group is produced only on the app side. Constants in the second group are
 * found by name from MiddlewareError. Enum.valueOf throws IllegalArgumentException when no
 * constant has the given name, so renaming or removing a constant in the second group breaks the
 * mapping for that error at run time rather than at compile time. @Keep stops Android code
 * shrinking from removing or renaming the enum, which the name lookup depends on.
 */
package com.talvilin.middleware.struct;

import android.support.annotation.Keep;

/**
 * Errors the middleware reports to the app, through UEMiddlewareInterface.onError and
 * UEMTransactionResult.getError. Every internal MiddlewareError has a constant of the same name
 * here (MiddlewareErrorHandler.toUserError maps by name); the others exist only on this side.
 * toString() gives the constant's name and text a description that can be shown to the user.
 */
@Keep
public enum UE_ERROR {

    // Reported only to the app
    NO_ERROR("No error"),
    /**
     * The description tells the user to disconnect first, so this fits requests that need the
     * device to be idle, not connection failures.
     */
    DEVICE_CONNECTED("The device is connected or updating, disconnect it first"),
    DEVICE_DISCONNECTED("The device was disconnected"),
    TIMEOUT_MIDDLEWARE("The transaction timed out in the middleware"),
    TRANSACTION_ALREADY_IN_PROCESS("A transaction is already in process"),
    TRANSACTION_NOT_FOUND("The transaction was not found"),
    RECEIPT_NOT_FOUND("The receipt was not found"),
    RECEIPT_FORMAT_NOT_FOUND("The receipt format is not supported"),
    /**
     * Unlike UPDATE_ALREADY_STARTED further down, this name has no counterpart among the names
     * mapped from MiddlewareError.
     */
    UPDATING("The device is updating, please wait"),

    // Same names as MiddlewareError
    NO_UPDATE_CONDITIONS_MET("No update conditions were met"),
    NO_MERCH_CAPABILITIES("No merchant capabilities could be found, EMV disabled"),
    MERCHANT_NOT_CAPABLE("Merchant capabilities are not consistent with the requested setting"),
    MP200_DEVICE_RESET("The MP200 will reset"),
    MP200_HOST_CANCEL("Transaction cancel was sent to the MP200"),
    FORMATTING_EXCEPTION("Wrong formatting"),
    /**
     * MiddlewareErrorHandler.handleException only logs exceptions that carry HANDLED and does not
     * send them. Through that path the app therefore does not receive this value, but the constant
     * must still exist for the name mapping.
     */
    HANDLED("Handled internally"),
    UPDATE_ALREADY_STARTED("An update has already started, wait for it to complete and try again"),
    HTTP_CONNECTION_ERROR("HTTP connection error, check your internet connection"),
    HTTP_GENERAL_ERROR("Connected, but another HTTP error occurred"),
    ERROR_DECODING_MP200("Error decoding the MP200 response"),
    /**
     * UpdateTaskErrorHandler treats this code specially: it cancels the running update before the
     * error is reported.
     */
    CONNECTION_LOST("The connection to the MP200 was lost"),
    CONNECTION_FAILED("Could not connect to the MP200"),
    /**
     * LRC_ERROR covers a malformed data packet, while LRC_ERROR_B covers a failed command
     * checksum. They are separate errors with separate descriptions.
     */
    LRC_ERROR("Malformed MP200 data packet"),
    GATEWAY_RESULTS_NULL("No results from the gateway"),
    MP200_TRANSACTION_ERROR("Transaction error"),
    TRANSACTION_CARD_ERROR("Transaction terminated (card error)"),
    TRANSACTION_CARD_REMOVED("Transaction terminated (card removed)"),
    UNKNOWN_A_ERROR("Unknown transaction error from the MP200"),
    REFNUM_REQUIRED("Transaction RefNum required for command"),
    SECURITY_ERROR("MP200 security error"),
    LRC_ERROR_B("MP200 command checksum (LRC) failed"),
    INVALID_COMMAND("Invalid command"),
    INVALID_PARAMETER("Invalid parameter"),
    INVALID_FILE("Invalid file"),
    UNKNOWN_B_ERROR("Unknown command error from the MP200"),
    MP200_SYSTEM_ERROR("MP200 system error"),
    MP200_TAMPERED("MP200 tampered"),
    UNKNOWN_F_ERROR("Unknown system error from the MP200"),
    MIDDLEWARE_NEEDS_UPDATE("The middleware needs an update"),
    CASTLES_NEEDS_UPDATE("The MP200 needs an update"),
    UPDATE_FILE_NOT_FOUND("Update file not found"),
    MANIFEST_OUT_OF_SYNC("Update manifest out of sync"),
    GATEWAY_TEMPORARILY_OFFLINE("Gateway temporarily offline. Please try again shortly."),
    UNABLE_TO_RESTART_TRANSACTION("Transaction failed, unable to restart"),
    INVALID_MP200_INPUT_PARAMETER("Invalid input parameter"),
    UPDATE_FILE_NOT_FOUND_GATEWAY("Update file not found on the gateway"),
    GATEWAY_404_NOT_FOUND("Gateway: 404 Not Found"),
    GATEWAY_COMMUNICATION_ERROR("Error communicating with the gateway"),
    NULL_FIELD("A required field was missing"),
    REPORT_THIS_ERROR("An error that should not happen, please report it"),
    INVALID_ENTRY_METHOD("The card entry method could not be read, the transaction will fail"),
    GENERAL_IO_EXCEPTION("Input/output error"),
    INVALID_CONDITION("An unexpected condition occurred, please report it"),
    BT_ERROR_WRITING("Error writing to the Bluetooth connection"),
    BT_ERROR_CLOSING_SOCKET("Error closing the Bluetooth connection"),
    SHA_256_HASH_ERROR("SHA-256 hashing failed"),
    UPDATE_PARAMETER_MISSING("A required update parameter is missing"),
    NO_ERROR_FINISH("The transaction was called to finish"),
    GENERAL_EXCEPTION_CAUGHT("An unexpected error occurred"),
    UNHANDLED_ERROR("Unhandled error, please report it"),
    UNHANDLED_EXCEPTION("Unhandled error, the transaction will be cancelled"),
    UNHANDLED_EXCEPTION_CAUGHT("Unhandled error caught, please report it"),
    ALREADY_STARTED("This process has already started, please wait for it to finish"),
    INVALID_UPDATE_PARAMETER("The selected configuration is not available for this account"),
    USER_INPUT_EXCEPTION("The input contains an invalid or missing parameter"),
    TIMEOUT_GATEWAY("Gateway connection timed out, check your internet connection"),
    BAD_SWIPE("Bad swipe"),
    GATEWAY_CONNECTION_ERROR("Connection to the gateway failed"),
    INVALID_AMOUNT("Invalid amount"),
    NOT_CONNECTED("Device not connected"),
    TRANSACTION_CANCEL_BUTTON("Transaction terminated by pressing the Cancel button"),
    /**
     * The retry count belongs only to the display text. Nothing in this enum counts swipe
     * attempts.
     */
    INVALID_MAG_STRIPE("Transaction terminated (invalid magnetic stripe data after 3 tries)"),
    TRANSACTION_INVALID_PIN("Invalid PIN"),
    LOW_BATTERY("Low battery"),
    NOT_ENOUGH_SPACE_FOR_UPDATE("Not enough free space for the update"),
    MP200_COMMAND_TIMEOUT("The MP200 timed out waiting for a command"),
    TRANSACTION_REQUESTS_CHANGE_INTERFACE("Transaction cannot be completed on this interface. Please change interface."),
    UPDATE_FAILED("Update failed"),
    USB_CONNECTION_CLOSED("The USB connection was closed, please reconnect"),
    GATEWAY_401_UNAUTHORIZED("Not authorized to perform this action"),
    INVALID_TERMINAL_CONFIG("The terminal configuration is invalid"),
    BAD_JSON("Invalid JSON or parameter"),
    NO_DEVICES_FOUND("No MP200 device was found"),
    ALREADY_CONNECTED("Already connected, please disconnect first"),
    INVALID_KEY("The device has an invalid key"),
    USER_REQUESTED_REBOOT("A reboot was requested");

    /**
     * Description of the error, for display.
     */
    public final String text;

    UE_ERROR(String text) {
        this.text = text;
    }
}
