/*
 * Application subclass whose onCreate only defers to the platform Application.
 */
package com.zenravio.qrcode;

import android.app.Application;

public class MApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
