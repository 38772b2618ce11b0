package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.UE_ERROR;

class UpdaterErrorHandler2 extends MiddlewareErrorHandler
{
    final UpdaterCallback handler;
    
    UpdaterErrorHandler2() {
        MiddlewareRegistry.getInstance();
        this.handler = MiddlewareRegistry.getUpdater();
    }
    
    private void logUpdaterError(final MiddlewareException2 exception) {
        this.logDebug("handleUpdaterError - Error: " + exception.getErrorCode());
        this.logDebug("                   - Dev Reason: " + exception.getReason());
        this.logDebug("                   - ");
    }
    
    @Override
    UE_ERROR toUserError(final MiddlewareError error) {
        return super.toUserError(error);
    }
    
    @Override
    void handleException(final MiddlewareException2 exception) {
        this.handleUpdaterError(exception);
    }
    
    void handleUpdaterError(final MiddlewareException2 exception) {
        this.logUpdaterError(exception);
        final MiddlewareError error = exception.getErrorCode();
        switch (error) {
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
