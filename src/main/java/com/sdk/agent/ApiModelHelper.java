package com.sdk.agent;

import android.view.WindowManager;

/**
 * Call each wrapper only on API levels that have the member: cutout mode needs 28, and
 * Activity.requestPermissions needs 23.
 */
public final class ApiModelHelper {

    public static void setCutoutMode(WindowManager.LayoutParams lp, int LAYOUT_IN_DISPLAY_CUTOUT_MODE_) {
        lp.layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_;
    }

    public static void requestPermissions(SplashActivity mySplashActivity, String[] request_pemissons, int PERMISSION_REQUEST) {
        mySplashActivity.requestPermissions(request_pemissons, PERMISSION_REQUEST);
    }

}
