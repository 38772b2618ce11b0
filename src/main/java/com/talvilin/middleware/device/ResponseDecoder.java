/*
 * Turns a raw frame read from the device into a DeviceResponse, an Object[] that pairs a response
 * with a card entry mode, a MiddlewareError, or null. decode converts the bytes to hex and trims
 * the frame to the length given in its first two bytes. It then checks the trailing LRC and strips
 * the length and checksum before handing the payload to handleTransactionData.
 * handleTransactionData picks a result from the first byte and the two status bytes, and it reads
 * and writes shared ClientState flags, so the outcome depends on what other code set before the
 * call. Logging runs only while debugEnabled is set, through a LogHelper created on first use.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.struct.HexUtil;

/**
 * This class decodes messages from the MP200.
 */
class ResponseDecoder {
    /**
     * Passed as the tag on every log line, except by log(), whose tag parameter hides this field.
     */
    private final String tag = ResponseDecoder.class.getSimpleName();

    /**
     * Left null until a logging method first runs with debugEnabled set, then built from the
     * ClientState context and reused.
     */
    private LogHelper logger;
    boolean debugEnabled = false;

    /**
     * Example: hex "0003112233" has a length of 3, so the first 3 * 2 + 4 = 10 characters are
     * kept; extra trailing bytes are dropped, and a frame shorter than its declared length makes
     * substring throw.
     */
    protected Object decode(byte[] inputRaw) {
        logInfo("decode Message");

        String input = bytesToHex(inputRaw);

        input = input.substring(0, readLength(input) * 2 + 4);

        log(tag, "DataRead = " + input);

        // The last byte is the checksum; when the declared length is zero, the block below is
        // skipped and the four length characters reach handleTransactionData unstripped.
        String checkSum = input.substring(input.length() - 2);
        String newLrc = "";

        // Check the LRC
        if (input.length() > 4) {
            // The LRC covers only the bytes between the length field and the checksum byte.
            byte[] test = HexUtils.hexToBytes(input.substring(4, input.length() - 2));
            int checksumInt = HexUtils.computeLrc(test);
            // Only the last two hex digits are compared, so a long hex form such as "fffffff0"
            // becomes "F0"; a one-digit form stays as is.
            String lrc = Integer.toHexString(checksumInt);
            newLrc = lrc;
            if (lrc.length() >= 2) {
                newLrc = lrc.substring(lrc.length() - 2, lrc.length()).toUpperCase();
            }

            // Both sides are compared as ints, so letter case and a missing leading zero do not
            // matter.
            int checkSum1 = HexUtil.hexToInt(checkSum);
            int checkSum2 = HexUtil.hexToInt(newLrc);

            boolean isLRCBad = false;
            if (checkSum2 != checkSum1) {
                isLRCBad = true;
            }

            input = input.substring(4); // Strips Length Bytes
            input = input.substring(0, input.length() - 2); // Strips chksm

            // A mismatch is read as a sign that the frame may be a device error; if no error
            // prefix matches, the payload still goes to handleTransactionData like a valid one.
            if (isLRCBad) {
                // Map error code given .. If err found here, it's likely an
                // error message instead of a valid response
                MiddlewareError mE = mapErrorCode(input);
                if (mE != null) /* This is indeed an error! */{
                    return mE;
                }
            }
        }

        Object result = handleTransactionData(input);
        return result;
    }

    private String bytesToHex(byte[] bytes) {
        return HexUtils.bytesToHex(bytes);
    }

    /**
     * The first two bytes are the big-endian length, e.g. "000A" gives 10.
     */
    private int readLength(String input) {
        input = input.substring(0, 4); // get first four characters...
        int length = HexUtils.parseHexInt(input); // Parse the integer

        return length;
    }

    // region Error Handling
    private String leadingBytes(String str, int leadingBytes) {
        // Each byte is two hex characters, so the string must hold at least twice as many
        // characters as the bytes asked for.
        return str.substring(0, leadingBytes * 2);
    }

    /**
     * Example: "A003" has cmd "A003" and code 3, which maps to the card error. "B00B" fails the
     * decimal parse and gives 11 as hex, while "B011" gives 11 as decimal, so both map to the
     * invalid file case. Only "A0" needs two matching characters; "B" and "F" match on the first
     * one. Any other prefix returns null.
     */
    private MiddlewareError mapErrorCode(String errorCode) {
        String cmd = leadingBytes(errorCode, 2); // Get first two bytes

        // Parse the code (should only be one byte long), decimal first, hex as fallback
        int code;
        try {
            code = Integer.parseInt(errorCode.substring(2, 4));
        } catch (Exception e) {
            code = HexUtils.parseHexInt(errorCode.substring(2, 4));
        }
        MiddlewareError mE = null;
        if (cmd.startsWith("A0")) {
            mE = mapAError(code);
        } else if (cmd.startsWith("B")) {
            mE = mapBError(code);
        } else if (cmd.startsWith("F")) {
            mE = mapFError(code);
        }
        return mE;
    }

