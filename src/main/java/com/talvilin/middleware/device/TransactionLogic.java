/*
 * Runs one card payment from request to result, between the calling app (middlewareInterface), the
 * card reader (reached through deviceLink) and the payment gateway (GatewayClient).
 * startTransaction checks the request, then either sends a void, capture or adjust straight to the
 * gateway or starts a card read. Reader callbacks such as onGoOnline and the offline approval and
 * decline handlers, and the gateway callback onResult, move the transaction on. The finalize
 * methods hand gateway outcomes back to the reader, and finishTransaction then builds a
 * UEMTransactionResult, calls cleanup and reports it. Most state lives in static ClientState
 * fields: ClientState.command tells onResult how to treat a reply, ClientState.transStatus decides
 * what cancelTransaction does, and a Timer set from the middleware timeout cancels any transaction
 * that has not begun finishing.
 */
package com.talvilin.middleware.device;

import android.util.Log;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.MiddlewareException;
import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.publicclasses.UEMConstants.CardEntryMode;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.HexDump;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

class TransactionLogic extends DefaultTransactionHandler implements ResponseHandler, TransactionListener {

    private final String TAG = TransactionLogic.class.getSimpleName();
    private final boolean debugMode = false;
    final int retryLimit = 1;
    final int maxAttempts = 2;
    private final OnLog logListener;
    private final UEMiddlewareInterface middlewareInterface;
    private final UpdateListener deviceLink;
    /**
     * amount is the request amount after validateAmounts strips commas and dollar signs; tip and
     * tax are the request strings unchanged. prepareTransaction copies invoice and refNum, and
     * checkNeedsMoreProcessing replaces refNum with the gateway's UMrefNum. cleanup nulls all of
     * these except amount.
     */
    private String amount, invoice, refNum, tip, tax;
    /**
     * Created on first use by whichever send path runs first, some with the log listener and some
     * without. onIccOfflineDecline replaces it when the gateway has not failed. cleanup never
     * clears it, so it is reused by later transactions.
     */
    private GatewayClient requester;
    /**
     * Copied from ClientState.host by prepareTransaction, re-read by sendAuthRequest when null,
     * and cleared by cleanup.
     */
    private String host;
    /**
     * The request map from the last startTransaction; restartTransaction replays it with the saved
     * swipeOnly and hasPin.
     */
    private HashMap<String, String> savedRequest;
    /**
     * resultsSent marks that a settlement step (capture, adjust, void or decline) has gone out, so
     * it is not sent twice. cancelRequested tells onResult that the next reply is a settlement
     * reply. cancelPending records a waiting cancel, and confirmCancel acts only when it is set.
     * gatewayFailed stops onIccOfflineDecline from voiding. doubleTapStarted keeps
     * onNfcOfflineDecline from calling onResponse. cleanup resets all of these except hasPin and
     * swipeOnly.
     */
    private boolean isMagSwipe, resultsSent, hasPin, swipeOnly, doubleTapStarted = false, cancelPending, cancelRequested, gatewayFailed, isFallback;
    private int entryMethod = -1;
    /**
     * Built on the first log call from ClientState's log listener, not from the constructor's
     * logListener, and shared by all four log overrides.
     */
    private LogHelper logger;
    /**
     * Task of the current middleware timeout. finishTransaction, cancelTransaction and
     * checkPartialAuth cancel it, and startTimeoutTimer replaces it.
     */
    TimerTask timeoutTask;
    private Timer timeoutTimer;

    /**
     * Only stores the callbacks and the entry method; no transaction state exists until
     * startTransaction runs.
     */
    TransactionLogic(int entryMethod, UEMiddlewareInterface uemback, OnLog logCallback, UpdateListener update, StatusCallback statusCallback) {
        this.middlewareInterface = uemback;
        this.entryMethod = entryMethod;
        this.logListener = logCallback;
        this.deviceLink = update;
    }

    /**
     * Builds the gateway request for the 9F39 values onGoOnline routes here (1, 2, 80, 90, 91),
     * for unencrypted reads and for reads without tag data. Fixed defaults go in first,
     * ClientState.transInfo is merged over them, and the card fields plus transInfo's invoice,
     * command, tip and tax are written last, so they win. Example: a transInfo timeout of 60 sends
     * 60 instead of 30, while any magswipe key in transInfo is replaced by the card's track data.
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, String> buildTransInfoFromCard(DeviceResponse in, HashMap<String, String> authTags, String request) {
        logDebug("\nGenerating Trans Info with Mag/tag fields = " + describeFields(in.getDeviceFields()));

        // Only sets ClientState.pinEntered and never clears it; the trigger is tag 99 among the
        // device fields.
        if (in.getDeviceFields().containsKey("99"))//Check pin for supported tags
            ClientState.pinEntered = true;

        HashMap<String, String> out = new HashMap<>();
        String trackData = in.getTrackData();

        ClientState.lastAuthTags = authTags;
        try {
            // The device fields go in as a JSON object string. If that conversion throws, the
            // request is sent without an iccdata key.
            out.put("iccdata", new JSONObject(in.getDeviceFields()).toString());
        } catch (Exception e) {
        }
        out.put("amount", amount);
        out.put("pin", ClientState.apiPin);
        out.put("key", ClientState.apiKey);
        logDebug(TAG, "Key used = " + (ClientState.apiKey == null ? "null" : "****"));
        out.put("software", "Android Middleware Test");
        out.put("timeout", "30");
        logDebug(TAG, "MagSwipe = " + (trackData == null ? "null" : "****"));
        out.putAll(ClientState.transInfo);
        out.put("magswipe", trackData);
        out.put("isEncrypted", "false");
        out.put("KSN", in.getKsn());
        // These keys are read from transInfo by name rather than left to the merge above, so each
        // is present even when transInfo lacks it, holding a null value.
        out.put("invoice", ClientState.transInfo.get("invoice"));
        out.put("command", ClientState.transInfo.get("command"));
        out.put("tip", ClientState.transInfo.get("tip"));
        out.put("tax", ClientState.transInfo.get("tax"));

        return out;
    }

    /**
     * Builds the request for chip reads (9F39 5 or 95) and for unlisted 9F39 values. The tags go
     * as JSON in iccdata and the command comes from ClientState.command. amount, tip, tax and
     * invoice come from the fields set by validateAmounts and prepareTransaction, and target holds
     * the host passed in. Unlike buildTransInfoFromCard, nothing from transInfo is merged.
     */
    private HashMap<String, String> buildGatewayRequest(HashMap<String, String> tags, DeviceResponse in, String request) {
        HashMap<String, String> out = new HashMap<>();

        String amountString = amount;

        // Created here without a log listener when no send has happened yet.
        if (requester == null)
            requester = GatewayClient.create(this, null);

        String tlv = requester.tagsToJson(tags).toString();

        out.put("target", request);

        logDebug(TAG, "Key used = " + (ClientState.apiKey == null ? "null" : "****"));
        out.put("software", "Android Middleware Test");
        out.put("command", ClientState.command);
        out.put("amount", amountString);
        out.put("tip", tip);
        out.put("tax", tax);
        out.put("timeout", "30");
        out.put("invoice", invoice);
        out.put("iccdata", tlv);
        out.put("magswipe", in.getTrackData());
        logDebug(TAG, "MagSwipe = " + (in.getTrackData() == null ? "null" : "****"));
        out.put("KSN", in.getKsn());
        // The boolean is concatenated into a string, so the value is "true" or "false".
        out.put("iscontactless", in.isCardPresent() + "");
        return out;
    }

    /**
     * Sends the settlement step after an offline chip decline. isVoid true voids an approved
     * authorization by ClientState.refNum; false reports the decline. Either way resultsSent
     * blocks a second settlement. requester must already exist, and onIccOfflineDecline creates it
     * just before calling.
     */
    private void handleVoidOrDecline(DeviceResponse in, boolean isVoid) {
        if (isVoid) {
            setTransStatus(TRANS_STATUS.SENDING_VOID_RELEASE);
            // cancelRequested stays false for the void. onResult catches void:release replies
            // before its cancelRequested check, unless the entry mode is MANUAL.
            ClientState.command = "void:release";
            cancelRequested = false;
            ClientState.getInstance();
            requester.sendVoidRelease(in, ClientState.transInfo, ClientState.refNum);
        } else {
            // With command cc:decline, onResult's decline branch takes the gateway reply, stores
            // it and finishes.
            ClientState.command = "cc:decline";
            cancelRequested = true;
            setTransStatus(TRANS_STATUS.SENDING_CC_DECLINE);
            requester.sendDecline(in, ClientState.transInfo);
        }
        resultsSent = true;
    }

    /**
     * Synchronized on this object, the same lock userRequestedCancel and userRemovedCard take, so
     * status changes from different threads run one at a time, and a cancelTransaction started
     * from here runs while holding it. IDLE only logs. A user cancel marks
     * ClientState.userRequestedCancel and then, like card removal, goes straight into
     * cancelTransaction. Every other status reaches the app as status text.
     */
    private synchronized void setTransStatus(TRANS_STATUS activity) {
        ClientState.setTransStatus(activity);
        logInfo("Transaction Progress Changed:" + activity.text);
        switch (activity) {
            case TRANSACTION_IDLE:
                break;
            case TRANSACTION_USER_REQUESTED_CANCEL:
                logInfo("updateTransactionStatus(): " + activity);
                ClientState.userRequestedCancel = true;
                // falls through
            case TRANSACTION_CARD_REMOVED:
                cancelTransaction();
                break;
            default:
                notifyStatus(activity.text);
                break;
        }
    }

    /**
     * Sends the continue-contactless-payment command carrying the gateway result, the status
     * message and the tag 8A value. A failure to build the command goes to handleException.
     */
    private void finalizeContactless(String result, HashMap<String, String> transresults, String message, String tag8A) {
        logInfo("Finalize Contactless Transaction Called");
        try {
            sendToDevice(CommandFactory.buildContinueNfcPayment(result, message, tag8A));
        } catch (MiddlewareErrorException e) {
            logDebug("Except in finalizeContactlessTransaction");
            handleException(e);
        }
    }

    /**
     * Last step after onResult finds no more processing. onResult passes the raw gateway response
     * as status and the UMstatus field as result. Contactless and swipe modes hand off to their
     * own finishers. For other modes, a non-empty UMiccdata goes back to the card through
     * finalizeIccTransaction; otherwise the offline check runs and the reader gets the result.
     */
    private void finalizeTransaction(HashMap<String, String> transResultMap,
                                     String status, String result) {
        logDebug("Finally processing transaction");
        switch (ClientState.entryMode) {
            case ICC_CTLS:
            case MSD_CTLS:
                finishContactless(transResultMap, null);
                return;
            case MSR_SWIPED:
            case FALLBACK_NOAPPS:
            case FALLBACK_NOREAD:
                finishMagSwipe(transResultMap);
                return;
            default:
                String iccData = transResultMap.get("UMiccdata");
                if (iccData != null && iccData.length() > 0) {
                    try {
                        logDebug("Finalizing transaction with ICC");
                        finalizeIccTransaction(iccData, result);
                    } catch (MiddlewareErrorException e) {
                        logDebug("Error while finalizing the ICC Transaction");
                        handleException(e);
                    }
                    return;
                }
                try {
                    // When checkGatewayOffline returns true it has already finished the reader
                    // side, so nothing more is sent here.
                    if (checkGatewayOffline(result, status, transResultMap)) {
                        logDebug("Gateway check true, gateway down");
                        return;
                    }
                    finalizeWithMp200(transResultMap, null);
                } catch (MiddlewareErrorException e) {
                    handleException(e);
                }
        }
    }

