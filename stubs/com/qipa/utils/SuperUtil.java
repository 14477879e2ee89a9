package com.qipa.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the outside channel SDK's utilities: reads the application's manifest meta-data.
 */
public final class SuperUtil {
	private static Context context;

	public static void init(Context ctx) {
		context = ctx;
	}

	/** The meta-data value under name, or "" when there is none. */
	public static String getManifest(String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object value = info.metaData == null ? null : info.metaData.get(name);
			return value == null ? "" : String.valueOf(value);
		} catch (Exception e) {
			return "";
		}
	}
}
