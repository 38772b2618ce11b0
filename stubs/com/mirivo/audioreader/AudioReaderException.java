/*
 * Stand-in for the mirivo audio reader SDK's AudioReaderException: an IOException carrying the
 * reader's status code (AudioReader lists the codes the stand-in uses).
 */
package com.mirivo.audioreader;

import java.io.IOException;

public class AudioReaderException extends IOException {

    private final int statusCode;

    public AudioReaderException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