    /**
     * Sends the issuer response to the card in the chip-authorization command. Status moves to
     * AUTHORIZING_ICC, which cancelTransaction maps to finishUnlessUserCancel.
     */
    private void authorizeWithIcc(JSONObject jsonTlvsToAuthWithCard) throws MiddlewareErrorException {
        setTransStatus(TRANS_STATUS.AUTHORIZING_ICC);
        logInfo(TAG, TRANS_STATUS.AUTHORIZING_ICC.text);
        notifyStatus("Authorizing issuer data with card");
        HashMap<String, String> tagsToAuth = new HashMap<>();

        // With ClientState.quickChip set, the command goes with an empty tag map. Otherwise every
        // JSON key is copied with its value cast to String, and a key whose lookup throws
        // JSONException is skipped.
        if (!ClientState.quickChip) {//If not QuickChip
            for (Iterator<String> iter = jsonTlvsToAuthWithCard.keys(); iter.hasNext(); ) {
                String key = iter.next();

                try {
                    tagsToAuth.put(key, (String) jsonTlvsToAuthWithCard.get(key));
                } catch (JSONException e) {
                }
            }
        }
        byte[] message = CommandFactory.buildIccAuthorization(tagsToAuth, false);
        sendToDevice(message);
    }

    /**
     * Reader commands built in this class go through deviceLink.onFileReceived; only
     * startTransaction's first start command uses deviceLink.onData instead.
     */
    private void sendToDevice(byte[] stuff) {
        deviceLink.onFileReceived(stuff);
    }

    /**
     * Returns only the key set, or "null", so log lines that use it show which fields exist
     * without their values.
     */
    private String describeFields(HashMap<String, String> fields) {
        return fields == null ? "null" : fields.keySet().toString();
    }

    /**
     * Detects a gateway-offline reply either by result code 00027 or by the offline phrase inside
     * message, so message must not be null. On a match the reader is told to finish with tag 8A
     * 5A33 and true is returned.
     */
    private boolean checkGatewayOffline(String result, String message,
                                        HashMap<String, String> transinfo) throws MiddlewareErrorException {
        if ((result != null && result.equals("00027")) || message.contains("Gateway temporarily offline.")) {
            logInfo("Gateway temporarily offline.  Please try again shortly.");
            // transFinishing is set before handleError, so handleError takes its early return and
            // only logs. gatewayFailed then makes a later onIccOfflineDecline finish without
            // voiding.
            ClientState.transFinishing = true;
            handleError(MiddlewareError.GATEWAY_TEMPORARILY_OFFLINE);
            gatewayFailed = true;

            finalizeWithMp200(transinfo, "5A33");
            return true;
        }
        return false;
    }

    /**
     * Copies request-level settings into ClientState and returns false when the command or host is
     * invalid; each check has already reported its own error. A bad timeout throws
     * MiddlewareException and a non-numeric one throws NumberFormatException, and startTransaction
     * catches both.
     */
    private boolean prepareTransaction(HashMap<String, String> transinfo, boolean swipeOnly) throws MiddlewareException {
        Log.i("MP200_TransactionLogic", "Trans Info fields = " + describeFields(transinfo));

        applyTimeouts(transinfo);

        // Each flag is true only when its key is present and Boolean.parseBoolean reads the value
        // as true, ignoring case; any other value gives false.
        ClientState.waitForCardRemoval = transinfo.containsKey("waitForCardRemoval") && Boolean.parseBoolean(transinfo.get("waitForCardRemoval"));
        ClientState.enableCashbackMenu = transinfo.containsKey("enableCashbackMenu") && Boolean.parseBoolean(transinfo.get("enableCashbackMenu"));

        // transStarted true with transFinished false is what lets handleError act on later errors
        // instead of only logging them.
        ClientState.transStarted = true;
        ClientState.transInfo = transinfo;
        ClientState.transFinished = false;

        ClientState.command = transinfo.get("command");
        logInfo("Command = " + ClientState.command);

        if (!isValidCommand(ClientState.command))
            return false;

        host = ClientState.host;
        logDebug("Host = " + host);
        // The host comes only from ClientState.host; a null host is reported as INVALID_PARAMETER
        // and setup stops.
        if (host == null) {
            handleError(MiddlewareError.INVALID_PARAMETER);
            return false;
        }

        invoice = transinfo.get("invoice");
        refNum = transinfo.get("refNum");
        ClientState.refNum = refNum;
        return true;
    }

    /**
     * Sets ClientState.middlewareTimeout (t1) and ClientState.timeoutSeconds (t2), in seconds.
     * When timeout_middleware is given, t1 must exceed 20, timeout defaults to t1 - 15, and t1
     * must be more than t2 + 5. Examples: timeout_middleware 60 alone gives t2 45 and passes (60 >
     * 50); timeout_middleware 30 with timeout 28 throws (30 <= 33); no keys give t1 0 and t2 45,
     * and with t1 0 startTimeoutTimer schedules nothing.
     */
    private void applyTimeouts(HashMap<String, String> transinfo) throws MiddlewareException {
        int t1 = 0, t2 = 0;
        if (transinfo.containsKey("timeout_middleware")) {
            t1 = Integer.parseInt(transinfo.get("timeout_middleware"));
            if (t1 <= 20)
                throw new MiddlewareException("Invalid timeout value");
            if (transinfo.containsKey("timeout"))
                t2 = Integer.parseInt(transinfo.get("timeout"));
            else
                t2 = t1 - 15; //Assume timeout_middleware takes a bit longer than timeout
            if (t1 <= t2 + 5)
                throw new MiddlewareException("Invalid timeout value, timeout_middleware too close to timeout");
        } else if (transinfo.containsKey("timeout")) {
            t2 = Integer.parseInt(transinfo.get("timeout"));
        } else {
            t2 = 45;
        }
        ClientState.middlewareTimeout = t1;
        ClientState.timeoutSeconds = t2;
    }

    /**
     * Settles an earlier authorization by reference number; the reply reaches onResult with
     * command capture.
     */
    private void sendCapture(HashMap<String, String> data, String refNum) {
        ClientState.command = "capture";
        if (requester == null)
            requester = GatewayClient.create(this, logListener);
        setTransStatus(TRANS_STATUS.SENDING_CAPTURE);
        requester.sendCapture(data, refNum);
    }

    /**
     * Turns the gateway's ICC data into a JSON object for authorizeWithIcc. The text is
     * URL-decoded, backslashes are removed, everything before the first brace is dropped and one
     * trailing quote is removed. The whole string, values included, is then upper-cased. Example:
     * "{\"8a\":\"3030\"}" ends as {"8A":"3030"}.
     */
    private void finalizeIccTransaction(String iccData, String result) throws MiddlewareErrorException {
        logDebug("TransFinished? " + ClientState.transFinished);
        logInfo(TAG, "Finalizing ICC Transaction with data: " + iccData);
        try {
            String jsonString = URLDecoder.decode(iccData, "UTF-8").replaceAll("\\\\", "");
            jsonString = jsonString.substring(jsonString.indexOf("{"));

            if ((jsonString.charAt(jsonString.length() - 1) + "").equals("\""))
                jsonString = jsonString.substring(0, jsonString.toString().length() - 1);

            logDebug(TAG, "Json = " + jsonString);
            JSONObject authTags = new JSONObject(jsonString.toUpperCase());
            // An UnknownHost marker in result means the gateway could not be reached. The reader
            // is finished through finishTimeout and the caller still gets
            // GATEWAY_CONNECTION_ERROR. finishTimeout's own call back into this method passes 5A33
            // as result, so this branch does not repeat.
            if (result != null && result.contains("UnknownHost")) {
                logInfo("Check Internet Connection");

                gatewayFailed = true;
                ClientState.transFinishing = true;
                finishTimeout((HashMap<String, String>) null, jsonString);
                throw new MiddlewareErrorException(MiddlewareError.GATEWAY_CONNECTION_ERROR, "Unknown Host while finalizeICCTransaction()");
            }
            authorizeWithIcc(authTags);

        } catch (JSONException e) {
            logDebug("JSON EXCEPTION when authing with ICC");
            throw new MiddlewareErrorException(MiddlewareError.FORMATTING_EXCEPTION, "JSONException caught at finalizeICCTransaction()", e);
        } catch (UnsupportedEncodingException e) {
            logDebug("UnsupportedEncodingException when authing with ICC");
            throw new MiddlewareErrorException(MiddlewareError.FORMATTING_EXCEPTION, "UnsupportedEncodingException caught at finalizeICCTransaction()", e);
        }
    }

    /**
     * Checks amount, tip and tax from the request and keeps them in fields for the request
     * builders. amount is required and must contain a dot before commas and dollar signs are
     * stripped, then it must parse above zero. Examples: "1,234.50" becomes 1234.50, "$5.00"
     * becomes 5.00, "5" is rejected for lacking a dot, and "0.00" is rejected. tip and tax may be
     * absent, but when present each must parse to zero or more.
     */
    private void validateAmounts(HashMap<String, String> transinfo) throws MiddlewareErrorException {
        amount = transinfo.get("amount");
        logDebug("Amount = " + amount);
        if (amount == null) {
            logInfo("Invalid amount entered");
            throw new MiddlewareErrorException(MiddlewareError.INVALID_AMOUNT, "null amount entered");
        }
        if (!amount.contains(".")) {
            logInfo("Invalid amount entered, must have format X.XX");
            throw new MiddlewareErrorException(MiddlewareError.INVALID_AMOUNT, "null amount entered");
        }
        if (amount.contains(",")) {
            amount = amount.replaceAll(",", "");
        }
        if (amount.contains("$")) {
            amount = amount.replace("$", "");
        }

        float a = 0;
        try {
            a = Float.parseFloat(amount);
        } catch (NumberFormatException e) {
            logInfo("Invalid amount entered: " + amount);
            throw new MiddlewareErrorException(MiddlewareError.INVALID_AMOUNT, "Invalid amount entered");
        }
        if (a <= 0) {
            logInfo("Invalid amount entered: " + a);
            throw new MiddlewareErrorException(MiddlewareError.INVALID_AMOUNT, "Invalid amount entered");
        }

        tip = transinfo.get("tip");
        float tipNumeric = 0;
        if (tip != null) {
            try {
                tipNumeric = Float.parseFloat(tip);

            } catch (NumberFormatException e) {
                logInfo("Invalid tip amount entered");
                throw new MiddlewareErrorException(MiddlewareError.INVALID_AMOUNT, "Invalid tip amount entered");
            }
            if (tipNumeric < 0) {
                logInfo("Invalid tip amount entered");
                throw new MiddlewareErrorException(MiddlewareError.INVALID_AMOUNT, "Invalid tip amount entered");
            }
        }

        tax = transinfo.get("tax");
        float taxNumeric = 0;
        if (tax != null) {
            try {
                taxNumeric = Float.parseFloat(tax);

            } catch (NumberFormatException e) {
                logInfo("Invalid tax amount entered: " + tax);
                throw new MiddlewareErrorException(MiddlewareError.INVALID_AMOUNT, "Invalid tax amount entered");
            }
            if (taxNumeric < 0) {
                logInfo("Invalid tax amount entered");
                throw new MiddlewareErrorException(MiddlewareError.INVALID_AMOUNT, "Invalid tax amount entered");
            }
        }
    }

