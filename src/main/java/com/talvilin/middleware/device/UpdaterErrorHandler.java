/*
 * Routes updater exceptions. handleException first filters the error to the updater or core
 * callbacks, then logs it and passes it to the base handler. reportError wraps an enum and a
 * reason into an exception and sends it the same way.
 */
package com.talvilin.middleware.device;

class UpdaterErrorHandler extends MiddlewareErrorHandler {
    /**
     * Both callbacks are captured from MiddlewareRegistry at construction, so callbacks registered
     * later aren't seen here. The cancel path below reads the registry again instead.
     */
    private StatusCallback core = MiddlewareRegistry.getCore();
    private UpdaterCallback updater = MiddlewareRegistry.getUpdater();

    // Tries updater exception filters, returns true if the error was handled
    private boolean filterUpdateError(MiddlewareError errorEnum) {
        MiddlewareError errorCode = errorEnum;
        logDebug("Filtering Updater Error " + errorCode);

        // INVALID_FILE notifies the updater and still cancels the update. The two already-started
        // codes report a failure and leave the update running. HANDLED does nothing.
        switch(errorCode){
            case INVALID_FILE:
                updater.onInvalidFile();
                break;
            case UPDATE_ALREADY_STARTED:
            case ALREADY_STARTED:
                core.onFailure(errorCode);
                return true;
            case HANDLED:
                return true;
            default:
                logDebug("Cancel update because of error: " + errorEnum);
        }
        // An unfiltered error ends the update and reports a timeout to the core
        ClientState.updateInProgress = false;
        MiddlewareRegistry.getCore().onTimeout();
        return false;
    }

    @Override
    protected void handleException(MiddlewareErrorException e) {
        // Attempt to filter errors
        if (e.getErrorCode() != null) {
            filterUpdateError(e.getErrorCode());
        }

        // A null error code skips both the filtering and the base handler.
        if (e.getErrorCode() != null) {
            reportInfo("Base Middleware Exception Caught: " + e.getErrorCode());
            reportInfo("Dev Reason: " + e.getReason());
            super.handleException(e);
        }
        else{
            reportInfo("Callback null while handling exception");
        }
    }

    public void reportError(MiddlewareError errorEnum, String reason){
        MiddlewareError errorObj = errorEnum;
        this.handleException(new MiddlewareErrorException(errorObj, reason));
    }

    void reportInfo(String message) {
        logInfo("MP200_UpdaterExceptionHandler", message);
    }
}
