package com.mellerel.superutil;

import android.Manifest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the outside channel SDK's constants: the permissions a splash asks for, each with
 * the text that tells the player what it is for.
 */
public final class Constant {
	public static final Map<String, String> NEED_PERMISSIONS = new LinkedHashMap<>();

	static {
		NEED_PERMISSIONS.put(Manifest.permission.READ_PHONE_STATE, "设备信息");
	}
}