    /**
     * Sends an adjust for refNum with the request data; the reply reaches onResult under command
     * adjust.
     */
    private void sendAdjust(HashMap<String, String> data, String refNum) {
        ClientState.command = "adjust";
        if (requester == null)
            requester = GatewayClient.create(this, logListener);
        setTransStatus(TRANS_STATUS.SENDING_ADJUST);
        requester.sendAdjust(data, refNum);
    }

    /**
     * Voids by refNum, or by the request's refNum key when none is given. With command
     * void:release, onResult stores the reply and finishes, except for MANUAL entry.
     */
    private void sendVoid(HashMap<String, String> data, String refNum) {
        ClientState.command = "void:release";
        if (requester == null)
            requester = GatewayClient.create(this, logListener);
        setTransStatus(TRANS_STATUS.SENDING_VOID_RELEASE);
        if (refNum == null && data != null)
            refNum = data.get("refNum");
        requester.sendVoid(data, refNum);
    }

    /**
     * Accepts the seven listed commands. Anything else, null included, is reported to the app
     * through onError and then passed to handleError. A non-null unknown command also produces a
     * status message naming it.
     */
    private boolean isValidCommand(String command) {
        if (command != null)
            switch (command) {
                case "cc:sale":
                case "cc:authonly":
                case "capture":
                case "adjust":
                case "void:release":
                case "void":
                case "cc:credit":
                    return true;
                default:
                    middlewareInterface.onStatusChanged("Transaction error: invalid command '" + command + "'");
            }
        middlewareInterface.onError(toUserError(MiddlewareError.INVALID_COMMAND));
        handleError(MiddlewareError.INVALID_COMMAND);
        return false;
    }

    /**
     * Applies only to a QuickChip dip, where the reader is told the outcome only by screen.
     * Returns true when it has finished the transaction or is waiting on the partial-auth prompt.
     */
    private boolean finishQuickChip(HashMap<String, String> transresults) {

        // A null result map is treated as result T; onResult uses this for a connection failure.
        String result = transresults == null ? "T" : transresults.get("UMresult");

        // 05.bmp is shown for every outcome except A, which shows 04.bmp.
        String toSend = "05.bmp";
        if (ClientState.quickChip && ClientState.entryMode == CardEntryMode.ICC_CONTACT) {
            logInfo("Finishing QuickChip");
            switch (result) {
                case "A":
                    toSend = "04.bmp";
                    showScreen(toSend);
                    break;
                // A partial approval waits for the user's answer to the partial-auth prompt and
                // does not finish here.
                case "P":
                    if (checkPartialAuth(transresults))
                        return true;
                    // falls through
                case "D":
                case "E":
                case "T":
                    showScreen(toSend);
                    break;
                default:
                    showScreen(toSend);
                    handleError(MiddlewareError.UNHANDLED_ERROR);
            }
            // Every outcome that reaches this point ends the transaction. Unknown results also
            // raise UNHANDLED_ERROR first.
            finishTransaction();
            return true;
        }
        return false;
    }

    /**
     * isMagSwipe only changes finishTransaction's log text, which then leaves out the ICC data.
     */
    private void finishMagSwipe(HashMap<String, String> transResultMap) {
        logDebug("Finish Mag Swipe Transaction");
        isMagSwipe = true;
        try {
            finalizeNonEmv(transResultMap);
        } catch (MiddlewareErrorException e) {
            logDebug("Error while finalizing the NON-EMV Transaction");
            handleException(e);
        }
    }

    /**
     * Ends a transaction whose gateway call failed or timed out. It records TIMEOUT_GATEWAY,
     * forces results to be returned and sets gatewayFailed, so a following offline decline
     * finishes without a void. A dip sends a minimal ICC object with 8A 5A33 to the card. Other
     * modes go through finalizeWithMp200, where a null map gives status Timeout and result E.
     */
    private void finishTimeout(HashMap<String, String> transResultMap, String transResult) {
        logInfo("Finishing Timeout Transaction");
        ClientState.transFinishing = true;
        logInfo(MiddlewareError.TIMEOUT_GATEWAY.description);
        ClientState.error = UE_ERROR.TIMEOUT_GATEWAY;
        ClientState.returnResults = true;
        gatewayFailed = true;
        if (ClientState.entryMode == CardEntryMode.ICC_CONTACT) {
            JSONObject tlv = new JSONObject();
            logInfo(TAG, "Host Exception");
            try {
                tlv.put("8A", "5A33");
                finalizeIccTransaction(tlv.toString(), "5A33");
            } catch (JSONException e) {
            } catch (MiddlewareErrorException e) {
                handleException(e);
            }
        } else {
            try {
                finalizeWithMp200(transResultMap, "5A33");
            } catch (MiddlewareErrorException e) {
                handleException(e);
            }
        }
    }

    /**
     * Acts only for cc:credit: it shows the approval or decline image and returns true, which ends
     * the contactless finalize. Timeout and Error statuses, and every other command, return false,
     * so the caller sends the normal contactless finish. finalizeWithMp200 passes A for an
     * approval and the status message otherwise.
     */
    private boolean finishRefund(String status) throws MiddlewareErrorException {
        String cmd = ClientState.command;
        if (cmd.equals("cc:credit")) {
            setTransStatus(TRANS_STATUS.TRANSACTION_FINALIZING_REFUND);
            if ("Timeout".equals(status))
                return false;
            if ("Error".equals(status))
                return false;

            String toSend = "A".equals(status) ? "04.bmp" : "05.bmp";

            byte[] message = CommandFactory.buildShowImage(toSend);
            sendToDevice(message);
            return true;
        }
        return false;
    }

    /**
     * Reports the outcome to the app and resets state. ClientState.returnResults chooses the
     * result map. When false, the gateway authorization results are used; if there are none,
     * cleanup runs and nothing is reported. When true, the settlement results are used, falling
     * back to the gateway results. In every reporting branch the result is built before cleanup,
     * which clears authTags and transInfo in ClientState.
     */
    private void finishTransaction() {

        logInfo(TAG, "Finish Transaction called");
        // Stops the middleware timeout so it cannot cancel a transaction that is already
        // finishing.
        if (timeoutTask != null) {
            timeoutTask.cancel();
            if (timeoutTimer != null)
                timeoutTimer.cancel();
            logInfo(TAG, "Canceling timeout");
        }

        setTransStatus(TRANS_STATUS.TRANSACTION_FINISHING);
        ClientState.transFinishing = true;
        HashMap<String, String> localResults;
        String rawResults;

        if (!ClientState.returnResults) {
            logDebug("UEM_Singleton.returnResults = false, Results Already Sent");

            if (ClientState.gatewayTransResults == null) {
                logDebug("Gateway Trans Results are null - cleanup");
                cleanup();
                logInfo("Transaction Finished");
                logDebug("****************************************************************\n" +
                        "*                                                              *\n" +
                        "*                       FINISHED Transaction                   *\n" +
                        "*                                                              *\n" +
                        "****************************************************************\n");
                return;
            } else {
                localResults = ClientState.gatewayTransResults;
                rawResults = ClientState.gatewayRawResults;
            }
        } else {
            logDebug("-------Using Settlement Results");

            localResults = ClientState.settlementResults;
            rawResults = ClientState.settlementRawResults;
        }
        logDebug("-------LocalResults Null?" + (localResults == null));

        if (localResults == null) {
            localResults = ClientState.gatewayTransResults;
            rawResults = ClientState.gatewayRawResults;
        }

        logDebug("-------LocalResults Null?" + (localResults == null));
        logInfo("Getting Transaction Results");
        // trackdata is removed from authTags before they go into the result.
        if (ClientState.authTags != null)
            ClientState.authTags.remove("trackdata");

        TransactionResultBuilder builder = new TransactionResultBuilder(localResults,
                ClientState.authTags, ClientState.transInfo, null, ClientState.entryMode + "",
                ClientState.transStatus, ClientState.error);
        builder.setRawResponse(rawResults);


        logInfo(TAG, "Settlement Sent? = " + resultsSent);
        if (localResults != null) {

            // A REVERSED error, in any letter case, is reported as a finished reversal.
            if (localResults.get("UMerror") != null && localResults.get("UMerror").toUpperCase().equals("REVERSED")) {
                logInfo("Transaction was a reversal");
                logInfo("Transaction Finished: \n" +
                        "UMerror = " + localResults.get("UMerror") + "\n" +
                        " UMrefNum = " + refNum + "\n ");
                setTransStatus(TRANS_STATUS.TRANSACTION_FINISHED);
                ClientState.transStarted = false;
                ClientState.transFinished = true;
                UEMTransactionResult result = builder.buildResult();
                cleanup();
                logDebug("calling onTransactionComplete() - GenTrans 1");
                middlewareInterface.onTransactionComplete(result);
            } else if (localResults == null || localResults.get("UMrefNum") == null) {
                logInfo("Results not null ");
                ClientState.transStarted = false;
                ClientState.transFinished = true;
                logDebug("TransComplete 2 - cleanup");
                UEMTransactionResult result = builder.buildResult();
                cleanup();
                logDebug("calling onTransactionComplete() - GenTrans 3");
                middlewareInterface.onTransactionComplete(result);
            } else {
                logInfo("Transaction Almost Complete\n");
                String output = "\nTransaction Finished: \n" +
                        "UMerror = " + localResults.get("UMerror") + "\n" +
                        " UMrefNum = " + localResults.get("UMrefNum") + "\n ";

                // The log shows ICC data only for non-swipe results that carry UMiccdata;
                // otherwise it notes fallback when isFallback is set.
                if (isMagSwipe || localResults.get("UMiccdata") == null) {
                    if (isFallback)
                        output += "Is Fallback\n ";
                } else {
                    output += "icc Data = " + localResults.get("UMiccdata") + "\n ";
                }

                // When tag 9F34 is present, the log adds its decoded CVM result and raw value.
                if (ClientState.authTags != null && ClientState.authTags.containsKey("9F34")) {
                    output += "CVM Result = " + HexDump.translateCVMResults(HexDump.breakDown9F34(ClientState.authTags.get("9F34"))) + "\n";
                    output += "CVM 9F34 = " + ClientState.authTags.get("9F34") + "\n ";
                }
                logInfo(output);
                ClientState.transStarted = false;
                ClientState.transFinished = true;

                logDebug("TransComplete 1 - cleanup");
                UEMTransactionResult result = builder.buildResult();
                cleanup();
                logDebug("calling onTransactionComplete() - GenTrans 2");
                middlewareInterface.onTransactionComplete(result);
            }

        } else {
            // With no result map at all, the app still receives a result built from the remaining
            // inputs, such as ClientState.error and the status.
            setTransStatus(TRANS_STATUS.TRANSACTION_FINISHED);
            logDebug("GenTrans 1");

            middlewareInterface.onTransactionComplete(builder.buildResult());
            ClientState.transStarted = false;
            ClientState.transFinished = true;
            cleanup();
        }

        logInfo("Transaction Finished");
        logDebug("****************************************************************\n" +
                "*                                                              *\n" +
                "*                       FINISHED Transaction                   *\n" +
                "*                                                              *\n" +
                "****************************************************************\n");
    }

