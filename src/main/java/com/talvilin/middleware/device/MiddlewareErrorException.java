package com.talvilin.middleware.device;

/**
 * Internal checked exception of the middleware. It carries the MiddlewareError code and a
 * developer reason; the base handler (MiddlewareErrorHandler.handleException) turns the code into
 * the UE_ERROR the app receives.
 */
class MiddlewareErrorException extends Exception {
    /**
     * May be null; the handlers check for that before reporting.
     */
    private final MiddlewareError errorCode;
    private final String reason;

    MiddlewareErrorException(MiddlewareError errorCode) {
        this(errorCode, errorCode == null ? null : errorCode.description);
    }

    MiddlewareErrorException(MiddlewareError errorCode, String reason) {
        super(reason);
        this.errorCode = errorCode;
        this.reason = reason;
    }

    MiddlewareErrorException(MiddlewareError errorCode, String reason, Exception cause) {
        super(reason, cause);
        this.errorCode = errorCode;
        this.reason = reason;
    }

    MiddlewareError getErrorCode() {
        return errorCode;
    }

    String getReason() {
        return reason;
    }
}
