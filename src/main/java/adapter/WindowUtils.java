/*
 * Window helpers: setFullscreen hides the title bar and sets the fullscreen flag, and
 * setScreenSize does nothing.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Window;
import android.view.WindowManager;

public class WindowUtils {

	/**
	 * context must be an Activity, and requestWindowFeature must run before content is set.
	 */
	public static void setFullscreen(Context context) {
		((Activity) context).requestWindowFeature(Window.FEATURE_NO_TITLE);
		((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void setScreenSize(Context context, Point size) {
	}
}
