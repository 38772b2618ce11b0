/*
 * Routes errors raised while the reader is being updated. Each exception is first logged in an
 * updater form. A lost connection also tells the updater callback to cancel the update, and the
 * exception then goes on to the base handler, which logs it and reports it to the app. The
 * callback is looked up once, when the handler is built, so a handler built before an updater is
 * registered in MiddlewareRegistry keeps whatever value getUpdater returned then.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.UE_ERROR;

class UpdateTaskErrorHandler extends MiddlewareErrorHandler
{
    final UpdaterCallback handler;
    
    UpdateTaskErrorHandler() {
        MiddlewareRegistry.getInstance();
        this.handler = MiddlewareRegistry.getUpdater();
    }
    
    private void logUpdaterError(final MiddlewareErrorException exception) {
        this.logDebug("handleUpdaterError - Error: " + exception.getErrorCode());
        this.logDebug("                   - Dev Reason: " + exception.getReason());
        this.logDebug("                   - ");
    }
    
    @Override
    UE_ERROR toUserError(final MiddlewareError error) {
        return super.toUserError(error);
    }
    
    @Override
    void handleException(final MiddlewareErrorException exception) {
        this.handleUpdaterError(exception);
    }
    
    void handleUpdaterError(final MiddlewareErrorException exception) {
        this.logUpdaterError(exception);
        final MiddlewareError error = exception.getErrorCode();
        switch (error) {
            // There is no break, so CONNECTION_LOST calls onUpdateCancel and then falls into
            // default, which means a lost connection is still reported to the app as an error.
            case CONNECTION_LOST: {
                this.handler.onUpdateCancel();
            }
            default: {
                this.logInfo("Updater Error - " + error + " not handled by Updater_TaskExceptionHandler");
                super.handleException(exception);
            }
        }
    }
}
