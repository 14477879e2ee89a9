package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * EGL stand-in: the context class that EGL10's constants are made of, in place of android-all's
 * (whose constructor builds the native GL10 binding). A context without a GL10 object: the engine
 * draws through GLES20.
 */
public class EGLContextImpl extends EGLContext {
	long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	public GL getGL() {
		return null;
	}
}
