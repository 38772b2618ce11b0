/*
 * Static helpers that convert between hex text, bytes and characters, join byte arrays, and fold a
 * buffer into a one-byte XOR check value; the only fields are constants.
 */
package com.talvilin.middleware.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

class HexUtils {
   private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
   private static final String TAG = HexUtils.class.getSimpleName();

   /**
    * Maps one hex digit in either case to 0–15, e.g. 'b' gives 98 − 97 + 10 = 11; any other
    * character throws IllegalArgumentException carrying that character.
    */
   private static int hexValue(char c) {
      int value;
      if ('a' <= c && c <= 'f') {
         value = c - 97 + 10;
      } else if ('A' <= c && c <= 'F') {
         value = c - 65 + 10;
      } else {
         if ('0' > c || c > '9') {
            throw new IllegalArgumentException(String.valueOf(c));
         }
         value = c - 48;
      }

      return value;
   }

   /**
    * Takes the digits in pairs, high nibble first, so "4142" becomes "AB"; an odd length makes
    * charAt(index + 1) throw.
    */
   static String hexToAscii(String code) {
      int length = code.length();
      StringBuilder builder = new StringBuilder(length / 2);

      for (int index = 0; index < length; index += 2) {
         char high = code.charAt(index);
         char low = code.charAt(index + 1);
         builder.append((char) (hexValue(high) << 4 | hexValue(low)));
      }

      return builder.toString();
   }

   static byte[] concatenate(ArrayList<byte[]> parts) throws IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream();

      for (byte[] value : parts) {
         output.write(value);
      }

      return output.toByteArray();
   }

   /**
    * Returns only the input's length as big-endian bytes built from four uppercase hex digits: a
    * length of 300 gives "012C", then {0x01, 0x2C}.
    */
   static byte[] encodeLengthPrefixed(byte[] bytes) {
      lengthHex(bytes);
      String paddedHex = String.format("%04X", bytes.length);
      return hexToBytes(paddedHex);
   }

   /**
    * Unlike hexToAscii, Character.digit gives -1 for a non-hex character instead of throwing;
    * "0A1F" yields {0x0A, 0x1F}.
    */
   static byte[] hexToBytes(String hex) {
      int length = hex.length();
      byte[] result = new byte[length / 2];

      for (int index = 0; index < length; index += 2) {
         result[index / 2] = (byte) ((Character.digit(hex.charAt(index), 16) << 4) + Character.digit(hex.charAt(index + 1), 16));
      }

      return result;
   }

   /**
    * Same fold as computeLrc, wrapped in a one-element array; empty input gives {0}.
    */
   static byte[] computeXorChecksum(byte[] data) {
      byte checksum = 0;

      for (int index = 0; index < data.length; ++index) {
         checksum ^= data[index];
      }

      byte[] result = new byte[1];
      result[0] = checksum;
      return result;
   }

   /**
    * Parsing as long and then narrowing keeps the low 32 bits, so "FFFFFFFF" gives -1 instead of
    * failing.
    */
   static int parseHexInt(String code) {
      return (int) Long.parseLong(code, 16);
   }

   static String bytesToHex(byte[] byteValues) {
      char[] chars = new char[byteValues.length * 2];

      for (int index = 0; index < byteValues.length; ++index) {
         // Masking turns a negative byte such as -1 into 255, so both table indexes stay within
         // 0–15 and the pair comes out as "FF".
         int value = byteValues[index] & 255;
         int destIndex = index * 2;
         chars[destIndex] = HEX_CHARS[value >>> 4];
         chars[destIndex + 1] = HEX_CHARS[value & 15];
      }

      return new String(chars);
   }

   /**
    * Appends the XOR of all bytes, e.g. {0x01, 0x02} becomes {0x01, 0x02, 0x03}.
    */
   static byte[] appendLrc(byte[] data) throws IOException {
      byte lrc = computeLrc(data);
      return concatenate(new ArrayList<>(Arrays.asList(data, new byte[]{lrc})));
   }

   static byte computeLrc(byte[] data) {
      byte lrc = 0;

      for (int index = 0; index < data.length; ++index) {
         lrc = (byte) (data[index] ^ lrc);
      }

      return (byte) (lrc & 255);
   }

   private static String lengthHex(byte[] buffer) {
      return Integer.toHexString(buffer.length);
   }
}
