/*
 * Checked exception carrying a UE_ERROR code, which defaults to GATEWAY_CONNECTION_ERROR when only
 * a message is given.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.UE_ERROR;

public class SoapException extends Exception {
    protected UE_ERROR errorCode = UE_ERROR.GATEWAY_CONNECTION_ERROR;

    public SoapException(String msg) {
        super(msg);
    }

    public SoapException(String msg, UE_ERROR errorCode) {
        super(msg);
        this.errorCode = errorCode;
    }

    public UE_ERROR getErrorCode() {
        return errorCode;
    }
}
