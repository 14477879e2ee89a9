package shadows;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.microedition.khronos.egl.EGLContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * GL stand-in (Robolectric shadow of GLES20; there is no GPU): ids for buffers and renderbuffers
 * (Robolectric's own shadow gives shaders, programs, textures, framebuffers), locations for
 * uniforms and attributes, a string for glGetString, glReadPixels filled with the clear colour,
 * and a record of the draw calls (mode, count, program) of each frame, closed by eglSwapBuffers
 * (the EGL stand-in runs endFrame once listen() has handed it over).
 */
@Implements(GLES20.class)
public class ShadowGLES20 extends org.robolectric.shadows.ShadowGLES20 {
	// one entry per swapped frame: its draw calls, "" when nothing was drawn
	public static final List<String> frames = new ArrayList<>();
	static final StringBuilder current = new StringBuilder();
	static int nextId, nextLocation, program;
	static final byte[] clearColor = new byte[4];

	@Implementation
	protected static void glGenBuffers(int n, int[] ids, int offset) {
		for (int i = 0; i < n; i++) ids[offset + i] = ++nextId;
	}

	@Implementation
	protected static void glGenRenderbuffers(int n, int[] ids, int offset) {
		glGenBuffers(n, ids, offset);
	}

	@Implementation
	protected static int glGetUniformLocation(int program, String name) {
		return nextLocation++;
	}

	@Implementation
	protected static int glGetAttribLocation(int program, String name) {
		return nextLocation++;
	}

	@Implementation
	protected static String glGetString(int name) {
		// a device with depth textures, which the light pass needs
		return name == GLES20.GL_EXTENSIONS ? "GL_OES_depth_texture GL_OES_packed_depth_stencil" : "GL stand-in";
	}

	@Implementation
	protected static void glClearColor(float r, float g, float b, float a) {
		float[] c = {r, g, b, a};
		for (int i = 0; i < 4; i++) clearColor[i] = (byte) Math.round(c[i] * 255);
	}

	@Implementation
	protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
		ByteBuffer out = (ByteBuffer) pixels;
		for (int i = 0; i < width * height; i++) out.put(clearColor);
		out.rewind();
	}

	@Implementation
	protected static void glUseProgram(int id) {
		program = id;
	}

	@Implementation
	protected static void glDrawArrays(int mode, int first, int count) {
		record("glDrawArrays", mode, count);
	}

	@Implementation
	protected static void glDrawElements(int mode, int count, int type, int offset) {
		record("glDrawElements", mode, count);
	}

	@Implementation
	protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
		record("glDrawElements", mode, count);
	}

	static synchronized void record(String call, int mode, int count) {
		if (current.length() > 0) current.append("; ");
		current.append(call).append(" mode=").append(mode).append(" count=").append(count).append(" program=").append(program);
	}

	@SuppressWarnings("unchecked")
	public static void listen() {
		((Consumer<Runnable>) (Object) EGLContext.getEGL()).accept(ShadowGLES20::endFrame);
	}

	public static synchronized void endFrame() {
		frames.add(current.toString());
		current.setLength(0);
	}

	public static synchronized int frameCount() {
		return frames.size();
	}

	public static synchronized String frame(int index) {
		return frames.get(index);
	}
}
