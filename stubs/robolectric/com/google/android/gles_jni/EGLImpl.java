package com.google.android.gles_jni;

import java.util.function.Consumer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGL stand-in: the EGL10 that EGLContext.getEGL() returns, put first on the test class path in place
 * of android-all's native one (EGLContext is loaded outside Robolectric's sandbox, so no shadow can
 * reach it). One display, config and context, a window surface for any window; eglSwapBuffers runs
 * the frame listener handed in through Consumer (ShadowGLES20.endFrame in the runs).
 */
public class EGLImpl implements EGL10, Consumer<Runnable> {
	final EGLDisplay display = new EGLDisplay() {};
	final EGLConfig config = new EGLConfig() {};
	volatile Runnable onSwap;

	public void accept(Runnable listener) {
		onSwap = listener;
	}

	public EGLDisplay eglGetDisplay(Object id) {
		return display;
	}

	public boolean eglInitialize(EGLDisplay d, int[] version) {
		version[0] = 1;
		version[1] = 4;
		return true;
	}

	public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count) {
		if (configs != null && size > 0) configs[0] = config;
		count[0] = 1;
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) {
		return new EGLContextImpl(1);
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attribs) {
		return new EGLSurface() {};
	}

	public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
		return true;
	}

	public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) {
		Runnable listener = onSwap;
		if (listener != null) listener.run();
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) {
		return true;
	}

	public boolean eglDestroyContext(EGLDisplay d, EGLContext c) {
		return true;
	}

	public boolean eglTerminate(EGLDisplay d) {
		return true;
	}

	public int eglGetError() {
		return EGL_SUCCESS;
	}

	// not called by the engine
	public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object target) { return false; }
	public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attribs) { return null; }
	public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object pixmap, int[] attribs) { return null; }
	public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) { return false; }
	public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] count) { return false; }
	public EGLContext eglGetCurrentContext() { return null; }
	public EGLDisplay eglGetCurrentDisplay() { return null; }
	public EGLSurface eglGetCurrentSurface(int which) { return null; }
	public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) { return false; }
	public String eglQueryString(EGLDisplay d, int name) { return null; }
	public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { return false; }
	public boolean eglReleaseThread() { return true; }
	public boolean eglWaitGL() { return true; }
	public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
