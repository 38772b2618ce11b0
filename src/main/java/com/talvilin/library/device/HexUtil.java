package com.talvilin.library.device;

/**
 * Hex text for logging card-reader data: two upper-case digits per byte, no separators.
 */
public class HexUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private HexUtil() {
	}

	/** {0x1F, 0xA0} gives "1FA0"; null gives "". */
	public static String byteArrayToHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		return byteArrayToHexString(data, 0, data.length);
	}

	/** Hex of len bytes of data starting at off. */
	public static String byteArrayToHexString(byte[] data, int off, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++) {
			int b = data[i] & 0xFF;
			sb.append(HEX[b >>> 4]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}
}