    /**
     * Builds and sends a show-image command; a build failure goes to handleException.
     */
    private void showScreen(String toShow) {
        try {
            byte[] message = CommandFactory.buildShowImage(toShow);
            sendToDevice(message);
        } catch (MiddlewareErrorException e) {
            handleException(e);
        }
    }

    /**
     * An 8A value inside the UMiccdata JSON replaces code, and unparsable ICC data leaves code in
     * place. finalizeTransaction passes null as code.
     */
    private void finishContactless(HashMap<String, String> transresults, String code) {
        logInfo("Finish Contactless Transaction");

        String tag8a = code;
        if (transresults.containsKey("UMiccdata")) {
            try {
                tag8a = (String) new JSONObject(transresults.get("UMiccdata")).get("8A");
            } catch (JSONException e1) {
            }
        }

        logDebug(TAG, "Tag 8A = " + tag8a);
        try {
            finalizeWithMp200(transresults, tag8a);
        } catch (MiddlewareErrorException e) {
            handleException(e);
        }
    }

    /**
     * Handles a partial approval (UMresult P); results must contain UMresult. A pending cancel
     * cancels instead of prompting. Otherwise the app is asked through onPromptForPartialAuth with
     * UMauthAmount, and its answer comes back through onPartialResults. Returns true whenever the
     * result is P.
     */
    private boolean checkPartialAuth(HashMap<String, String> transresults) {
        logInfo("Check for Partial Auth");
        if (transresults.get("UMresult").equals("P")) {

            if (cancelPending) {
                logDebug("Waiting to cancel");
                cancelTransaction();
                return true;
            }

            setTransStatus(TRANS_STATUS.RECEIVED_PARTIAL_WAITING_USER);
            // Only the task is cancelled, not the Timer. onPartialResults starts a fresh timer, so
            // the time the user takes to decide does not count against the earlier timeout.
            if (timeoutTask != null) {
                logDebug("Canceling timeoutTask");
                timeoutTask.cancel();
            } else {
                logDebug("timeoutTask is null");
            }
            middlewareInterface.onPromptForPartialAuth(transresults.get("UMauthAmount"), transresults);
            return true;
        }
        return false;
    }

    /**
     * Maps the numeric tag 9F39 to an entry mode and stores it in ClientState: 1 manual, 2 and 90
     * swipe, 5 and 95 contact chip, 7 contactless chip, 91 contactless MSD, and 80 a fallback
     * chosen from ClientState.fallbackReason. Unknown values, and an 80 whose reason names neither
     * noapps nor noread, keep the current mode. A missing 9F39 makes parseInt throw.
     */
    private CardEntryMode resolveEntryMode(DeviceResponse in) {
        int entryMethodValue = Integer.parseInt(in.getDeviceFields().get("9F39"));
        CardEntryMode entryMode = ClientState.entryMode;
        switch (entryMethodValue) {
            case 1:
                entryMode = CardEntryMode.MANUAL;
                break;
            case 2:
            case 90:
                entryMode = CardEntryMode.MSR_SWIPED;
                break;
            case 5:
                entryMode = CardEntryMode.ICC_CONTACT;
                break;
            case 7:
                entryMode = CardEntryMode.ICC_CTLS;
                break;
            case 80:
                String tags = ClientState.fallbackReason;
                if (tags.contains("noapps")) {
                    entryMode = CardEntryMode.FALLBACK_NOAPPS;
                } else if (tags.contains("noread")) {
                    entryMode = CardEntryMode.FALLBACK_NOREAD;
                }
                break;
            case 91:
                entryMode = CardEntryMode.MSD_CTLS;
                break;
            case 95:
                entryMode = CardEntryMode.ICC_CONTACT;
                break;
            default:
                logInfo("Entry Mode " + entryMode + " unknown");
        }
        ClientState.entryMode = entryMode;
        return entryMode;
    }

    /**
     * Sends the cancel command only when cancelPending is already set, as the timer and
     * user-cancel paths do; otherwise it only logs.
     */
    private void confirmCancel() {
        logInfo("Really Cancel The Transaction? " + cancelPending);
        if (cancelPending) {
            byte[] cancel = CommandFactory.buildCancel();
            setTransStatus(TRANS_STATUS.TRANSACTION_CANCEL_REQUESTED);
            sendToDevice(cancel);
            ClientState.transStarted = false;
        }
    }

    private void notifyStatus(String message) {
        if (middlewareInterface != null)
            middlewareInterface.onStatusChanged(message);
    }

    private void logResults(HashMap<String, String> transresults) {
        ArrayList<String> keys = new ArrayList<>(transresults.keySet());
        for (String key : keys)
            logInfo(TAG, "Key: " + key + " Value: " + transresults.get(key));
    }

