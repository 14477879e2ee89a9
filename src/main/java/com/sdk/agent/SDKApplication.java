/*
 * Application class that runs the base class's startup, then initialises SuperHelper with itself.
 */
package com.sdk.agent;

import com.mellerel.application.SuperApplication;
import com.mellerel.presenter.SuperHelper;

public class SDKApplication extends SuperApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        SuperHelper.init(this);
    }

}