    /**
     * Codes 0 to 5 map one to one; any other code gives the unknown A error. The description is
     * only logged.
     */
    private MiddlewareError mapAError(int errCode) {
        String descr;
        MiddlewareError error;
        switch (errCode) {
        case 0:
            descr = "A0|Transaction Error";
            error = MiddlewareError.MP200_TRANSACTION_ERROR;
            break;
        case 1:
            descr = "A1|Transaction timeout over 65 seconds";
            error = MiddlewareError.MP200_COMMAND_TIMEOUT;
            break;
        case 2:
            descr = "A2|Transaction terminated by pressing Cancel button";
            error = MiddlewareError.TRANSACTION_CANCEL_BUTTON;
            break;
        case 3:
            descr = "A3|Transaction terminated (card error)";
            error = MiddlewareError.TRANSACTION_CARD_ERROR;
            break;
        case 4:
            descr = "A4|Transaction terminated (card removed)";
            error = MiddlewareError.TRANSACTION_CARD_REMOVED;
            break;
        case 5:
            descr = "A5|Transaction terminated (invalid magnetic stripe card data x 3 retries)";
            error = MiddlewareError.INVALID_MAG_STRIPE;
            break;
        default:
            descr = "UNCAUGHT A-ERROR FROM MP200";
            error = MiddlewareError.UNKNOWN_A_ERROR;
            break;
        }
        logDebug(descr);
        return error;
    }

    /**
     * Besides 0 to 5, only code 11 has its own entry; this mapper logs the description at both
     * info and debug level.
     */
    private MiddlewareError mapBError(int errCode) {
        String descr;
        MiddlewareError error;
        switch (errCode) {
        case 0:
            descr = "B0|Security Error";
            error = MiddlewareError.SECURITY_ERROR;
            break;
        case 1:
            descr = "B1|Command timeout";
            error = MiddlewareError.MP200_COMMAND_TIMEOUT;
            break;
        case 2:
            descr = "B2|Command checksum (LRC) fail";
            error = MiddlewareError.LRC_ERROR_B;
            break;
        case 3:
            descr = "B3|Invalid command";
            error = MiddlewareError.INVALID_COMMAND;
            break;
        case 4:
            descr = "B4|Invalid Parameter";
            error = MiddlewareError.INVALID_PARAMETER;
            break;
        case 5:
            descr = "B5|Invalid key";
            error = MiddlewareError.INVALID_KEY;
            break;
        case 11:
            descr = "B11|Invalid File";
            error = MiddlewareError.INVALID_FILE;
            break;
        default:
            descr = "UNCAUGHT B-ERROR FROM MP200";
            error = MiddlewareError.UNKNOWN_B_ERROR;
            break;
        }
        logInfo(descr);
        logDebug(descr);
        return error;
    }

    /**
     * Codes 0 to 4 map one to one; any other code gives the unknown F error.
     */
    private MiddlewareError mapFError(int errCode) {
        String descr;
        MiddlewareError error;
        switch (errCode) {
        case 0:
            descr = "F0|MP200 System Error";
            error = MiddlewareError.MP200_SYSTEM_ERROR;
            break;
        case 1:
            descr = "F1|Low Battery";
            error = MiddlewareError.LOW_BATTERY;
            break;
        case 2:
            descr = "F2|MP200 Tampered";
            error = MiddlewareError.MP200_TAMPERED;
            break;
        case 3:
            descr = "F3|MP200 Device Resetting";
            error = MiddlewareError.MP200_HOST_CANCEL;
            break;
        case 4:
            descr = "F4|MP200 Device Resetting";
            error = MiddlewareError.MP200_DEVICE_RESET;
            break;
        default:
            descr = "UNCAUGHT F-ERROR FROM MP200";
            error = MiddlewareError.UNKNOWN_F_ERROR;
            break;
        }
        logDebug(descr);
        return error;
    }

    // endregion

