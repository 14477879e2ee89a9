/*
 * Static one-line helpers that forward to Android platform calls. They check and request runtime
 * permissions on three activity classes, build an AccessibilityNodeInfo.TouchDelegateInfo from a
 * map, set fields on BitmapFactory.Options and set EditorInfo content MIME types. The overloads
 * share the name m and are chosen by argument types. The second ColorSpace setter is named m$1
 * because m(Options, ColorSpace) already exists.
 */
package game.socket;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import com.mellerel.application.MySplashActivity;
import com.mellerel.application.MySplashActivity2;
import com.mellerel.application.MySplashActivity3;

import java.util.Map;

public final /* synthetic */ class SocketClient$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ int m(MySplashActivity mySplashActivity, String str) {
        return mySplashActivity.checkSelfPermission(str);
    }

    public static /* synthetic */ int m(MySplashActivity2 mySplashActivity2, String str) {
        return mySplashActivity2.checkSelfPermission(str);
    }

    public static /* synthetic */ int m(MySplashActivity3 mySplashActivity3, String str) {
        return mySplashActivity3.checkSelfPermission(str);
    }

    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * Sets the decoder's output config field, not a preferred input setting.
     */
    public static /* synthetic */ void m(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    /**
     * Sets the color space the decoder should prefer; m$1 below sets the output one instead.
     */
    public static /* synthetic */ void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static /* synthetic */ void m(EditorInfo editorInfo, String[] strArr) {
        editorInfo.contentMimeTypes = strArr;
    }

    /**
     * The int is the request code passed through to requestPermissions.
     */
    public static /* synthetic */ void m(MySplashActivity mySplashActivity, String[] strArr, int i) {
        mySplashActivity.requestPermissions(strArr, i);
    }

    public static /* synthetic */ void m(MySplashActivity2 mySplashActivity2, String[] strArr, int i) {
        mySplashActivity2.requestPermissions(strArr, i);
    }

    public static /* synthetic */ void m(MySplashActivity3 mySplashActivity3, String[] strArr, int i) {
        mySplashActivity3.requestPermissions(strArr, i);
    }

    public static /* synthetic */ void m$1(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }
}
