package com.mellerel.superutil;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Stand-in for the outside channel SDK's screen helper.
 */
public final class ScreenUtils {
	public static boolean isVerticalScreen(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
}