    private UEMConstants.CardEntryMode mapEntryMode(String entryModeHexString) {
        // The value is parsed as decimal, so "05" gives 5 and "90" gives 90; a non-digit value
        // throws NumberFormatException, which is not caught here.
        int parsedInt = Integer.parseInt(entryModeHexString);
        UEMConstants.CardEntryMode fromEMV = UEMConstants.CardEntryMode.NONE;
        switch (parsedInt) {
        case 1:
            fromEMV = UEMConstants.CardEntryMode.MANUAL;
            break;
        case 2:
        case 90:
            fromEMV = UEMConstants.CardEntryMode.MSR_SWIPED; // MSR
            break;
        case 5:
        case 95:
            fromEMV = UEMConstants.CardEntryMode.ICC_CONTACT;
            break;
        case 7:
            fromEMV = UEMConstants.CardEntryMode.ICC_CTLS;
            break;
        case 91:
            fromEMV = UEMConstants.CardEntryMode.MSD_CTLS;
            break;
        case 80:
            // Fallback (check fallback status)
            String ansValue = ClientState.fallbackReason;
            // If the fallback reason holds neither marker, the mode stays NONE.
            if (ansValue.contains("noapps")) {
                fromEMV = UEMConstants.CardEntryMode.FALLBACK_NOAPPS;
            } else if (ansValue.contains("noread")) {
                fromEMV = UEMConstants.CardEntryMode.FALLBACK_NOREAD;
            }

            break;
        default:
            logDebug("Entry Mode " + parsedInt + " unknown");
            fromEMV = UEMConstants.CardEntryMode.UNKNOWN;
            break;
        }
        // Every mapped mode, including NONE and UNKNOWN, is stored in shared state, and
        // handleTransactionData later checks it for MSR_SWIPED.
        ClientState.entryMode = fromEMV;
        return fromEMV;
    }

