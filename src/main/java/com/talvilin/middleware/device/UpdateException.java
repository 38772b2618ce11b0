package com.talvilin.middleware.device;

/**
 * Passes the error code, reason and cause unchanged to MiddlewareErrorException.
 */
class UpdateException extends MiddlewareErrorException {

    public UpdateException(MiddlewareError errorCode, String reason, Exception cause) {
        super(errorCode, reason, cause);
    }
}
