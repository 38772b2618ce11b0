/*
 * Stand-in for the SNBC SDK's RecordData: the log of the bytes sent to and read from the
 * printer. Off until init(); then each writeLog puts the bytes in hex on android.util.Log, tagged
 * with the port name given to init, "E" as an error and any other level as debug.
 */
package JALDAZA;

import android.content.Context;
import android.util.Log;

public class RecordData {

	private static String tag;

	public static synchronized void init(Context context, String port) {
		tag = "SNBC_DATA " + port;
	}

	public static void writeLog(String level, byte[] data) {
		String t = tag;
		if (t == null || data == null) {
			return;
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02X ", b & 0xFF));
		}
		Log.println("E".equals(level) ? Log.ERROR : Log.DEBUG, t, hex.toString().trim());
	}
}
