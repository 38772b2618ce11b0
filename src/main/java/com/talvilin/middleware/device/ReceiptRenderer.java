/*
 * Requests a rendered receipt by transaction reference number through the SOAP client. It then
 * decodes the Base64 receipt from the reply and maps gateway fault strings to UE_ERROR codes.
 * requestReceipt sets the action, builds the escaped body and sends it on a background thread. The
 * receipt or the error arrives through the UpdateListener.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.Base64;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.IOException;

/**
 * Retrieves rendered receipts through the SOAP gateway
 */
public class ReceiptRenderer extends SoapClient {
    public ReceiptRenderer(UpdateListener listener, String gatewayUrl, String userName, String password) {
        super(listener, gatewayUrl, userName, password);
    }

    @Override
    protected String parseResponse(String responseBody) throws SoapException {
        // The opening return tag must split the body into exactly two parts. The text between that
        // tag and the closing tag is the Base64 receipt, which is decoded with the default
        // charset.
        String[] parts = responseBody.split("<renderReceiptByNameReturn xsi:type=\"xsd:string\">");
        if (parts.length != 2) throw new SoapException("Unable to parse body");
        parts = parts[1].split("</renderReceiptByNameReturn>");
        String receipt;
        try {
            receipt = new String(Base64.decode(parts[0]));
        } catch (IOException e) {
            throw new SoapException("Failed to parse body: " + e.getLocalizedMessage());
        }

        // An empty decoded receipt is treated as a format error rather than a success.
        if (receipt.length() == 0) throw new SoapException("Blank Receipt", UE_ERROR.RECEIPT_FORMAT_NOT_FOUND);
        return receipt;
    }

    @Override
    protected void onFault(String type, String value) throws SoapException {
        logDebug("Error retreiving receipt:  " + value);
        // Only these exact fault strings get specific codes. Any other string falls back to the
        // SoapException default code.
        switch (value) {
            case "20001: Specified transactions was not found.":

                throw new SoapException(value, UE_ERROR.TRANSACTION_NOT_FOUND);
            case "20030: Requested receipt not found":

                throw new SoapException(value, UE_ERROR.RECEIPT_NOT_FOUND);
            case "20031: Invalid content type":

                throw new SoapException(value, UE_ERROR.RECEIPT_FORMAT_NOT_FOUND);
            default:

                throw new SoapException(value);
        }
    }

    /**
     * Sends the message up asynchronously
     */
    public void requestReceipt(String refNum, String receiptName, String contentType) {
        // SoapRequestThread hands replies to parseResponse only for this action name, and
        // wrapInEnvelope reads it, so it must be set first.
        soapAction = "renderReceiptByName";
        String body = String.format("<RefNum xsi:type=\"xsd:string\">%s</RefNum>", escapeXml(refNum)) +
                String.format("<ReceiptName xsi:type=\"xsd:string\">%s</ReceiptName>", escapeXml(receiptName)) +
                String.format("<ContentType xsi:type=\"xsd:string\">%s</ContentType>", escapeXml(contentType));

        sendAsync(wrapInEnvelope(body));
    }

    // Escapes XML special characters so values cannot change the request structure
    private static String escapeXml(String value) {
        // Ampersand is replaced first so the entities added by later replacements aren't escaped
        // again; for example, "a<b" becomes "a&lt;b". A null value stays null, and String.format
        // then prints it as "null".
        if (value == null) return null;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    @Override
    protected void onHttpError(String httpStatus, String message) throws SoapException {
        // Any HTTP failure without a recognised fault becomes a generic message carrying the
        // default error code.
        logDebug("HTTP Error (" + httpStatus + "): " + message);
        throw new SoapException("Failed to retrieve receipt");
    }
}
