package common;

import adapter.AdaHTTP;
import adapter.AdaIO;
import android.util.Base64;
import core.HttpCallback;
import core.ObjQueue;
import engine.Animation2;
import engine.EngineConfig;
import engine.GsImage;
import engine.Music;
import engine.VideoMemory;
import extend.Ext_Json;
import extend.Ext_Zip;
import game.extension.VersionListParser;
import platform.datatracking.MD5Util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

import adapter.GlRenderer;
import core.Matrix4;
import core.NumVector;
import core.ObjVector;
import core.Vector3;
import core.Vector4;
import engine.GsManager;
import engine.RenderState;
import math.Camera;
import math.Ray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Static helpers of the engine and its natives: resource downloads, the script files' keyed
 * transform, seeded random, clocks, text codecs, conversions and HTTP content handling.
 */
public final class Toolkit {
	public static long startTime;
	// seeded random: a 48-bit linear congruential state and saved states by slot
	public static long seed;
	public static long[] savedSeeds = new long[16];
	// downloads: pairs of (path, tag) waiting, and the one running
	public static ObjQueue downloads = new ObjQueue();
	public static volatile boolean downloading;
	public static char[] numberBuffer = new char[12];

	public static void initialize() {
		startTime = System.currentTimeMillis();
		setRandom((int) startTime);
	}

	public static void freeAll() {
		synchronized (downloads) {
			downloads.clear();
		}
	}

	/**
	 * Queues the full version of an outline resource; checkDownload fetches it from the
	 * ResourceURL global. A tag marks music, the tag being its type.
	 */
	public static void loadResource(String path) {
		loadResource(path, null);
	}

	public static void loadResource(String path, String tag) {
		synchronized (downloads) {
			downloads.appendLast(new String[] { path, tag });
		}
	}

	public static void logResource(String path) {
		if (EngineConfig.debug)
			Log2.log("Resource " + path);
	}

