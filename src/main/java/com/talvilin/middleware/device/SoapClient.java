/*
 * Base SOAP client. wrapInEnvelope builds a request from the current soapAction, a security token
 * and a body. sendAsync posts it on a new thread, which passes the reply to parseResponse and then
 * to the listener. Error replies go through handleSoapResponse, which picks a fault code and
 * string out of the text and calls onFault, or otherwise calls onHttpError. Subclasses override
 * these hooks, and every failure becomes a SoapException whose UE_ERROR code reaches
 * listener.onError.
 */
package com.talvilin.middleware.device;

import android.util.Log;

import com.talvilin.middleware.struct.UE_ERROR;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class SoapClient {

    protected final String endpointUrl;
    protected final String userName;
    protected final String password;
    protected final UpdateListener listener;
    /**
     * Set by a subclass before wrapInEnvelope runs; it also selects how SoapRequestThread handles
     * the reply.
     */
    protected String soapAction;

    public SoapClient(UpdateListener listener, String gatewayUrl, String userName, String password) {
        this.listener = listener;
        // Every request goes over HTTPS to this fixed path on the given gateway host.
        this.endpointUrl = "https://" + gatewayUrl + "/soap/gate/3EEFC704";
        this.userName = userName;
        this.password = password;
    }

    /**
     * Posts the message to the endpoint.
     * Returns the response body, or "handleError" once an error response has been handled.
     */
    private String sendRequest(String message, String url) throws SoapException {
        try {
            URL endpoint = new URL(url);
            logDebug("Posting to URL: " + endpoint.toString());

            // The request carries the security token, so its body is not logged
            logDebug("Writing Request");
            HttpURLConnection urlConnection = (HttpURLConnection) endpoint.openConnection();
            // The read timeout is one second under the configured timeout, so 30 seconds gives
            // 29000 ms. A configured value of 1 gives 0, which HttpURLConnection treats as no
            // timeout.
            urlConnection.setReadTimeout((ClientState.timeoutSeconds - 1) * 1000);
            urlConnection.setDoOutput(true);
            // Without a named charset, the writer encodes the message with the platform default.
            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
            out.write(message);
            out.flush();
            out.close();
            logDebug("Wrote Request (" + message.length() + " bytes)");

            BufferedReader in;
            boolean handleError = false;
            // getInputStream throws for HTTP error statuses. The error stream body is then read
            // and flagged for fault handling. If there is no error stream, the IOException is
            // rethrown to the outer handlers.
            try {
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            } catch (IOException e) {
                if (urlConnection.getErrorStream() == null) {
                    urlConnection.disconnect();
                    throw e;
                }
                in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                handleError = true;
            }

            String inputLine;
            StringBuilder responseBuilder = new StringBuilder();

            logDebug("Reading Response");

            try {
                while ((inputLine = in.readLine()) != null) {
                    // Each line is rejoined with a newline, so a non-empty body always ends in
                    // one.
                    responseBuilder.append(inputLine + "\n");
                }
            } finally {
                in.close();
            }
            String response = responseBuilder.toString();

            logDebug("Read response (" + response.length() + " bytes): [" + response + "]");

            // handleSoapResponse throws in every shown implementation. The "handleError" marker is
            // therefore returned only when an override returns normally.
            if (handleError) {
                String httpStatus = urlConnection.getHeaderField("X-Android-Response-Source");
                urlConnection.disconnect();
                logDebug("HTTP Status (" + httpStatus + ")");
                handleSoapResponse(httpStatus, response);
                return "handleError";
            }

            urlConnection.disconnect();
            return response;
        } catch (UnknownHostException ex) {
            throw new SoapException("Invalid hostname: " + ex.getLocalizedMessage(), UE_ERROR.GATEWAY_CONNECTION_ERROR);
        }
        catch (SocketTimeoutException ex){
        	logDebug("SocketTimeoutException " + ex.getLocalizedMessage());
            throw new SoapException("Timeout communicating with gateway: " + ex.getLocalizedMessage(), UE_ERROR.GATEWAY_CONNECTION_ERROR);
        }
        catch (MalformedURLException e) {
            throw new SoapException("Invalid hostname: " + e.getLocalizedMessage(), UE_ERROR.GATEWAY_CONNECTION_ERROR);
        } catch (IOException ex) {
        	logDebug("IOException " + ex.getLocalizedMessage());
            throw new SoapException("Error communicating with gateway: " + ex.getLocalizedMessage(), UE_ERROR.GATEWAY_CONNECTION_ERROR);
        }
    }

    protected String buildSecurityHeader() {
        // A new token is built from the stored credentials for each envelope.
        return new SecurityToken(userName, password).toXml();
    }

    protected String getEnvelopeHeader() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "xmlns:ns1=\"urn:talvilin\" " +
                "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
                "SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<SOAP-ENV:Body>";
    }

    protected String getEnvelopeFooter() {
        return "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    /**
     * Layout: the envelope and body open, then an ns1 element named after soapAction wraps the
     * security token and the content, then the closing tags follow. soapAction must be set first.
     */
    protected String wrapInEnvelope(String content) {
        return getEnvelopeHeader() +
                "<ns1:" + soapAction + ">" +
                buildSecurityHeader() +
                content +
                "</ns1:" + soapAction + ">" +
                getEnvelopeFooter();
    }

    protected void onFault(String faultCode, String faultString) throws SoapException {
        throw new SoapException(faultString);
    }

    protected void onHttpError(String httpStatus, String message) throws SoapException {
        throw new SoapException("HTTP Error (" + httpStatus + ")");
    }

    /**
     * Default for subclasses that don't extract a result from the reply.
     */
    protected String parseResponse(String responseBody) throws SoapException {
        return "";
    }

    public void sendAsync(final String message) {
        // Each call starts its own thread, so results and errors reach the listener on that
        // thread, not on the caller's.
        new SoapRequestThread(message).start();
    }

    /**
     * Given the response throws a SOAP exception.
     */
    protected void handleSoapResponse(String httpStatus, String response) throws SoapException {
        // Each tag must occur exactly once. For example,
        // "<faultcode>c</faultcode><faultstring>20030: Requested receipt not found</faultstring>"
        // yields code "c" and value "20030: Requested receipt not found", which ReceiptRenderer
        // maps to RECEIPT_NOT_FOUND.
        String[] parts = response.split("<faultcode>");
        if (parts.length == 2) {

            String code = parts[1].split("</faultcode>")[0];
            parts = response.split("<faultstring>");
            if (parts.length == 2) {
                String value = parts[1].split("</faultstring>")[0];
                logDebug("Found a soap fault");
                onFault(code, value);
            }
        }
        // Reached when no single fault pair is found or when onFault returns without throwing. The
        // raw body then goes to onHttpError.
        logDebug("didn't find a soap fault");

        onHttpError(httpStatus, response);
    }

    protected void logDebug(String message) {
        Log.d("SoapClient", message);
    }


    private class SoapRequestThread extends Thread {
        private final String requestBody;

        public SoapRequestThread(String message) {
            requestBody = message;
        }

        @Override
        public void run() {
            String response;
            try {
                response = sendRequest(requestBody, endpointUrl);
                // This marker means the error was already handled, so nothing more is reported.
                if (response == "handleError") {
                    return;
                }
                // Only renderReceiptByName replies are parsed and passed to onMessage. Any other
                // action is reported as UNHANDLED_ERROR.
                switch (soapAction) {
                    case "renderReceiptByName":
                        response = parseResponse(response);
                        listener.onMessage(response);
                        break;
                    default:
                        listener.onError(UE_ERROR.UNHANDLED_ERROR);
                }
            } catch (SoapException ex) {
                logDebug("SoapException: " + ex.getLocalizedMessage());
                ex.printStackTrace();
                // A SoapException from the request, the fault hooks or parsing ends as a single
                // onError call with its code.
                listener.onError(ex.getErrorCode());
            }


        }
    }
}
