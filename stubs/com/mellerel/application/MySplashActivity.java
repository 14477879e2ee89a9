package com.mellerel.application;

import android.app.Activity;

/**
 * Stand-in for the outside channel SDK's open splash activity, which can't be had: a plain
 * Activity that subclasses build on.
 */
public class MySplashActivity extends Activity {
}
