/*
 * Stand-in for the SNBC SDK's LogManager: the SDK's trace log. Off until init(); then each
 * writeLog goes to android.util.Log under the name given to init, "E" as an error and any other
 * level as debug.
 */
package JALDAZA;

import android.content.Context;
import android.util.Log;

public class LogManager {

	private static String tag;

	public static synchronized void init(Context context, String name) {
		tag = (name == null || name.length() == 0) ? "SNBC_POS" : name;
	}

	public static void writeLog(String level, String message) {
		String t = tag;
		if (t == null) {
			return;
		}
		Log.println("E".equals(level) ? Log.ERROR : Log.DEBUG, t, String.valueOf(message));
	}
}
