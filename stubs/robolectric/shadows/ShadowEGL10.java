package shadows;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * EGL stand-in (Robolectric shadow of the EGL10 that EGLContext.getEGL() returns): one display,
 * config and context, a window surface for any window; eglSwapBuffers closes the frame that
 * ShadowGLES20 records.
 */
@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class ShadowEGL10 {
	static final EGLDisplay display = new EGLDisplay() {};
	static final EGLConfig config = new EGLConfig() {};

	@Implementation
	protected EGLDisplay eglGetDisplay(Object id) {
		return display;
	}

	@Implementation
	protected boolean eglInitialize(EGLDisplay d, int[] version) {
		version[0] = 1;
		version[1] = 4;
		return true;
	}

	@Implementation
	protected boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count) {
		if (configs != null && size > 0) configs[0] = config;
		count[0] = 1;
		return true;
	}

	@Implementation
	protected EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) {
		return new EGLContext() {
			public GL getGL() {
				return null;
			}
		};
	}

	@Implementation
	protected EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attribs) {
		return new EGLSurface() {};
	}

	@Implementation
	protected boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
		return true;
	}

	@Implementation
	protected boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) {
		ShadowGLES20.endFrame();
		return true;
	}

	@Implementation
	protected boolean eglDestroySurface(EGLDisplay d, EGLSurface s) {
		return true;
	}

	@Implementation
	protected boolean eglDestroyContext(EGLDisplay d, EGLContext c) {
		return true;
	}

	@Implementation
	protected boolean eglTerminate(EGLDisplay d) {
		return true;
	}
}
