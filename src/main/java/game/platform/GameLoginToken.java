package game.platform;

import adapter.AdaHTTP;

import core.HttpCallback;

import java.nio.charset.StandardCharsets;

/**
 * Login without an SDK: fetches the token from the URL the script gives, in the background.
 * States are ActionManager's; the result is the token text once it succeeded.
 */
public class GameLoginToken implements HttpCallback {
	private static GameLoginToken current;
	private static int state = ActionManager.ActionStatusUnkown;
	private static Object[] result = new Object[0];

	public static synchronized void requestToken(String url) {
		current = new GameLoginToken();
		state = ActionManager.ActionStatusDoing;
		result = new Object[0];
		AdaHTTP.httpDownload(url, current);
	}

	public static synchronized int getState() {
		return state;
	}

	public static synchronized Object[] getResult() {
		return result;
	}

	@Override
	public void onProgress(int received, int total) {
	}

	@Override
	public void onFail() {
		synchronized (GameLoginToken.class) {
			if (current == this)
				state = ActionManager.ActionStatusFail;
		}
	}

	@Override
	public void onSuccess(byte[] data) {
		synchronized (GameLoginToken.class) {
			if (current == this) {
				result = new Object[]{new String(data, StandardCharsets.UTF_8)};
				state = ActionManager.ActionStatusSucced;
			}
		}
	}
}
