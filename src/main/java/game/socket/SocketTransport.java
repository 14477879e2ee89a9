/*
 * Handles one download at a time. request resets the shared static state and starts AdaHTTP, whose
 * callbacks later fill it in. Scripts poll getState, getLoadedSize, getTotalSize and getData.
 * Every reader and writer locks on the class, so a poll never sees a half-updated set of values.
 */
package game.socket;

import adapter.AdaHTTP;

import core.HttpCallback;

import java.net.URI;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The scripts' one background download, through AdaHTTP: states are AdaHTTP's, and a body
 * fetched with an AES key is AES/ECB/PKCS5-decrypted before getData gives it.
 */
public class SocketTransport implements HttpCallback {
	private static SocketTransport current;
	private static int state = AdaHTTP.State_Prepare;
	private static int loadedSize;
	private static int totalSize;
	private static byte[] data;
	private final String aesKey;

	private SocketTransport(String aesKey) {
		this.aesKey = aesKey;
	}

	/** A safe URL gets its unsafe characters (spaces, non-ASCII…) percent-encoded first. */
	public static synchronized void request(String url, String aesKey, boolean safeUrl) {
		// Once current is replaced, callbacks from an earlier request fail their current == this
		// check, so a late answer can never overwrite the new request's state or data.
		current = new SocketTransport(aesKey);
		state = AdaHTTP.State_Progress;
		loadedSize = totalSize = 0;
		data = null;
		try {
			if (safeUrl) {
				URL u = new URL(url);
				// The multi-argument URI constructor quotes characters that are illegal in each
				// part, and toASCIIString also escapes non-ASCII, so a path "a b" is sent as
				// "a%20b".
				url = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef()).toASCIIString();
			}
			AdaHTTP.httpDownload(url, current);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			// A malformed URL, or a failure while starting the download, ends here in Fail without
			// any callback.
			state = AdaHTTP.State_Fail;
		}
	}

	public static synchronized byte[] getData() {
		return data;
	}

	public static synchronized int getLoadedSize() {
		return loadedSize;
	}

	public static synchronized int getTotalSize() {
		return totalSize;
	}

	public static synchronized int getState() {
		return state;
	}

	@Override
	public void onProgress(int received, int total) {
		synchronized (SocketTransport.class) {
			if (current == this) {
				loadedSize = received;
				totalSize = total;
			}
		}
	}

	@Override
	public void onFail() {
		synchronized (SocketTransport.class) {
			if (current == this)
				state = AdaHTTP.State_Fail;
		}
	}

	@Override
	public void onSuccess(byte[] body) {
		try {
			// With a null or empty key, the body is kept exactly as received.
			if (aesKey != null && aesKey.length() > 0) {
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				// The key's bytes in the default charset must be 16, 24 or 32 long for AES; any
				// other length throws, and the request then fails.
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey.getBytes(), "AES"));
				body = cipher.doFinal(body);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			// This goes through onFail's current check, so a decrypt error on a superseded request
			// leaves the newer one untouched.
			onFail();
			return;
		}
		synchronized (SocketTransport.class) {
			if (current == this) {
				data = body;
				state = AdaHTTP.State_Success;
			}
		}
	}
}