    /**
     * Decides whether onResult should go on to the partial-auth check and finalizeTransaction
     * (true), or stop because this method has already moved the transaction on (false). A
     * non-empty UMrefNum first becomes the current reference number. Without EMV or contactless
     * enabled, the reader gets a plain result message. Partial approvals, double taps and
     * contactless declines needing a change of interface are then handled, in that order.
     */
    private boolean checkNeedsMoreProcessing(HashMap<String, String> transresults, String status) {
        logInfo("Check needs more processing");
        if (transresults.containsKey("UMrefNum") && transresults.get("UMrefNum").length() > 0) {
            refNum = transresults.get("UMrefNum");
            ClientState.getInstance();
            ClientState.refNum = refNum;
            ClientState.getInstance();
            logDebug(TAG, "RefNum = " + ClientState.refNum);
        }
        boolean emvCapable = ClientState.emvEnabled || ClientState.contactlessEnabled;
        if (!emvCapable) {
            try {
                logInfo("EMV Disabled");
                finalizeNonEmv(transresults);
            } catch (MiddlewareErrorException e) {
                handleException(e);
            }
            return false;
        }

        logDebug("Command when gate responds = " + ClientState.command);

        if (checkPartialAuth(transresults)) {
            return false;
        }
        try {
            if (checkDoubleTap(transresults, transresults.get("UMstatus"))) {
                logDebug("Handled double tap");
                finishTransaction();
                return false;
            }
        } catch (MiddlewareErrorException e) {
            handleException(e);
            return false;
        }

        if (ClientState.entryMode == CardEntryMode.ICC_CTLS || ClientState.entryMode == CardEntryMode.MSD_CTLS) {
            logDebug("Is Contactless");
            logDebug("Checking for a decline");
            // A contactless decline that is not itself a decline report, arriving before any
            // settlement was sent, may need the card moved to another interface. Refunds never do,
            // and when checkChangeInterface returns false processing continues.
            if (transresults.get("UMresult").equals("D") && !ClientState.command.equals("cc:decline")) {
                logDebug("Result = Decline, checking AuthTags");
                logDebug("Result Sent? " + resultsSent);
                if (!resultsSent) {
                    try {
                        if (ClientState.command.equals("cc:credit") || !checkChangeInterface(transresults)) {
                            logInfo("Change Interface not required");
                        } else {
                            return false;
                        }
                    } catch (MiddlewareErrorException e) {
                        handleException(e);
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Used by cancelTransaction once the gateway may have answered. No result, or no UMresult,
     * finishes directly, and a partial approval is voided. An approval is voided when the user
     * cancelled or when needsManualFinish is false, and finished otherwise. Any other result
     * finishes. Each void sets cancelPending and returnResults so that finishTransaction reports a
     * result after the void reply arrives.
     */
    private void finishUnlessUserCancel() {

        logInfo("finishUnlessUserRequestedCancel called");

        if (ClientState.gatewayTransResults == null) {
            logInfo("UEM_Singleton.gatewayTransResults == null");
            finishTransaction();

        } else if (!ClientState.gatewayTransResults.containsKey("UMresult")) {
            logInfo("!UEM_Singleton.gatewayTransResults.containsKey(\"UMresult\")");
            finishTransaction();

        } else if (ClientState.gatewayTransResults.get("UMresult").equals("P")) {
            logInfo("UEM_Singleton.gatewayTransResults.get(\"UMresult\").equals(\"P\")");
            cancelPending = true;
            ClientState.returnResults = true;
            sendVoid(ClientState.transInfo, ClientState.refNum);

        } else if (ClientState.gatewayTransResults.get("UMresult").equals("A")) {
            logInfo("UEM_Singleton.gatewayTransResults.get(\"UMresult\").equals(\"A\")");
            if (ClientState.userRequestedCancel) {
                cancelPending = true;
                ClientState.returnResults = true;
                sendVoid(ClientState.transInfo, ClientState.refNum);

            } else {
                if (needsManualFinish())
                    finishTransaction();
                else {
                    cancelPending = true;
                    ClientState.returnResults = true;
                    sendVoid(ClientState.transInfo, ClientState.refNum);
                }
            }
        } else {
            finishTransaction();
        }
    }

    /**
     * Called for a contactless decline. Tag 9F71 beginning 01 (its first two characters parsed as
     * a decimal number) is finalized with 8A 3035 and no change of interface. Otherwise
     * UMerrorcode 380 returns false, while code 65, any other code or no code requests a change of
     * interface, marks the transaction finishing and sends 3035. Outside a contactless decline it
     * finishes the transaction. Only a false result lets checkNeedsMoreProcessing continue.
     */
    private boolean checkChangeInterface(HashMap<String, String> transresults) throws MiddlewareErrorException {

        logInfo("Check Change Interface required");
        if ((ClientState.entryMode == CardEntryMode.ICC_CTLS || ClientState.entryMode == CardEntryMode.MSD_CTLS)
                && transresults.get("UMresult").equals("D")) {
            logInfo("Interface change required?");
            if (ClientState.authTags.containsKey("9F71")) {
                String tag9F71 = ClientState.authTags.get("9F71");
                int cvmResult = Integer.parseInt(tag9F71.substring(0, 2));
                logDebug("Tag 9F71 int = " + cvmResult);
                if (cvmResult == 1) {
                    finalizeWithMp200(transresults, "3035");
                    logDebug("Mobile CVM Performed");
                    return true;
                }
            }
            if (transresults.containsKey("UMerrorcode")) {
                int code = Integer.parseInt(transresults.get("UMerrorcode"));
                if (code == 65) {
                    ClientState.changeInterfaceRequested = true;
                    ClientState.transFinishing = true;
                    setTransStatus(TRANS_STATUS.TRANSACTION_REQUESTS_CHANGE_INTERFACE);
                    finalizeWithMp200(transresults, "3035");
                    return true;
                } else if (code == 380) {
                    return false;
                }
            }

            ClientState.changeInterfaceRequested = true;
            ClientState.transFinishing = true;
            setTransStatus(TRANS_STATUS.TRANSACTION_REQUESTS_CHANGE_INTERFACE);
            finalizeWithMp200(transresults, "3035");
            return true;

        } else {
            finishTransaction();
            return true;
        }
    }

    /**
     * Needs ClientState.authTags and throws without them. It switches on the enum ordinal rather
     * than named constants, so reordering CardEntryMode changes which modes reach each branch.
     * Position 5 throws, 3 returns checkDoubleTapIcc, 2 also finalizes with the reader when that
     * returns true, and all others return false.
     */
    private boolean checkDoubleTap(HashMap<String, String> transresults, String status) throws MiddlewareErrorException {
        logDebug("Checking if doubletap needed " + ClientState.entryMode);
        HashMap<String, String> tags = ClientState.authTags;
        if (tags == null) {
            throw new MiddlewareErrorException(MiddlewareError.INVALID_CONDITION, "AuthTags are nul when checking for DoubleTap, we need the entryMode");
        }

        switch (ClientState.entryMode.ordinal()) {
            case 5:
                throw new MiddlewareErrorException(MiddlewareError.INVALID_CONDITION, "entryMode not set in checkForDoubleTap()");
            case 3:
                logInfo("Contains ICC Data? " + transresults.containsKey("UMiccdata"));
                return checkDoubleTapIcc(transresults, status);
            case 2:
                if (checkDoubleTapIcc(transresults, status)) {
                    finalizeWithMp200(transresults, null);
                    return true;
                }
                return false;
            default:
                logDebug("Not a doubletap contactless transaction");
                return false;
        }
    }

    /**
     * Builds the sale request from data, posts it asynchronously and marks the auth as sent; the
     * reply arrives in onResult. The request is built before the host is resolved, and the host
     * falls back to ClientState.host when the field is null.
     */
    private void sendAuthRequest(HashMap<String, String> data) {
        logDebug("Transinfo fields for request " + describeFields(data));
        logDebug("TransInfoToAuth fields = " + describeFields(ClientState.transInfo));
        logDebug("Command here is " + ClientState.command);
        if (requester == null)
            requester = GatewayClient.create(this, null);
        logInfo(TAG, "Creating Request...");
        String xmlRequest = requester.buildSale(data);

        if (host == null) {
            logDebug(TAG, " in translogic auth trans Host == " + host);
            host = ClientState.host;
        }

        if (host == null) {
            host = ClientState.host;
            logDebug(TAG, " in singletong trans Host == " + host);
        }

        requester.setHost(host);
        setTransStatus(TRANS_STATUS.SENDING_AUTHORIZATION_GATEWAY);
        ClientState.sendingAuth = true;
        requester.postAsync(xmlRequest, host);

        // onResponse reads authRequested to decide whether gateway error codes and tag 9F71 apply;
        // startTransaction clears it.
        ClientState.authRequested = true;
    }

    /**
     * True when an approved result can simply be finished; false makes finishUnlessUserCancel void
     * it. Contactless chip needs finishing only when UMiccdata has no issuer scripts. Swipe,
     * fallback, MSD and manual always finish, and contact chip and every other mode never do.
     */
    private boolean needsManualFinish() {
        switch (ClientState.entryMode) {
            case ICC_CTLS: {
                return !hasIssuerScripts(ClientState.gatewayTransResults);
            }
            case MSD_CTLS:
            case MSR_SWIPED:
            case FALLBACK_NOAPPS:
            case FALLBACK_NOREAD:
            case MANUAL: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Issuer scripts in the gateway's ICC data start a second pass with the card. doubleTapStarted
     * is set, which later stops onNfcOfflineDecline from calling onResponse, and the ICC data goes
     * back through finalizeIccTransaction.
     */
    private boolean checkDoubleTapIcc(HashMap<String, String> transresults, String status) throws MiddlewareErrorException {
        logDebug("Check doubletap or not");
        if (hasIssuerScripts(transresults)) {
            doubleTapStarted = true;

            finalizeIccTransaction(transresults.get("UMiccdata"), status);
            return true;
        }
        return false;
    }

    /**
     * Shows the gateway status in the app and sends result and message to the reader. A non-empty
     * UMerror is appended: status Declined with error Insufficient funds sends "Declined :
     * Insufficient funds".
     */
    private void finalizeNonEmv(HashMap<String, String> transinfo) throws MiddlewareErrorException {

        String message = transinfo.get("UMstatus"); //This is the 'response message' - Approved
        String result = transinfo.get("UMresult");
        String error = transinfo.get("UMerror");
        logDebug(TAG, "Finalizing NONEMV Transaction " + message);
        if (error != null && error.length() > 0) {
            message += " : " + error;
        }
        notifyStatus(message);
        byte[] mp200Message = CommandFactory.buildResultMessage(result, message);
        sendToDevice(mp200Message);
    }

    /**
     * Returns the gateway outcome to the reader in the form its entry mode needs. A null transinfo
     * gives status Timeout and result E. Swipe, fallback and manual get a result message.
     * Contactless goes through finishRefund and then finalizeContactless. Contact chip gets an ICC
     * authorization with a chosen 8A, NONE finishes at once, and UNKNOWN throws.
     */
    private void finalizeWithMp200(HashMap<String, String> transinfo, String tag8A) throws MiddlewareErrorException {
        logInfo("finalizeTransactionWithMP200(" + tag8A + ")");

        String message = "Timeout";
        String result = "E";

        if (transinfo != null) {
            message = transinfo.get("UMstatus");
            result = transinfo.get("UMresult");
            String error = transinfo.get("UMerror");
        }
        logInfo(TAG, "Finalizing transaciton with MP200...." + ClientState.entryMode);
        logInfo(TAG, "Status = " + message);

        HashMap<String, String> toSend = new HashMap<>();
        switch (ClientState.entryMode) {
            case MSR_SWIPED:
            case FALLBACK_NOAPPS:
            case FALLBACK_NOREAD:
                setTransStatus(TRANS_STATUS.TRANSACTION_FINALIZING_SWIPED);
                byte[] mp200Message = CommandFactory.buildResultMessage(result, message);
                sendToDevice(mp200Message);
                break;
            case ICC_CTLS:
            case MSD_CTLS:
                logDebug("Contactless or MSD, command = " + ClientState.command);
                setTransStatus(TRANS_STATUS.TRANSACTION_FINALIZING_CONTACTLESS);
                if (finishRefund("A".equals(result) ? result : message)) {
                    return;
                }
                finalizeContactless(result, toSend, message, null);
                break;
            case ICC_CONTACT:
                setTransStatus(TRANS_STATUS.TRANSACTION_FINALIZING_DIPPED);
                logDebug(TAG, ".. Results Sent? " + resultsSent);
                // Once settlement has been sent, the dip is finished instead of talking to the
                // card again.
                if (resultsSent) {
                    logInfo("Already sent Results");
                    finishTransaction();
                    break;
                }
                toSend.put("result", result);
                toSend.put("status", message);
                if (message != null) {
                    if (message.equals("Error")) {
                        // For status Error, UMerrorcode picks tag 8A. Codes 27, 36 and 148, or a
                        // missing or unparsable code (which keeps the default 148), send 5A33 and
                        // mark the gateway failed; other codes send 3035. Example: UMerrorcode 36
                        // gives 5A33, while 10 gives 3035.
                        int errorCode = 148; //default
                        try {
                            errorCode = Integer.parseInt(transinfo.get("UMerrorcode"));
                            logDebug("Error Code = " + errorCode);
                        } catch (Exception ex) {
                            logDebug("Error Caught: Problem parsing error code in finalizeNullICCTransaction(), continuing..");
                        }
                        if (errorCode == 27 || errorCode == 36 || errorCode == 148) {
                            toSend.put("8A", "5A33");
                            gatewayFailed = true;
                        } else {
                            toSend.put("8A", "3035");
                        }
                    }
                } else if (result != null && result.equals("D")) {
                    toSend.put("8A", "5A33");
                }
                if (message != null && result != null) {
                    byte[] command = CommandFactory.buildIccAuthorization(toSend, false);
                    sendToDevice(command);
                }
                break;
            // startTransaction sets NONE for void and capture, so those finish directly if they
            // reach this point.
            case NONE:
                finishTransaction();
                break;
            case UNKNOWN:
                logDebug("Entry Mode was not set!");
                logInfo("Entry Mode was not set!");
                throw new MiddlewareErrorException(MiddlewareError.REPORT_THIS_ERROR, "Entry Mode is null in finalizeNullICCTransaction()");
            case MANUAL:
                setTransStatus(TRANS_STATUS.TRANSACTION_FINALIZING_MANUAL);
                byte[] command = CommandFactory.buildResultMessage(result, message);
                sendToDevice(command);
                break;
            default:
                break;
        }
    }

    /**
     * True only when UMiccdata parses as JSON with key 71, 72 or 89; missing or unparsable data
     * gives false.
     */
    private boolean hasIssuerScripts(HashMap<String, String> transresults) {
        if (transresults == null || !transresults.containsKey("UMiccdata")) return false;

        logDebug("Parsed Results does contain ICC data");
        JSONObject data;
        try {
            data = new JSONObject(transresults.get("UMiccdata"));
            if (data.has("71") || data.has("72") || data.has("89")) {
                logDebug("Issuer Scripts detcted");
                return true;
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    /**
     * Starts the saved request again with its saved swipeOnly and hasPin. It passes false as the
     * fourth argument, which startTransaction stores in ClientState.quickChip.
     */
    public void restartTransaction() {
        logDebug("****************************************************************\n" +
                "*                                                              *\n" +
                "*                     Restarting Transaction                   *\n" +
                "*                                                              *\n" +
                "****************************************************************\n");
        ClientState.readerCancelled = false;
        startTransaction(savedRequest, swipeOnly, hasPin, false);
    }

    /**
     * Schedules a one-shot cancel after timeout seconds on a new Timer thread, replacing any
     * earlier Timer; zero or less schedules nothing. Example: 60 schedules at 60000 ms. When it
     * fires on a transaction that is neither finished nor finishing, it sets cancelPending and
     * TIMEOUT_MIDDLEWARE, so a confirmCancel reached from cancelTransaction sends the reader
     * cancel.
     */
    void startTimeoutTimer(int timeout) {

        if (timeout > 0) {
            logDebug("Starting timeoutTask for " + timeout + " seconds");
            timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    if (!ClientState.transFinished & !ClientState.transFinishing) {
                        logDebug("Transaction timed out, cancelling transaction");
                        cancelPending = true;
                        ClientState.error = UE_ERROR.TIMEOUT_MIDDLEWARE;
                        cancelTransaction();
                        ClientState.transStarted = false;
                    }
                }
            };
            if (timeoutTimer != null)
                timeoutTimer.cancel();
            timeoutTimer = new Timer();
            timeoutTimer.schedule(timeoutTask, timeout * 1000);
        }
    }


    /**
     * The card approved after the gateway answered, and a refund just finishes. Otherwise, unless
     * resultsSent is set, the gateway gets one settlement step: an auth-only becomes an adjust,
     * everything else a chip capture with the auth tags, both using ClientState.refNum. A missing
     * refNum reports NULL_FIELD and stops. cancelRequested marks the coming reply as a settlement
     * reply. requester must already exist from sendAuthRequest, and finishTransaction runs right
     * after sending without waiting for the reply.
     */
    @Override
    public void onIccOfflineApproval(DeviceResponse response) {
        ClientState.getInstance();
        logInfo(TAG, "onIccOfflineApproval, refNum = " + ClientState.refNum);
        notifyStatus("Approved");
        if (ClientState.command.equals("cc:credit")) {
            finishTransaction();
            return;

        } else if (ClientState.command.equals("cc:authonly")) {
            if (!resultsSent) {
                ClientState.getInstance();
                if (ClientState.refNum != null) {
                    setTransStatus(TRANS_STATUS.SENDING_ADJUST);
                    ClientState.command = "adjust";
                    ClientState.getInstance();
                    requester.sendAdjust(ClientState.transInfo, ClientState.refNum);
                    resultsSent = true;
                    cancelRequested = true;
                    finishTransaction();
                    return;
                } else {
                    handleException(new MiddlewareErrorException(MiddlewareError.NULL_FIELD, "UMRefnum was null on ICC Approval"));
                    return;
                }
            }
        }
        if (!resultsSent) {
            ClientState.getInstance();
            if (ClientState.refNum != null) {
                setTransStatus(TRANS_STATUS.SENDING_CAPTURE);
                ClientState.command = "capture";

                ClientState.getInstance();
                requester.sendCaptureIcc(response, ClientState.transInfo, ClientState.refNum, ClientState.authTags);
                resultsSent = true;
                cancelRequested = true;
            } else {
                handleException(new MiddlewareErrorException(MiddlewareError.NULL_FIELD, "UMRefNum was null on ICC Approval"));
                return;
            }
        } else {
            logInfo("Results Sent so finishing transaction");
        }
        finishTransaction();
    }

    /**
     * The reader asks to fall back (for example from the chip to the stripe): the read is started
     * again with the fallback flag set, so the card slot and contactless stay off.
     */
    @Override
    public void onFallback(CardEntryMode cardEntryMode) {
        logInfo(TAG, "Falling back to " + cardEntryMode);
        ClientState.getInstance().setFallback(true);
        setEntryMethod(cardEntryMode);
        restartTransaction();
    }

    @Override
    public void setEntryMethod(CardEntryMode entryMethod) {
        logInfo(TAG, "Setting EntryMethod to " + entryMethod);
        ClientState.entryMode = entryMethod;
    }

    /**
     * Both logInfo overloads create the shared LogHelper on first use.
     */
    @Override
    protected void logInfo(String message) {
        if (logger == null)
            logger = new LogHelper(ClientState.getInstance().getLogListener());
        logger.info(TransactionLogic.class.getSimpleName(), message);
    }

    @Override
    protected void logInfo(String className, String message) {
        if (logger == null)
            logger = new LogHelper(ClientState.getInstance().getLogListener());
        logger.info(className, message);
    }

    /**
     * onNfcOfflineDecline calls this with the reader's tags; it ends in a new card read on another
     * interface. If an auth was sent, the gateway UMerrorcode is checked, or -1 when it is absent
     * or unparsable. 89155 is reported as an invalid PIN with screen 14.bmp. Any other code lets
     * tag 9F71 starting with 01 finish the transaction instead of restarting it.
     */
    @Override
    public void onResponse(HashMap<String, String> tags) {
        logDebug("Changing Interface");
        if (ClientState.authRequested) {
            int errorCode = -1;
            try {
                if (ClientState.gatewayTransResults != null) errorCode = Integer.parseInt(ClientState.gatewayTransResults.get("UMerrorcode"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (errorCode != 89155) {
                if (tags.containsKey("9F71")) {
                    String tag9F71 = tags.get("9F71");
                    int cvmResult = Integer.parseInt(tag9F71.substring(0, 2));
                    logDebug("Tag 9F71 int = " + cvmResult);
                    if (cvmResult == 1) {
                        logDebug("Mobile CVM Performed");
                        finishTransaction();
                        return;
                    }
                }
            } else {
                logDebug("Invalid PIN");
                ClientState.transFinishing = true;
                handleError(MiddlewareError.TRANSACTION_INVALID_PIN);
                showScreen("14.bmp");
            }
        }
        // Every path except the 9F71 finish restarts the read. transFinishing is set first, so
        // handleError only logs. The start command then goes out with id 106, the same value as
        // startTransaction's 0x6A, and with ClientState.command and the current amount.
        try {
            ClientState.transFinishing = true;
            handleError(MiddlewareError.TRANSACTION_REQUESTS_CHANGE_INTERFACE);
            sendToDevice(CommandFactory.buildStartTransaction((byte) 106, ClientState.command, amount, ClientState.hasPin, isFallback, ClientState.emvEnabled,
                    true, false, ClientState.command.equals("cc:authonly") ? true : false, ClientState.hasTags));
        } catch (MiddlewareErrorException e) {
            handleException(e);
        }
    }

    /**
     * Receives each gateway reply and routes it by ClientState.command and content, in this order:
     * the value cleanup writes (ignored), void:release outside manual entry, connection failures,
     * cc:decline, settlement replies, quickChip dips, ICC data needing more processing, partial
     * approval, and finally finalizeTransaction. gatewayResponse must be non-null, because it is
     * searched before results is checked for null.
     */
    @Override
    public void onResult(HashMap<String, String> results, String gatewayResponse) {

        setTransStatus(TRANS_STATUS.RECEIVED_RESULTS_FROM_GATEWAY);
        logDebug(TAG, "Received gateway response, entry method is = " + ClientState.entryMode);
        logInfo("Command when gate responds = " + ClientState.command);
        if (ClientState.command.equals("REFRESHED AND NOT RESET"))
            return;
        // A void reply is stored as the gateway result and reported; manual entry goes on through
        // the normal path.
        if (ClientState.command.equals("void:release") && ClientState.entryMode != CardEntryMode.MANUAL) {
            ClientState.gatewayTransResults = results;
            finishTransaction();
            return;
        }

        logDebug(TAG, "ParsedResults = " + results);
        logDebug(TAG, "Raw Results = " + gatewayResponse);
        // Unknown host, socket timeout, null results or an HTML page all count as a connection
        // failure. A quickChip dip shows the failure screen and ends; anything else goes through
        // finishTimeout.
        if (gatewayResponse.contains("UnknownHostException") ||
                gatewayResponse.contains("SocketTimeoutException") || results == null
                || results.toString().contains("<html>")) {

            if (finishQuickChip((HashMap<String, String>) null)) {
                logInfo("Finished Quick Chip");
                return;
            }
            logInfo("Could not connect to host, Please check your internet connection. Status = " + gatewayResponse);
            finishTimeout(results, gatewayResponse);
            return;
        }

        logResults(results);
        if (ClientState.command.equals("cc:decline")) {
            ClientState.gatewayTransResults = results;
            ClientState.gatewayRawResults = gatewayResponse;
            finishTransaction();
            return;
        }

        // && binds tighter than ||, so this requires cancelRequested together with capture,
        // void:release, or an A result with an empty UMauthCode. Such a reply is kept as the
        // settlement result, while returnResults false makes finishTransaction report the earlier
        // authorization results instead.
        if (cancelRequested && (ClientState.command.equals("capture") || ClientState.command.equals("void:release")
                || results.get("UMresult").equals("A") && results.get("UMauthCode").length() == 0)) {
            logDebug("THIS WAS A CAPTURE OR DECLINE.. DONT RETURN THESE RESULTS");
            resultsSent = true;
            logDebug("Setting return results to false");
            ClientState.returnResults = false;
            ClientState.settlementResults = results;
            ClientState.settlementRawResults = gatewayResponse;
            finishTransaction();
            return;
        }

        // Authorization replies are stored before the checks below, so the partial-auth, cancel
        // and finish paths can read them from ClientState.
        ClientState.gatewayTransResults = results;
        ClientState.gatewayRawResults = gatewayResponse;
        if (ClientState.entryMode == CardEntryMode.ICC_CONTACT && finishQuickChip(results)) {
            logInfo("Finished Quick Chip");
            return;
        }
        if (results.containsKey("UMiccdata")) {
            if (!checkNeedsMoreProcessing(results, gatewayResponse)) {
                logDebug("Processed");
                return;
            }
        }

        if (checkPartialAuth(results)) {
            return;
        }
        logDebug("No More processing needed: " + ClientState.entryMode);

        // The raw response text goes in as status and UMstatus as result, so checkGatewayOffline
        // compares UMstatus with 00027 and searches the raw text for the offline phrase.
        finalizeTransaction(results, gatewayResponse, results.get("UMstatus"));
    }

    /**
     * Starts without the hasTags option.
     */
    void startTransaction(HashMap<String, String> data, boolean swipeOnly, boolean hasPin,
                          boolean isFallback) {
        startTransaction(data, swipeOnly, hasPin, isFallback, false);
    }

    /**
     * Entry point for a new transaction. It clears the last one, records the request and options,
     * validates them and starts the middleware timer. It then either sends a void, capture or
     * adjust straight to the gateway or asks the reader to start reading a card. The fourth
     * argument is stored as ClientState.quickChip.
     */
    void startTransaction(HashMap<String, String> data, boolean swipeOnly, boolean hasPin,
                          boolean isFallback, boolean hasTags) {
        logDebug("Start Trans - cleanup");
        // cleanup runs first so flags from the previous transaction are not carried over. It is
        // skipped while a change of interface is requested, which keeps that transaction's state
        // for the new read.
        cleanup();

        if (ClientState.getInstance().middlewareInterface == null) {
            ClientState.getInstance().middlewareInterface = middlewareInterface;
        }
        ClientState.transInfo = data;
        ClientState.readerCancelled = false;
        this.savedRequest = data;
        this.swipeOnly = swipeOnly;
        this.hasPin = hasPin;
        ClientState.message = "";
        ClientState.authRequested = false;
        ClientState.changeInterfaceRequested = false;
        ClientState.hasPin = hasPin;
        ClientState.quickChip = isFallback;
        ClientState.hasTags = hasTags;

        logDebug("****************************************************************\n" +
                "*                                                              *\n" +
                "*                       Starting Transaction                   *\n" +
                "*                                                              *\n" +
                "****************************************************************\n");

        setTransStatus(TRANS_STATUS.TRANSACTION_STARTING);

        try {
            // A false return from prepareTransaction means the error has already been reported;
            // results are forced and the transaction is finished unless the status is idle.
            if (!prepareTransaction(data, swipeOnly)) {
                logInfo("Invalid input parameter, cannot initialize transaction");
                ClientState.error = UE_ERROR.USER_INPUT_EXCEPTION;
                ClientState.returnResults = true;
                if (ClientState.transStatus != TRANS_STATUS.TRANSACTION_IDLE)
                    finishTransaction();
                return;
            }
        } catch (MiddlewareException | NumberFormatException ex) {
            logInfo("Invalid timeout parameter");
            handleError(MiddlewareError.INVALID_COMMAND);
            ClientState.error = UE_ERROR.USER_INPUT_EXCEPTION;
            ClientState.returnResults = true;
            finishTransaction();
            return;
        }

        // Uses the middleware timeout from applyTimeouts, which is 0 when timeout_middleware was
        // absent; 0 starts no timer.
        startTimeoutTimer(ClientState.middlewareTimeout);

        // Voids need only ClientState.refNum and skip the amount checks. Entry mode NONE means
        // finalizeWithMp200 finishes directly if reached.
        if (ClientState.command.equals("void:release") || ClientState.command.equals("void")) {
            if (ClientState.refNum == null) {
                middlewareInterface.onStatusChanged("Transaction error: refnum required");
                middlewareInterface.onError(toUserError(MiddlewareError.REFNUM_REQUIRED));
                return;
            }
            setTransStatus(TRANS_STATUS.SENDING_VOID_RELEASE);
            ClientState.returnResults = true;
            resultsSent = false;
            ClientState.entryMode = CardEntryMode.NONE;
            sendVoid(data, ClientState.refNum);
            return;
        }


        try {
            validateAmounts(data);
        } catch (MiddlewareErrorException e) {
            ClientState.transStarted = false;
            handleException(e);
            return;
        }

        // Capture and adjust check the request's refNum key, unlike voids, which use
        // ClientState.refNum.
        if (ClientState.command.equals("capture")) {
            if (!data.containsKey("refNum")) {
                middlewareInterface.onStatusChanged("Transaction error: refnum required");
                middlewareInterface.onError(toUserError(MiddlewareError.REFNUM_REQUIRED));
                return;
            }
            ClientState.returnResults = true;
            ClientState.entryMode = CardEntryMode.NONE;
            setTransStatus(TRANS_STATUS.SENDING_CAPTURE);
            sendCapture(data, data.get("refNum"));
            return;
        }

        if (ClientState.command.equals("adjust")) {
            if (!data.containsKey("refNum")) {
                middlewareInterface.onStatusChanged("Transaction error: refnum required");
                middlewareInterface.onError(toUserError(MiddlewareError.REFNUM_REQUIRED));
                return;
            }
            ClientState.returnResults = true;
            setTransStatus(TRANS_STATUS.SENDING_ADJUST);
            sendAdjust(data, data.get("refNum"));
            return;
        }

        // The map is the same object held in ClientState.transInfo and savedRequest, so these keys
        // are gone from both. The later card-info merge therefore cannot overwrite the pin taken
        // from ClientState.apiPin.
        data.remove("sourceKey");
        data.remove("pin");

        boolean requiresDUKPT = ClientState.getInstance().requiresDukpt();
        // id 0x6A (106) is the same id onResponse uses when it restarts the read.
        byte[] id = new byte[]{0x6A};
        try {
            // The contactless argument is requiresDUKPT when contactless is enabled and true
            // otherwise; auth-only is flagged from the command.
            byte[] mp200Message = CommandFactory.buildStartTransaction(id[0], ClientState.command, amount, hasPin, requiresDUKPT,
                    ClientState.emvEnabled, ClientState.contactlessEnabled ? requiresDUKPT : true,
                    swipeOnly, ClientState.command.equals("cc:authonly") ? true : false, hasTags);

            deviceLink.onData(mp200Message);
            // From this status on, a cancel takes cancelTransaction's reader-cancel path.
            setTransStatus(TRANS_STATUS.TRANSACTION_STARTED_ON_READER);

        } catch (MiddlewareErrorException e) {
            ClientState.transStarted = false;
            handleException(e);
        }
    }

    /**
     * The app's answer to the partial-auth prompt. The timer stopped by checkPartialAuth restarts
     * first. With ICC data, 8A is set to 3030 when proceed is true and 3035 otherwise, and the
     * data is sent to the card. Without ICC data, or when it does not parse, the stored gateway
     * results go to finalizeWithMp200.
     */
    void onPartialResults(boolean proceed) {
        logInfo("Partial Results Received");
        logDebug("Starting timeout task for " + ClientState.middlewareTimeout);
        startTimeoutTimer(ClientState.middlewareTimeout);
        setTransStatus(TRANS_STATUS.RECEIVED_PARTIAL_APPROVAL_RESULTS);
        if (ClientState.gatewayTransResults == null) {
            logDebug("No Gateway Results or transaction finished on Partial Results In.");
            logInfo("Report this error:  Gateway Transaciton Results are null");
            handleException(new MiddlewareErrorException(MiddlewareError.GATEWAY_RESULTS_NULL, "Report this error:  Gateway Transaciton Results are null at partialResultsIn() "));
            return;
        }
        try {
            if (ClientState.gatewayTransResults.containsKey("UMiccdata")) {
                JSONObject data = new JSONObject(ClientState.gatewayTransResults.get("UMiccdata"));
                if (proceed) {

                    logDebug("User approved partial auth");
                    data.put("8A", "3030");
                    finalizeIccTransaction(data.toString(), null);

                } else {
                    logDebug("User did not approve partial auth");
                    data.put("8A", "3035");
                    finalizeIccTransaction(data.toString(), null);
                }

            } else {
                logDebug("Not ICC Transaction but partial auth anyway, this is okay");
                finalizeWithMp200(ClientState.gatewayTransResults, null);
            }
        } catch (JSONException e) {
            logDebug("Not ICC Transaction but partial auth anyway, this is okay");
            try {
                finalizeWithMp200(ClientState.gatewayTransResults, null);
            } catch (MiddlewareErrorException e1) {
                handleException(e1);
            }
        } catch (MiddlewareErrorException e) {
            handleException(e);
        }
    }

    /**
     * Locks this object and sets the user-cancel status; setTransStatus then marks
     * userRequestedCancel and runs cancelTransaction.
     */
    void userRequestedCancel() {
        logInfo("User Requested Cancel");
        synchronized (this) {
            setTransStatus(TRANS_STATUS.TRANSACTION_USER_REQUESTED_CANCEL);
        }
    }

    /**
     * Records four reader-side errors as their UE_ERROR; any other code leaves ClientState.error
     * unchanged, and onGoOnline sets it before calling. It always forces results to be returned
     * and finishes.
     */
    void handleMiddlewareError(MiddlewareError code) {
        switch (code) {
            case TRANSACTION_CANCEL_BUTTON:
                ClientState.error = UE_ERROR.TRANSACTION_CANCEL_BUTTON;
                break;
            case TRANSACTION_CARD_REMOVED:
                ClientState.error = UE_ERROR.TRANSACTION_CARD_REMOVED;
                break;
            case MP200_COMMAND_TIMEOUT:
                ClientState.error = UE_ERROR.MP200_COMMAND_TIMEOUT;
                break;
            case USER_REQUESTED_REBOOT:
                ClientState.error = UE_ERROR.USER_REQUESTED_REBOOT;
                break;
            default:
                break;
        }
        ClientState.returnResults = true;
        finishTransaction();
    }

    /**
     * Cancels first, then reports the error code through handleError, which acts only while the
     * transaction is started and not finishing.
     */
    void handleBaseException(MiddlewareErrorException e) {
        logDebug("Base Midleware Exception from Device Class caught");
        logDebug("Reason:" + e.getReason());
        cancelTransaction();
        handleError(e.getErrorCode());
    }

    /**
     * The card declined. If the gateway has not failed: with no gateway results and no reference
     * number the decline is reported, an approved gateway result is voided, and anything else
     * finishes. After a gateway failure, results are forced and it finishes without contacting the
     * gateway.
     */
    @Override
    public void onIccOfflineDecline(DeviceResponse in) {
        logInfo(TAG, "onIccOfflineDecline");
        notifyStatus("Declined");

        if (!gatewayFailed) {  //if gateway hasn't previously failed (timed out), attempt void, else just finish transaction
            // A new client replaces any earlier one for this settlement step.
            requester = GatewayClient.create(this, null);
            if (ClientState.gatewayTransResults == null) {
                ClientState.getInstance();
                // Gateway results missing while a reference number exists skips the decline; as
                // the results are not A, the transaction finishes.
                if (ClientState.refNum == null) {
                    handleVoidOrDecline(in, false);
                    return;
                }
            }
            if (ClientState.gatewayTransResults != null && "A".equals(ClientState.gatewayTransResults.get("UMresult"))) {
                handleVoidOrDecline(in, true);
                return;

            } else {
                finishTransaction();
                return;
            }
        } else {
            logDebug("Timed out at auth so finishing transaction");
            ClientState.returnResults = true;
            finishTransaction();
            return;
        }
    }

    /**
     * Both logDebug overloads create the shared LogHelper on first use.
     */
    @Override
    protected void logDebug(String message) {
        if (logger == null)
            logger = new LogHelper(ClientState.getInstance().getLogListener());
        logger.debug(TransactionLogic.class.getSimpleName(), message);
    }

    @Override
    protected void logDebug(String className, String message) {
        if (logger == null)
            logger = new LogHelper(ClientState.getInstance().getLogListener());
        logger.debug(className, message);
    }

    /**
     * Locks this object and sets card-removed, which setTransStatus turns into cancelTransaction;
     * that status's branch goes through finishUnlessUserCancel.
     */
    void userRemovedCard() {
        logInfo("User Removed Card");
        synchronized (this) {
            setTransStatus(TRANS_STATUS.TRANSACTION_CARD_REMOVED);
        }
    }

    /**
     * A contactless approval finishes at once. When the reader sends exactly one field, the
     * command becomes capture with cancelRequested set and Approved is shown; no capture request
     * is sent here.
     */
    @Override
    public void onNfcOfflineApproval(DeviceResponse in) {
        logInfo(TAG, "onNfcOfflineApproval");
        if (in != null) {
            if (in.getDeviceFields().size() == 1) {
                ClientState.command = "capture";
                cancelRequested = true;
                notifyStatus("Approved");
            }
        }
        finishTransaction();
    }

    /**
     * Reader errors given as text go to deviceLink.onMessage.
     */
    @Override
    public void onError(String error) {
        deviceLink.onMessage(error);
    }

    /**
     * Only logs, unless the transaction is started and neither finished nor finishing, so callers
     * that set transFinishing first only get the log line. Listed codes become ClientState.error
     * and cancel the transaction, and NO_ERROR_FINISH finishes it. Any other code goes to
     * deviceLink.onError and false is returned.
     */
    public boolean handleError(MiddlewareError code) {

        if (!ClientState.transStarted || ClientState.transFinished || ClientState.transFinishing) {
            logInfo("Transaction not started but error was encountered: " + code + " : " + code.description);
            return false;
        }


        switch (code) {
            case TRANSACTION_CANCEL_BUTTON:
            case TRANSACTION_CARD_REMOVED:
            case TRANSACTION_CARD_ERROR:
            case INVALID_AMOUNT:
            case INVALID_MAG_STRIPE:
            case TRANSACTION_INVALID_PIN:
            case FORMATTING_EXCEPTION:
            case ERROR_DECODING_MP200:
            case BAD_SWIPE:
            case CONNECTION_FAILED:
            case LRC_ERROR:
            case CONNECTION_LOST:
            case TIMEOUT_GATEWAY:
            case HTTP_CONNECTION_ERROR:
            case NOT_CONNECTED:
            case MP200_TRANSACTION_ERROR:
            case LRC_ERROR_B:
            case INVALID_COMMAND:
            case SECURITY_ERROR:
            case INVALID_FILE:
            case INVALID_PARAMETER:
            case NULL_FIELD:
            case INVALID_ENTRY_METHOD:
            case USB_CONNECTION_CLOSED:
            case BT_ERROR_WRITING:
            case BT_ERROR_CLOSING_SOCKET:
            case INVALID_MP200_INPUT_PARAMETER:
            case UNKNOWN_B_ERROR:
            case UNKNOWN_F_ERROR:
            case UNKNOWN_A_ERROR:
            case UNABLE_TO_RESTART_TRANSACTION:
                ClientState.error = toUserError(code);
                cancelTransaction();
                return true;
            case NO_ERROR_FINISH:
                finishTransaction();
                return true;
            default:
                break;
        }
        logInfo("MPTL Unhandled error, sending to device obj : " + code.description);
        deviceLink.onError(toUserError(code));
        return false;
    }

    /**
     * Resets the per-transaction fields here and in ClientState, then sets the status to idle. It
     * does nothing while a change of interface is requested, so the restarted read keeps its
     * state. The command value written here is the one onResult drops replies for.
     */
    void cleanup() {
        if (ClientState.changeInterfaceRequested)
            return;
        logInfo("CLEAN CLEAN CLEAN CLEAN");
        cancelRequested = false;
        ClientState.returnResults = false;
        doubleTapStarted = false;
        cancelPending = false;
        gatewayFailed = false;
        isFallback = false;
        ClientState.transInfo = null;
        host = null;
        tip = null;
        tax = null;
        invoice = null;
        isMagSwipe = false;
        resultsSent = false;
        ClientState.authTags = null;
        ClientState.command = "REFRESHED AND NOT RESET";
        refNum = null;
        ClientState.transStarted = false;
        ClientState.transFinished = true;
        resultsSent = false;

        logDebug(TAG, "CLEANUP TRANSACTION CALLED!!");
        ClientState.reset();
        setTransStatus(TRANS_STATUS.TRANSACTION_IDLE);
    }

    /**
     * A contactless decline from the reader. For a refund, the card data goes online as a credit,
     * with the entry mode taken from 9F39 or assumed to be contactless chip. Null fields send a
     * decline to the gateway. Several fields are kept as authTags: with no gateway answer yet they
     * are reported as a decline, otherwise onResponse may restart on another interface. A single
     * field calls onResponse only after the gateway answered, and once a double tap has started
     * onResponse is never called.
     */
    @Override
    public void onNfcOfflineDecline(DeviceResponse in) {
        notifyStatus("Declined");
        logInfo(TAG, "onNfcOfflineDecline");
        if (ClientState.command.equals("cc:credit")) {
            setTransStatus(TRANS_STATUS.SENDING_CC_CREDIT);
            ClientState.entryMode = in.getDeviceFields() != null && in.getDeviceFields().containsKey("9F39") ? resolveEntryMode(in) : CardEntryMode.ICC_CTLS;
            onGoOnline(in);
            return;
        }
        HashMap<String, String> data = in.getDeviceFields();
        if (data == null) {
            logDebug("Tags null");
            if (requester == null)
                requester = GatewayClient.create(this, null);
            setTransStatus(TRANS_STATUS.SENDING_CC_DECLINE);
            requester.sendDecline(in, ClientState.transInfo);
            return;
        }
        if (data.size() > 1) {
            ClientState.authTags = data;
            if (ClientState.gatewayTransResults == null) {
                if (requester == null)
                    requester = GatewayClient.create(this, null);
                resultsSent = true;
                ClientState.command = "cc:decline";
                setTransStatus(TRANS_STATUS.SENDING_CC_DECLINE);
                requester.sendDecline(in, ClientState.transInfo);
                return;
            }

            if (!doubleTapStarted)
                onResponse(in.getDeviceFields());
        } else {
            logDebug("Extra Tag");
            logDebug("TagData fields = " + describeFields(in.getDeviceFields()));
            if (ClientState.gatewayTransResults != null && !doubleTapStarted) {
                onResponse(in.getDeviceFields());
            }
        }
    }

    /**
     * Cancels according to ClientState.transStatus. Idle, finishing and already-cancelling states
     * do nothing. Before the gateway call, the reader is cancelled and the transaction finished.
     * While a gateway request is in flight, it sleeps 500 ms and retries, blocking the caller
     * until the status moves on. Partial approvals are voided, and finalizing and post-result
     * states go to finishUnlessUserCancel.
     */
    void cancelTransaction() {
        logInfo("Trying to kill transaction gracefully");

        if (timeoutTask != null) {
            logDebug("Cancelling timer");
            timeoutTask.cancel();
        }

        logInfo("Cancel requested at status: " + ClientState.transStatus);
        switch (ClientState.transStatus) {
            case TRANSACTION_IDLE:
            case TRANSACTION_FINISHING:
            case TRANSACTION_CANCEL_REQUESTED:
                logDebug("Transaction already finishing or idle");
                return;
            // readerCancelled and returnResults are set before confirmCancel, which sends the
            // reader cancel only if cancelPending was already set, for example by the timer.
            case TRANSACTION_STARTED_ON_READER:
            case TRANSACTION_STARTING:
            case TRANSACTION_STARTED:
                ClientState.readerCancelled = true;
                ClientState.returnResults = true;
                confirmCancel();
                finishTransaction();
                return;
            case TRANSACTION_USER_REQUESTED_CANCEL:
                cancelPending = true;
                ClientState.userRequestedCancel = true;
                confirmCancel();
                return;
            case TRANSACTION_CARD_REMOVED:
            case TRANSACTION_FINALIZING_DIPPED:
            case AUTHORIZING_ICC:
                finishUnlessUserCancel();
                return;
            case TRANSACTION_REQUESTS_CHANGE_INTERFACE:
            case TRANSACTION_FINISHED:
                confirmCancel();
                return;
            // cancelPending is set before waiting, so checkPartialAuth and confirmCancel see it
            // when the reply arrives.
            case SENDING_AUTH_ONLY:
            case SENDING_AUTHORIZATION_GATEWAY:
            case TRANSACTION_CANCELLED:
            case SENDING_CAPTURE:
            case SENDING_CC_CREDIT:
            case SENDING_CC_DECLINE:
            case SENDING_RECEIPT_REQUEST:
                logInfo("Waiting to cancel");
                cancelPending = true;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    logInfo("Thread interrupted while waiting for transaction to complete");
                }
                cancelTransaction();
                return;
            case RECEIVED_PARTIAL_APPROVAL:
            case RECEIVED_PARTIAL_WAITING_USER:
            case RECEIVED_PARTIAL_APPROVAL_RESULTS:
                cancelPending = true;
                sendVoid(ClientState.transInfo, ClientState.refNum);
                return;
            case TRANSACTION_FINALIZING_CONTACTLESS:
            case TRANSACTION_FINALIZING_MANUAL:
            case RECEIVED_RESULTS_FROM_GATEWAY:
            case TRANSACTION_FINALIZING_REFUND:
                finishUnlessUserCancel();
                return;
            default:
                logDebug("TransStatus not recognized: " + ClientState.transStatus);
        }
    }

    /**
     * Passes the reader's fields to onSeePhoneNFC unchanged.
     */
    @Override
    public void onSeePhoneNfc(DeviceResponse in) {
        middlewareInterface.onSeePhoneNFC(in.getDeviceFields());
    }

    /**
     * Sends the card data read by the reader to the gateway. ClientState.authTags must be set
     * before this is called. Any exception ends the transaction with an unhandled-error result.
     */
    @Override
    public void onGoOnline(DeviceResponse in) {
        setTransStatus(TRANS_STATUS.SENDING_AUTHORIZATION_GATEWAY);
        ClientState.sendingAuth = true;
        try {
            logInfo(TAG, "Going Online, Entry Method = " + ClientState.entryMode);

            // For unencrypted responses, a chip read (9F39 5 or 95) under quickChip first tells
            // the reader to continue, then the card-info request is built and sent. This path
            // reads ClientState.authTags, not the response's fields.
            if (!in.isEncrypted()) {
                logDebug("Response is not ICC Data");
                if (ClientState.authTags.containsKey("9F39")) {
                    int entryMethodValue = Integer.parseInt(ClientState.authTags.get("9F39"));
                    if ((entryMethodValue == 5 || entryMethodValue == 95) && ClientState.quickChip) {
                        logInfo("Get QuickChip Continue Payment - Z3");
                        sendToDevice(CommandFactory.buildIccAuthorization((HashMap<String, String>) null, false));
                    }
                }
                HashMap<String, String> data = buildTransInfoFromCard(in, ClientState.authTags, this.host);
                sendAuthRequest(data);
                return;
            }

            // Encrypted responses without tag data go through the same card-info request.
            if (in.getDeviceFields() == null) {
                logDebug("Response tag data is null");
                HashMap<String, String> request = buildTransInfoFromCard(in, ClientState.authTags, this.host);
                sendAuthRequest(request);
                return;
            }

            // Otherwise the response's fields replace ClientState.authTags and 9F39 picks the
            // request builder; without 9F39 nothing is sent.
            ClientState.authTags = in.getDeviceFields();
            logDebug("Has Tag Data, authtags null? " + (ClientState.authTags == null));


            if (ClientState.authTags.containsKey("9F39")) {
                logDebug("Has Tag 9F39 and = " + ClientState.authTags.get("9F39"));
                String host = this.host;
                HashMap<String, String> request;
                // Manual, swipe, fallback, 90 and 91 use the card-info request; 5, 95 and any
                // other value use the tag-based gateway request. A quickChip dip also tells the
                // reader to continue before sending.
                switch (Integer.parseInt(ClientState.authTags.get("9F39"))) {
                    case 1:
                    case 2:
                    case 80:
                    case 90:
                    case 91:
                        request = buildTransInfoFromCard(in, ClientState.authTags, host);
                        break;
                    case 5:
                    case 95:
                        if (ClientState.quickChip) {
                            logInfo("Get QuickChip Continue Payment - Z3");
                            sendToDevice(CommandFactory.buildIccAuthorization((HashMap<String, String>) null, true));
                            request = buildGatewayRequest(ClientState.authTags, in, host);
                            sendAuthRequest(request);
                            return;
                        }
                        request = buildGatewayRequest(ClientState.authTags, in, host);
                        break;
                    default:
                        request = buildGatewayRequest(ClientState.authTags, in, host);
                }
                sendAuthRequest(request);
            } else {
                logDebug("No Tag 9F39");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ClientState.error = toUserError(MiddlewareError.UNHANDLED_ERROR);
            handleMiddlewareError(MiddlewareError.UNHANDLED_ERROR);
        }
    }

    /**
     * The reader reports a cancel. A user-requested cancel first records TRANSACTION_CANCEL_BUTTON
     * through handleMiddlewareError, which forces results and finishes.
     */
    @Override
    public void onCancel() {
        if (ClientState.userRequestedCancel) {
            handleMiddlewareError(MiddlewareError.TRANSACTION_CANCEL_BUTTON);
        }
        finishTransaction();
    }

    /**
     * A reader reset ends the transaction with whatever results are current.
     */
    @Override
    public void onReset() {
        finishTransaction();
    }
}
