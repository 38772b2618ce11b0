package com.evlalio.bluetooth;

/**
 * Helpers for IDTech reader frames.
 */
public class IDTechUtils {

	/** Characters the reader uses as sentinels/markers, so they cannot be set as text. */
	private static final String RESTRICTED = "%E?;+";

	private IDTechUtils() {}

	/**
	 * Upper-case hex, one byte per pair, separated by single spaces: {0x02, 0x53} gives "02 53".
	 */
	public static String byteToHexString( byte[] data ) {
		StringBuilder sb = new StringBuilder();
		if( data != null ) {
			for( int i = 0; i < data.length; i++ ) {
				if( i > 0 ) {
					sb.append( ' ' );
				}
				sb.append( String.format( "%02X", data[i] & 0xFF ) );
			}
		}
		return sb.toString();
	}

	/**
	 * True if text contains any of % E ? ; +
	 */
	public static boolean hasRestrictedCharacter( String text ) {
		if( text == null ) {
			return false;
		}
		for( int i = 0; i < text.length(); i++ ) {
			if( RESTRICTED.indexOf( text.charAt( i ) ) >= 0 ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * LRC: the XOR of all bytes (0 for null or empty).
	 */
	public static byte xor( byte[] data ) {
		byte lrc = 0;
		if( data != null ) {
			for( byte b : data ) {
				lrc ^= b;
			}
		}
		return lrc;
	}
}
