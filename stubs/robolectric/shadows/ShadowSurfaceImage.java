package shadows;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Bitmap;
import android.media.ImageReader;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

/**
 * Screen capture stand-in (Robolectric shadow of an ImageReader's Image, whose planes Robolectric
 * leaves out): the Image of a surface the screen capture stand-in drew into has one plane, that
 * screen's pixels (4 bytes each, rows unpadded).
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
	@RealObject Object image;

	@Implementation
	protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) {
		ImageReader reader = ReflectionHelpers.getField(image, "this$0");
		Bitmap screen = ShadowMediaProjection.frames.get(reader.getSurface());
		ByteBuffer pixels = ByteBuffer.allocate(screen.getByteCount());
		screen.copyPixelsToBuffer(pixels);
		pixels.rewind();
		Class<?> plane = ReflectionHelpers.loadClass(image.getClass().getClassLoader(), image.getClass().getName() + "$SurfacePlane");
		Object[] planes = (Object[]) Array.newInstance(plane, 1);
		planes[0] = ReflectionHelpers.callConstructor(plane, from(image.getClass(), image),
				from(int.class, screen.getRowBytes()), from(int.class, 4), from(ByteBuffer.class, pixels));
		return planes;
	}
}
