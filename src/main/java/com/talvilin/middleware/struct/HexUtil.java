/*
 * Static conversions between hex strings, bytes, text and binary digits; the char overload of
 * hexToInt decodes each digit for hexToAscii, and bytesToHex reads the shared upper-case table.
 */
package com.talvilin.middleware.struct;

import android.support.annotation.Keep;

import java.math.BigInteger;

@Keep
public class HexUtil {
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Code points are not zero-padded, so chars below 0x10 yield a single digit.
     */
    public static String asciiToHex(String arg) {
        char[] ch = arg.toCharArray();
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < ch.length; i++) {
            str.append(Integer.toHexString(ch[i]));
        }
        return str.toString();
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Lower-case pairs, 16 per line, then a line counting eight bits per byte.
     */
    public static String hexDump(byte[] array) {
        StringBuilder s = new StringBuilder();
        int count = 0;
        for (int i = 0; i < array.length; i++) {
            s.append(i == 0 ? "" : (i % 16 == 0 ? ("\n") : " "));
            s.append(String.format("%02x", (char) array[i] & 0xFF));
            count++;
        }
        s.append("\n").append((count * 8) + " bits");
        return s.toString();
    }

    public static String hexToAscii(String s) {
        int n = s.length();
        StringBuilder sb = new StringBuilder(n / 2);
        // Odd-length input throws at charAt(i + 1).
        for (int i = 0; i < n; i += 2) {
            char a = s.charAt(i);
            char b = s.charAt(i + 1);
            sb.append((char) ((hexToInt(a) << 4) | hexToInt(b)));
        }
        return sb.toString();
    }

    public static String hexToBin(String tmp) {
        // BigInteger accepts any length, and toString(2) drops leading zeros, so 0F gives 1111.
        BigInteger ibn = new BigInteger(tmp, 16);
        return ibn.toString(2);
    }

    public static int hexToInt(char ch) {
        if ('a' <= ch && ch <= 'f') {
            return ch - 'a' + 10;
        }
        if ('A' <= ch && ch <= 'F') {
            return ch - 'A' + 10;
        }
        if ('0' <= ch && ch <= '9') {
            return ch - '0';
        }
        throw new IllegalArgumentException(String.valueOf(ch));
    }

    /**
     * Values beyond 32 bits keep only their low 32 bits, so FFFFFFFF becomes -1.
     */
    public static int hexToInt(String tmp) {
        return (int) Long.parseLong(tmp, 16);
    }
}
