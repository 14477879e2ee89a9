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
	public static boolean downloading;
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
	 * the cached copy, then the full version is loaded in place of the outline.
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
		AdaHTTP.httpDownload(EngineConfig.resourceUrl + cached, new HttpCallback() {
			public void onProgress(int received, int total) {
			}

			public void onFail() {
				downloading = false;
			}

			public void onSuccess(byte[] data) {
				try {
					AdaIO.setFileContent(cached, data);
					preload(item[0], item[1]);
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
				downloading = false;
			}
		});
	}

	// Hands the path to the cache that holds its outline.
	public static void preload(String path, String tag) {
		if (tag != null) {
			Music.addPending(path, tag);
			return;
		}
		Object outline = VideoMemory.touch(path);
		if (outline instanceof GsImage)
			GsImage.preload(path);
		else if (outline instanceof MeshData)
			MeshData.preload(path);
		else if (Animation2.animationBuffer.get(path) != null)
			Animation2.preload(path);
		else
			Skeleton.preload(path);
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
}
