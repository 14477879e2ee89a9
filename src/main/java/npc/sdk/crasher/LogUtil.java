package npc.sdk.crasher;

import android.util.Log;

/**
 * The crash reporter's log: information only in debug mode, errors always.
 */
public class LogUtil {
	private static final String TAG = "CrashReporter";
	private static boolean debug = false;

	public static void setDebug(boolean isDebug) {
		debug = isDebug;
	}

	public static void Info(String tag, String msg) {
		if (debug) {
			Log.i(tag, "" + msg);
		}
	}

	public static void Log(String msg) {
		Info(TAG, msg);
	}

	public static void Err(String tag, String msg) {
		Log.e(tag, "" + msg);
	}
}
