/*
 * Wraps android.util.Log with a mutable static level, LogLevel, which only debug consults; info
 * and error always log. checkLogCtrFile switches to debug level when a "logctr" file exists at a
 * storage path chosen by the app's target SDK and its MD5 equals a fixed digest. It reads
 * Platform.activity, so that must be set before the call.
 */
package platform.datatracking;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

import platform.Platform;

public class LogUtil {
	public static final int LEVEL_DEBUG = 1;
	public static final int LEVEL_INFO = 2;
	public static final int LEVEL_ERROR = 3;
	public static final String TAG = "SdkInvoker";
	
	/**
	 * Starts at LEVEL_INFO, so debug output is suppressed; setLogLevel sets 0, which enables it.
	 */
	public static int LogLevel = 2;

	public static void setLogLevel(Activity activity) {
		LogLevel = 0;
	}

	public static void info(String tag,String msg) {
		Log.i(tag, "" + msg);
	}

	public static void debug(String tag,String msg) {
		// Debug prints only when LogLevel is 1 or below, e.g. level 2 returns here and level 0
		// prints.
		if (LogLevel > LEVEL_DEBUG) {
			return;
		}
		Log.d(tag, "" + msg);
	}

	public static void error(String tag,String msg) {
		Log.e(tag, "" + msg);
	}

	public static void checkLogCtrFile() {
		int versionCode = Build.VERSION_CODES.M;
		String folder = "";
		int targetSdkVersion = Platform.activity.getApplicationInfo().targetSdkVersion; //获取应用目标sdk版本
		// Below API 23 the external storage root is used; otherwise the app-specific external
		// files directory, which needs no storage permission.
		if (targetSdkVersion < versionCode) {//在6.0以下正常情况
			folder = Environment.getExternalStorageDirectory().getPath() + "/logctr";//获取SD卡路径
		} else {//在6.0以上特殊情况

			folder = Platform.activity.getExternalFilesDir(null).getPath() + "/logctr";//获取SD卡路径
		}
		Log.i(TAG, "checkLogCtrFile:" + folder);
		File file = new File(folder);
		Log.i(TAG, "file.exists():" + file.exists());
		if (!file.exists()) {
			return;
		}

		try {

			String md5 = MD5Util.getMd5ByFile(file);
			
			// Printed only if the level was already debug before this check.
			LogUtil.debug(TAG, "md5:" + md5);
			if ("fcc23bb79576b58420006229e8fdc839".equals(md5)) {
				LogLevel = LEVEL_DEBUG;
				LogUtil.debug(TAG, "设置日志等级debug");
			}
		} catch (FileNotFoundException e) {
		}

	}

}
