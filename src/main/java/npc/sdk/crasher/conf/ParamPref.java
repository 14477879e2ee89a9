package npc.sdk.crasher.conf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The crash reporter's settings, kept in shared preferences: some come from the server's answer
 * to the registration, the upload type decides whether a crash is sent at once (0) or stored for
 * the next start (1).
 */
public class ParamPref {
	private static final String NAME = "crash_reporter";

	private static SharedPreferences pref(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	private static void save(Context context, String key, int value) {
		pref(context).edit().putInt(key, value).commit();
	}

	public static int getUploadType(Context context) {
		return pref(context).getInt("upload_type", 0);
	}

	/** The POST timeout in ms. */
	public static int getPostParam(Context context) {
		return pref(context).getInt("timeout", 30000);
	}

	public static String getLogcatCommand(Context context) {
		return pref(context).getString("logcat", "logcat -d -v time -t 500");
	}

	public static String getDeviceCode(Context context) {
		return pref(context).getString("device_code", null);
	}

	public static void saveDeviceCode(Context context, String code) {
		pref(context).edit().putString("device_code", code).commit();
	}

	public static void saveTimeout(Context context, int timeout) {
		save(context, "timeout", timeout);
	}

	public static void savePollInterval(Context context, int interval) {
		save(context, "poll_interval", interval);
	}

	public static void saveRetryCount(Context context, int count) {
		save(context, "retry_count", count);
	}

	public static void saveMaxCount(Context context, int count) {
		save(context, "max_count", count);
	}

	public static void saveEventPeriod(Context context, int period) {
		save(context, "event_period", period);
	}

	public static void saveLevel(Context context, String lv, String tag) {
		pref(context).edit().putString("level", lv).putString("level_tag", tag).commit();
	}
}