    /**
     * Handle Response with entry mode flags..
     */
    private Object handleTransactionData(String input) {
        logInfo("handleTransactionData() " + input);

        // The first byte is read as a decimal number, so "42" becomes 42, which equals the 0x2A
        // label; a byte with hex letters, such as "A0" or "2A", fails the parse, leaves -1 and
        // falls to default.
        int commandByte = -1;
        try {
            commandByte = Integer.parseInt(leadingBytes(input, 1));
            logInfo("CMD = " + commandByte);
        } catch (NumberFormatException e) {
        }

        // No path sets this before the default branch, so it is still NONE there and the error
        // mapping always runs on that path.
        UEMConstants.CardEntryMode cardEntryMethod = UEMConstants.CardEntryMode.NONE;

        switch (commandByte) {
        case 0x2A: // OFFLINE APPROVED (CHIP)
            log(tag, "Message is 42 - Offline Approved");
            // substring(2) drops the command byte and leaves the fields for DeviceResponse.
            return new DeviceResponse(42, input.substring(2));
        case 0x2B: // ONLINE DECLINE (CHIP)
            log(tag, "Message is 43 - Online Declined");
            return new DeviceResponse(43, input.substring(2));
        case 0x2C: // (NFC) ONLINE APPROVED
            log(tag, "Message is 44 - NFC Approved");
            return new DeviceResponse(44, input.substring(2));
        case 0x2D: // (NFC) ONLINE DECLINE
            log(tag, "Message is 45 - NFC Declined");
            DeviceResponse response = new DeviceResponse(45, input.substring(2));
            if (response.getDeviceFields().containsKey("9F39")) {
                Object[] result = new Object[2];
                result[0] = response;
                // The "9F39" value must be a String or the cast throws. Mapping it also overwrites
                // ClientState.entryMode.
                result[1] = mapEntryMode((String) response.getDeviceFields().get("9F39"));
                return result;
            } else {
                return response;
            }
        case 0x2E: // NFC See Phone
            log(tag, "Message is 46 - NFC See Phone");
            // Returns null, the same value the caller gets for an unrecognized frame.
            return null;
        case 0x34: // Chip Dipped.. No processing yet. Send back EMV
            // Data.
            log(tag, "Message is 52 - Chip Dipped");
            cardEntryMethod = UEMConstants.CardEntryMode.ICC_CONTACT;
            // Chip and swipe results are paired with a fixed mode and leave ClientState.entryMode
            // unchanged.
            return new Object[] { new DeviceResponse(52, input.substring(2)), cardEntryMethod };
        case 0x35: // MSR Card Swiped -- Map card
            log(tag, "Message is 53 - MSR Swiped");
            cardEntryMethod = UEMConstants.CardEntryMode.MSR_SWIPED;
            return new Object[] { new DeviceResponse(53, input.substring(2)), cardEntryMethod };
        case 0x36:
            log(tag, "Message is 54 - Contactless Tap " + input.substring(2));
            DeviceResponse response2 = new DeviceResponse(54, input.substring(2));
            if (response2.getDeviceFields().containsKey("9F39")) {
                Object[] result = new Object[2];
                result[0] = response2;
                // As with code 45, a pair is returned only when tag 9F39 is present, and mapping
                // it updates ClientState.entryMode.
                result[1] = mapEntryMode((String) response2.getDeviceFields().get("9F39"));
                return result;
            } else {
                return response2;
            }
        default:
            if (cardEntryMethod == UEMConstants.CardEntryMode.NONE) {

                // Map error code given .. If err found here, it's likely an
                // error message instead of a valid response
                MiddlewareError mE = mapErrorCode(input);
                if (mE != null) { /* This is indeed an error! */
                    return mE;
                }
            }
            // A first byte of "2A" failed the decimal parse above, and the error mapping found no
            // prefix for it, so "2A01" reaches this point and counts as success.
            String subbedInput = leadingBytes(input, 2);
            if (subbedInput.equals("2A01")) {
                subbedInput = "0000";
            }

            // Any other status that mapped to no error skips this block and ends in the null
            // return at the bottom.
            if (subbedInput.equals("0000")) { // This should match certain other
                // commands...

                if (ClientState.entryMode == UEMConstants.CardEntryMode.MSR_SWIPED) {
                    // While ClientState.entryMode is MSR_SWIPED, every success status
                    // returns this marker, even during a file read, because this test comes first.
                    return new DeviceResponse(-1337, "MSR");

                } else if (ClientState.readingFile) // Read File
                {
                    logInfo("Is reading file.., data.length = " + input.length());

                    int readType;
                    // The length is in hex characters: 4 means only the two status bytes arrived,
                    // and 5 is an odd length that can only follow a partial byte. Inside this
                    // block subbedInput is always "0000", so every readType below parses "00" and
                    // is 0.
                    switch (input.length()) {
                    case 4: // Most likely a "Write Confirm" of sorts
                        readType = Integer.parseInt(subbedInput.substring(2));
                        return new DeviceResponse(readType, input, "WriteOK");
                    case 5: // Write Success!!
                        readType = Integer.parseInt(subbedInput.substring(2));
                        return new DeviceResponse(readType, input, "WriteResult");
                    default:
                        // Strip the two status bytes
                        input = input.substring(4);

                        // Return Current Command Response
                        readType = Integer.parseInt(subbedInput.substring(2));
                        return new DeviceResponse(readType, input, true, false);

                    }

                } else if (input.length() >= 6) {
                    // The flag is cleared at once, so only the first success response after a
                    // device info request is taken as device info and returned with code 242.
                    if (ClientState.deviceInfoRequested) {
                        ClientState.deviceInfoRequested = false;

                        // This could be a device info.. Data after the 0000
                        // status is the device info
                        logInfo("This could be a device info.. ");
                        input = input.substring(4);

                        return new DeviceResponse(242, input);

                    } else {
                        // Strip the 'success' bytes
                        input = input.substring(4);
                        int readType = Integer.parseInt(subbedInput.substring(2));
                        return new DeviceResponse(readType, input, true, false);
                    }
                } else { // Write Success!!
                    // Reached when the input is under six characters, i.e. no data past the status
                    // bytes.
                    int readType = Integer.parseInt(subbedInput.substring(2));
                    return new DeviceResponse(readType, input, "WriteResult");
                }
            }

        }

        // Reached only from the default branch when the status is neither success nor a known
        // error prefix.
        return null;
    }

    /**
     * Does nothing while debugEnabled is false; otherwise creates the logger on first use and
     * writes at info level.
     */
    protected void logInfo(String msg) {
        if (debugEnabled) {
            if (logger == null) {
                logger = new LogHelper(ClientState.getInstance().getContext());
            }
            logger.info(tag, msg);
        }
    }

    /**
     * Same gating and lazy creation as logInfo, but writes at debug level.
     */
    private void logDebug(String msg) {
        if (debugEnabled) {
            if (logger == null) {
                logger = new LogHelper(ClientState.getInstance().getContext());
            }
            logger.debug(tag, msg);
        }
    }

    /**
     * Like logInfo but with a caller-supplied tag; every call in this class passes the class tag.
     */
    protected void log(String tag, String msg) {
        if (debugEnabled) {
            if (logger == null) {
                logger = new LogHelper(ClientState.getInstance().getContext());
            }
            logger.info(tag, msg);
        }
    }
}
