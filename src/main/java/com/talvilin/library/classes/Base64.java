package com.talvilin.library.classes;

/**
 * Standard Base64 ('=' padding, no line breaks) for card data and request fields.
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
}
