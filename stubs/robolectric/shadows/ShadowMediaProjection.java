package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Screen capture stand-in (Robolectric shadow of MediaProjection; Robolectric has no screen
 * capture): the virtual display puts the current screen, each window drawn in order at the
 * display's size, into its surface once; ShadowSurfaceImage hands those pixels to the Image.
 */
@Implements(MediaProjection.class)
public class ShadowMediaProjection {
	// the screen last put into each surface
	static final Map<Surface, Bitmap> frames = new WeakHashMap<>();

	@Implementation
	protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
			Surface surface, VirtualDisplay.Callback callback, Handler handler) {
		Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = surface.lockCanvas(null);
		canvas.setBitmap(screen);
		for (View window : WindowManagerGlobal.getInstance().getWindowViews()) window.draw(canvas);
		frames.put(surface, screen);
		surface.unlockCanvasAndPost(canvas);
		return null;
	}
}
