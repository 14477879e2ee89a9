/*
 * Static helpers that write a window's display-cutout mode field and pass a permission request to
 * a SplashActivity.
 */
package com.sdk.agent;

import android.view.WindowManager;

public final class ApiModelHelper {

    /**
     * Only the field is written, so callers must hand lp back to Window.setAttributes for the mode
     * to take effect.
     */
    public static void setCutoutMode(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }

    public static void requestPermissions(SplashActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

}
