/*
 * Static helpers convert between hex strings, bytes, text and binary digits, and interpret card
 * verification (CVM) results. breakDown9F34 turns a hex value into a padded binary string via
 * hexToBin, matches the low six bits of its first byte and returns an integer code;
 * translateCVMResults maps such codes to descriptions. The hex-to-text methods decode two digits
 * at a time with the char overload of hexToInt. logDebug discards its input, so the logging calls
 * have no effect.
 */
package com.talvilin.middleware.struct;

import android.support.annotation.Keep;

@Keep
public class HexDump {
    /**
     * Upper-case digit table indexed by a nibble value 0-15, read by bytesToHex.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each char becomes its hex code point without zero padding, so 'A' gives 41 but a tab gives
     * only 9, and the output cannot always be split back into pairs.
     */
    public static String asciiToHex(String arg) {
        char[] ch = arg.toCharArray();
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < ch.length; i++) {
            str.append(Integer.toHexString(ch[i]));
        }
        return str.toString();
    }

    /**
     * Returns 9 for the exact input 000001, -1 for an unmatched pattern, otherwise a code picked
     * from the first byte. Example: 1E0300 becomes 000111100000001100000000, bits 2-8 are 011110,
     * and the result is 3.
     */
    public static int breakDown9F34(String arg) {
        logDebug("9F34 = " + arg);
        int response;
        String binDump = hexToBin(arg);
        // hexToBin drops leading zero bytes, so this pads back to four bits per hex digit;
        // substring(2, 8) then always reads the first byte.
        while (binDump.length() < arg.length() * 4) {
            binDump = "0" + binDump;
        }
        logDebug("Bin dump = " + binDump);
        if (arg.equals("000001")) {
            response = 9;
            return response;
        }

        response = 2;
        // Byte 1
        logDebug("First 6 = " + binDump.substring(2, 8));
        String first6 = binDump.substring(2, 8);
        if (first6.equals("000100")) {
            logDebug("Enciphered PIN verification performed by ICC (Offline)");
            response = 1;
        } else if (first6.equals("000101")) {
            logDebug("Enciphered PIN verification by ICC and signature (paper)");
            response = 6;
        } else if (first6.equals("000001")) {
            logDebug("Plaintext PIN verification performed by ICC (Offline)");
        } else if (first6.equals("000010")) {
            logDebug("Enciphered PIN verified on-line");
            response = 0;
        } else if (first6.equals("011110")) {
            logDebug("Signature (paper)");
            response = 3;
        } else if (first6.equals("000000")) {
            logDebug("Fail CVM processing");
            response = 4;
        } else if (first6.equals("011111") || first6.equals("111111")) {
            logDebug("No CVM required ");
            response = 5;
        } else {
            response = -1;
        }
        return response;

    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masks to 0-255 so negative bytes do not sign-extend; 0xAF yields A then F.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String hexDump(byte[] array) {
        StringBuilder s = new StringBuilder();
        int count = 0;
        for (int i = 0; i < array.length; i++) {
            // Bytes are separated by spaces with a new line every 16 bytes; {0x0a, 0xff} gives "0a
            // ff" followed by a line "16 bits".
            s.append(i == 0 ? "" : (i % 16 == 0 ? ("\n") : " "));
            s.append(String.format("%02x", (char) array[i] & 0xFF));
            count++;
        }
        return (s.append("\n").append((count * 8) + " bits")).toString();
    }

    public static String hexToAscii(String s) {
        int n = s.length();
        StringBuilder sb = new StringBuilder(n / 2);
        // Expects an even length; an odd length throws StringIndexOutOfBoundsException at charAt(i
        // + 1). Example: 4142 gives AB.
        for (int i = 0; i < n; i += 2) {
            char a = s.charAt(i);
            char b = s.charAt(i + 1);
            sb.append((char) ((hexToInt(a) << 4) | hexToInt(b)));
        }
        return sb.toString();
    }

    public static String hexToAsciiOnly(String s) {
        int n = s.length();
        StringBuilder sb = new StringBuilder(n / 2);
        for (int i = 0; i < n; i += 2) {
            char a = s.charAt(i);
            char b = s.charAt(i + 1);
            char c = (char) ((hexToInt(a) << 4) | hexToInt(b));
            if (c < 128 && c >= 0) {
                logDebug("Char = " + c);
                logDebug("int val = " + ((int) c));
                sb.append(c);
            }
        }
        String tmp = sb.toString().replaceAll("[^\\p{ASCII}]", "");
        tmp = tmp.replaceAll("\ufffd", "");

        return tmp;
    }

    public static String hexToBin(String tmp) {
        int format = 8;
        // The value must fit an int, so input longer than eight digits, or eight with the top bit
        // set, throws NumberFormatException.
        int val = Integer.parseInt(tmp, 16);
        tmp = Integer.toBinaryString(val);
        int len = tmp.length() % format;
        // pad with leading zeros to a whole number of bytes
        if (len != 0) {
            for (int i = 0; i < format - len; i++) {
                tmp = "0" + tmp;
            }
        }
        return tmp;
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

    public static int hexToInt(String tmp) {
        // Parses as long and keeps the low 32 bits, so FFFFFFFF becomes -1.
        return (int) Long.parseLong(tmp, 16);
    }

    private static void logDebug(String tmp) {
    }

    /**
     * Codes 9, 5 and 8 all describe no verification, and any unlisted code, including -1 from
     * breakDown9F34, gives Unknown CVM.
     */
    public static String translateCVMResults(int cvmIn) {
        if (cvmIn == 9) {
            return "No CVM";
        } else if (cvmIn == 4) {
            return "Fail CVM";
        } else if (cvmIn == 1) {
            return "Enciphered PIN verification performed by ICC (Offline)";
        } else if (cvmIn == 6) {
            return "Enciphered PIN verification by ICC and signature (paper)";
        } else if (cvmIn == 2) {
            return "Plaintext PIN verification performed by ICC (Offline)";
        } else if (cvmIn == 0) {
            return "Enciphered PIN verified on-line";
        } else if (cvmIn == 3) {
            return "Signature (paper)";
        } else if (cvmIn == 4) {
            return "Fail CVM processing";
        } else if (cvmIn == 5) {
            return "No CVM required ";
        } else if (cvmIn == 8) {
            return "No CVM required ";
        } else {
            return "Unknown CVM";
        }
    }
}
