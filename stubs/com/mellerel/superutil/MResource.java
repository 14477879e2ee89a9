package com.mellerel.superutil;

import android.content.Context;

/**
 * Stand-in for the outside channel SDK's resource lookup by type and name (0 when absent).
 */
public final class MResource {
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
