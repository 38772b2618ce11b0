package com.talvilin.middleware.device;

/**
 * Passes the error code, reason and cause unchanged to MiddlewareException2.
 */
class UpdateException extends MiddlewareException2 {

    public UpdateException(MiddlewareError errorCode, String reason, Exception cause) {
        super(errorCode, reason, cause);
    }
}
