package com.qipa.gmsupersdk.base;

import android.app.Activity;

import com.qipa.gmsupersdk.constant.FunctionType;

/**
 * Stand-in for the outside store SDK, which can't be had: there is no store, so opening one shows
 * nothing.
 */
public final class GMHelper {
	private static final Api api = new Api();

	public static void init(Activity activity) {
	}

	public static Api geApi() {
		return api;
	}

	public static class Api {
		public void openGMStore(FunctionType type, Activity activity, Runnable onClose) {
		}
	}
}
