package com.mellerel.application;

import android.app.Application;

import com.qipa.utils.SuperUtil;

/**
 * Stand-in for the outside channel SDK's application class: it only makes the application
 * context known to the SDK's helpers.
 */
public class SuperApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		SuperUtil.init(this);
	}
}
