package com.talvilin.middleware.device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Encodes a number into packed BCD format.
 */
class BcdEncoder {
    /**
     * Encodes a number into packed BCD format.
     *
     * @param source The number that needs to be converted.
     * @param len The number of digits to left-pad the result to with zero bytes.
     * @return A byte array holding the packed BCD of the input source.
     */
    static byte[] encode(long source, int len) throws IOException {

        // How many digits.
        int digits = 0;
        // Counts the digits. A source of 0 gives no digits, so the array is empty before padding.
        long work = source;
        while (work != 0) {
            digits++;
            work /= 10;
        }
        // Round up to the closest whole byte.
        int byteLength = (digits % 2 == 0 ? digits / 2 : (digits + 1) / 2);
        boolean odd = (digits % 2 != 0);

        byte[] ret = new byte[byteLength];
        byte d = 0;
        // Work out all the bytes, except leave an empty 4 bits for odd numbers
        // of digits.
        for (int i = 0; i < digits; i++) {
            d = (byte) (source % 10);
            if (i == (digits - 1) && odd) {
                ret[i / 2] = d;
            }
            // Position in the lo bits of the byte.
            else if ((i % 2) == 0) {
                ret[i / 2] = d;
            }
            // Position in the hi bits of the byte.
            else {
                ret[i / 2] |= (byte) (d << 4);
            }
            source /= 10;
        }

        // Now reverse the order of the bytes.
        for (int i = 0; i < ret.length / 2; i++) {
            d = ret[i];
            ret[i] = ret[ret.length - i - 1];
            ret[ret.length - i - 1] = d;
        }

        // len counts digits, so the padding is len/2 minus the encoded bytes, and it never trims.
        // Example: 12345 with len 8 builds 45 23 01, reverses that to 01 23 45, then adds one zero
        // byte to give 00 01 23 45.
        int zeros = len/2 - ret.length;
        if (zeros > 0) {
            for (int i = 0; i < zeros; i++) {
                ArrayList<byte[]> temp = new ArrayList<>(Arrays.asList(new byte[]{0X00}, ret));
                ret = HexUtils.concatenate(temp);
            }
        }

        return ret;
    }
}
