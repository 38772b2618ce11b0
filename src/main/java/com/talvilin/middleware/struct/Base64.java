package com.talvilin.middleware.struct;

import java.io.IOException;

/**
 * Standard Base64 ('=' padding, no line breaks when encoding).
 */
public class Base64 {

    private Base64() {
    }

    /**
     * @param source bytes to encode
     * @return the Base64 text on one line; "" for empty input
     */
    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * Decodes Base64 text. Line breaks and other characters outside the alphabet are skipped.
     *
     * @throws IOException if the text is not valid Base64
     */
    public static byte[] decode(String s) throws IOException {
        if (s == null) throw new IOException("No Base64 data");
        try {
            return java.util.Base64.getMimeDecoder().decode(s.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 data: " + e.getMessage(), e);
        }
    }
}