	/**
	 * Starts the next queued download when none runs. The data is saved where AdaIO looks for
	 * the cached copy, then the full version is loaded in place of the outline, by the cache that
	 * holds it; a file that no cache holds is only saved.
	 */
	public static void checkDownload() {
		final String[] item;
		synchronized (downloads) {
			if (downloading || downloads.size() == 0 || EngineConfig.resourceUrl == null)
				return;
			item = (String[]) downloads.removeFirst();
			downloading = true;
		}
		final String cached = AdaIO.cachedPath(item[0]);
		final Object outline = item[1] != null ? null : VideoMemory.touch(item[0]);
		final boolean animation = item[1] == null && outline == null && Animation2.animationBuffer.get(item[0]) != null;
		final boolean skeleton = item[1] == null && outline == null && Skeleton.skeletonBuffer.get(item[0]) != null;
		AdaHTTP.httpDownload(EngineConfig.resourceUrl + cached, new HttpCallback() {
			public void onProgress(int received, int total) {
			}

			public void onFail() {
				downloading = false;
			}

			public void onSuccess(byte[] data) {
				try {
					AdaIO.setFileContent(cached, data);
					if (item[1] != null)
						Music.addPending(item[0], item[1]);
					else if (outline instanceof GsImage)
						GsImage.preload(item[0]);
					else if (outline instanceof MeshData)
						MeshData.preload(item[0]);
					else if (animation)
						Animation2.preload(item[0]);
					else if (skeleton)
						Skeleton.preload(item[0]);
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
				downloading = false;
			}
		});
	}

	// File names of numbered resources: 12 and ".we" give "0012.we".
	public static String transName(int id, String ext) {
		return String.format(Locale.ROOT, "%04d", id) + ext;
	}

	// The script files' transform: XOR with the repeating key, in place; twice gives the data back.
	public static void encrypt(byte[] data, byte[] key) {
		try {
			VersionListParser.xorTransform(data, key, -1);
		} catch (Exception e) {
			throw new engine.EngineException(e.getMessage());
		}
	}

	public static void setRandom(int s) {
		seed = (s ^ 0x5DEECE66DL) & ((1L << 48) - 1);
	}

	public static void setRandom(int slot, int s) {
		savedSeeds[slot] = (s ^ 0x5DEECE66DL) & ((1L << 48) - 1);
	}

	public static void saveRandom(int slot) {
		savedSeeds[slot] = seed;
	}

	public static void loadRandom(int slot) {
		seed = savedSeeds[slot];
	}

	public static int nextBits(int bits) {
		seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
		return (int) (seed >>> (48 - bits));
	}

	// In [0, 1).
	public static float getRandomFloat() {
		return nextBits(24) / (float) (1 << 24);
	}

	// In [0, n).
	public static int getRandomInt(int n) {
		return n <= 0 ? 0 : (int) ((nextBits(31) * (long) n) >> 31);
	}

	// In [min, max], both included.
	public static int getRandomInt(int min, int max) {
		return min + getRandomInt(max - min + 1);
	}

	// Milliseconds since initialize.
	public static int getRunTime() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	// Seconds since 1970.
	public static int getSysTime() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	public static String encodeURL(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	public static String decodeURL(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	public static String base64encode(byte[] data, boolean wrap) {
		return Base64.encodeToString(data, wrap ? Base64.DEFAULT : Base64.NO_WRAP);
	}

	public static byte[] base64decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}

	// RC4 over a copy of data; the same call with the same key decrypts.
	public static byte[] rc4Encrypt(byte[] data, byte[] key) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int k = 0, i = 0, j = 0; k < data.length; k++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	public static String md5(String s) {
		return MD5Util.MD5(s);
	}

	public static int toInt(ScriptObj so) {
		return new BigNumber(so).toInt();
	}

	public static float toFloat(ScriptObj so) {
		return new BigNumber(so).toFloat();
	}

	// A number as text with the given count of decimals: (2.5, 0) gives "3".
	public static String toString(ScriptObj so, int decimals) {
		return String.format(Locale.ROOT, "%." + decimals + "f", new BigNumber(so).value);
	}

	// The number written in text[start, end).
	public static int stringToInt(String text, int start, int end) {
		return Integer.parseInt(text.substring(start, end));
	}

	/**
	 * Digits of a number: slot 0 holds the digit count, slot 1 is free for a sign, the digits of
	 * the absolute value follow from slot 2. The buffer is shared.
	 */
	public static char[] parseNumber(int number) {
		String digits = Long.toString(Math.abs((long) number));
		numberBuffer[0] = (char) digits.length();
		digits.getChars(0, digits.length(), numberBuffer, 2);
		return numberBuffer;
	}

	// Length of the number as text, sign included.
	public static int intLength(int number) {
		return String.valueOf(number).length();
	}

	public static String parseTXT(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static ScriptObj parseJSON(byte[] data) {
		return Ext_Json.parseJSONString(data, "UTF-8");
	}

	// Unpacks zip data into dir (under the base directory), going through a file beside it.
	public static boolean parseZIP(byte[] data, String dir) {
		String zip = dir + ".zip";
		try {
			AdaIO.setFileContent(zip, data);
			Ext_Zip.unzipFile(zip, dir);
			return true;
		} catch (Throwable e) {
			e.printStackTrace(System.out);
			return false;
		} finally {
			AdaIO.deleteFile(zip);
		}
	}

	public static boolean parseFILE(byte[] data, String path) {
		if (data == null)
			return false;
		AdaIO.setFileContent(path, data);
		return true;
	}

	public static Vector3 tempVector = new Vector3();
	public static Matrix4 tempMatrix = new Matrix4();
	public static Vector4 tempPoint = new Vector4();
	public static Ray tempRay = new Ray();

	public static ByteBuffer getNativeBuffer(int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	/**
	 * Uploads the remaining bytes into a new GL buffer (GL_STATIC_DRAW) and returns its id; the
	 * buffer stays bound to target.
	 */
	public static int buildBuffer(GlRenderer gl, int target, ByteBuffer data) {
		int[] id = new int[1];
		gl.genBuffers(1, id, 0);
		gl.bindBuffer(target, id[0]);
		gl.bufferData(target, data.remaining(), data, 35044);
		return id[0];
	}

	/**
	 * Turns the view to face the screen, keeping its scale: col sets the x and z axes, row the y
	 * axis.
	 */
	public static void billboard(Camera camera, Matrix4 view, boolean col, boolean row) {
		Vector3 s = view.getScale(tempVector);
		if (col) {
			view.m00 = s.x;
			view.m10 = 0;
			view.m20 = 0;
			view.m02 = 0;
			view.m12 = 0;
			view.m22 = s.z;
		}
		if (row) {
			view.m01 = 0;
			view.m11 = s.y;
			view.m21 = 0;
		}
	}

	/**
	 * Maps a point through matrix (to clip space) to screen pixels; z is the depth from -1 (near)
	 * to 1 (far).
	 */
	public static Vector3 toScreen(Matrix4 matrix, float x, float y, float z) {
		int[] screen = GsManager.getScreenInfo();
		Vector4 p = matrix.mul(tempPoint.set(x, y, z, 1)).scalar();
		return tempVector.set((p.x + 1) / 2 * screen[2], (1 - p.y) / 2 * screen[3], p.z);
	}

	/**
	 * The inverse of toScreen: screen pixels and depth back through matrix.
	 */
	public static Vector3 fromScreen(Matrix4 matrix, float x, float y, float z) {
		int[] screen = GsManager.getScreenInfo();
		matrix.invert(tempMatrix);
		Vector4 p = tempMatrix.mul(tempPoint.set(x * 2 / screen[2] - 1, 1 - y * 2 / screen[3], z, 1)).scalar();
		return tempVector.set(p.x, p.y, p.z);
	}

	/**
	 * A world point to screen pixels through the current pass's camera.
	 */
	public static Vector3 worldToUI(float x, float y, float z) {
		return toScreen(RenderState.currentProjection().mul(RenderState.currentPass.modelViewMatrix, tempMatrix), x, y, z);
	}

	/**
	 * Screen pixels at depth z (-1 near to 1 far) to a world point.
	 */
	public static Vector3 uiToWorld(float x, float y, float z) {
		return fromScreen(RenderState.currentProjection().mul(RenderState.currentPass.modelViewMatrix, tempMatrix), x, y, z);
	}

	/**
	 * The world point on the ground plane at the given height under screen pixels.
	 */
	public static Vector3 UIToWorld(float x, float y, float height) {
		Ray ray = tempRay;
		ray.setFromViewport(RenderState.currentProjection(), RenderState.currentPass.modelViewMatrix, GsManager.getScreenInfo(), x, y);
		float t = (height - ray.origin.y) / ray.direction.y;
		return tempVector.set(ray.direction).mul(t).add(ray.origin);
	}

	/**
	 * A point of the current (2D) transform to screen pixels.
	 */
	public static Vector3 partToUI(float x, float y) {
		return toScreen(RenderState.currentProjection().mul(RenderState.currentView(), tempMatrix), x, y, 0);
	}

	public static Vector3 UIToPart(float x, float y) {
		return fromScreen(RenderState.currentProjection().mul(RenderState.currentView(), tempMatrix), x, y, 0);
	}

	/**
	 * Appends the values as script numbers.
	 */
	public static void transVector(NumVector src, ObjVector dst) {
		for (int i = 0; i < src.size(); i++) {
			dst.append(new ScriptObj(src.get(i)));
		}
	}

	/**
	 * Rectangles as x, y, width, height: tells whether they overlap and, if so, puts the overlap
	 * into out.
	 */
	public static boolean intersect(ObjVector a, ObjVector b, ObjVector out) {
		float[] r = new float[8];
		for (int i = 0; i < 4; i++) {
			r[i] = ((ScriptObj) a.get(i)).getDec();
			r[i + 4] = ((ScriptObj) b.get(i)).getDec();
		}
		float left = Math.max(r[0], r[4]);
		float top = Math.max(r[1], r[5]);
		float right = Math.min(r[0] + r[2], r[4] + r[6]);
		float bottom = Math.min(r[1] + r[3], r[5] + r[7]);
		if (right <= left || bottom <= top) {
			return false;
		}
		out.clear();
		out.append(new ScriptObj(left));
		out.append(new ScriptObj(top));
		out.append(new ScriptObj(right - left));
		out.append(new ScriptObj(bottom - top));
		return true;
	}
}
