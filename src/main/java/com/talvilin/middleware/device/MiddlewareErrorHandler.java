package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.UE_ERROR;

/**
 * Base of every class that handles middleware exceptions: the device, the transaction logic, the
 * USB link and the updater chain. Subclasses filter or route an error first and pass the rest
 * here. This base logs the code and reason and reports the code to the core status callback
 * (MP200Device, registered in MiddlewareRegistry), which hands it to the app as a UE_ERROR.
 */
class MiddlewareErrorHandler {

    private LogHelper logHelper;

    MiddlewareErrorHandler() {
    }

    /**
     * An exception without a code, or with HANDLED, is only logged.
     */
    void handleException(MiddlewareErrorException exception) {
        MiddlewareError code = exception.getErrorCode();
        logInfo("Middleware Exception Caught: " + code);
        logDebug("Dev Reason: " + exception.getReason());
        if (code != null && code != MiddlewareError.HANDLED) {
            sendError(code);
        }
    }

    /**
     * Reports the error to the app through the core. Without a registered core it is only logged.
     */
    void sendError(MiddlewareError error) {
        StatusCallback core = MiddlewareRegistry.getCore();
        if (core == null) {
            logInfo("No core registered, error not reported: " + error);
            return;
        }
        core.onStatus(error, true);
    }

    /**
     * Maps an internal error to the public error of the same name, e.g. NOT_CONNECTED to
     * UE_ERROR.NOT_CONNECTED. Returns null for null.
     */
    UE_ERROR toUserError(MiddlewareError error) {
        if (error == null) {
            return null;
        }
        return UE_ERROR.valueOf(error.name());
    }

    MiddlewareErrorException createException(MiddlewareError error, String reason) {
        return new MiddlewareErrorException(error, reason);
    }

    void logInfo(String message) {
        logInfo(getClass().getSimpleName(), message);
    }

    void logDebug(String message) {
        logDebug(getClass().getSimpleName(), message);
    }

    void logInfo(String tag, String message) {
        getLogHelper().info(tag, message);
    }

    void logDebug(String tag, String message) {
        getLogHelper().debug(tag, message);
    }

    void logVerbose(String tag, String message) {
        getLogHelper().debug(tag, message);
    }

    /**
     * Built on first use from the logger registered in ClientState.
     */
    private LogHelper getLogHelper() {
        if (logHelper == null) {
            logHelper = new LogHelper(ClientState.getInstance().getLogger());
        }
        return logHelper;
    }
}
