package game.extension;

import android.content.Intent;
import android.net.Uri;

import common.ScriptObj;

import platform.Platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Device facts for the scripts (from the fields Platform collects), opening a URL in the browser,
 * and reading one text entry of a downloaded zip.
 */
public class SystemInfo {
	/** The browser session needs the game's activity to open its page. */
	public static boolean isSessionEnabled() {
		return Platform.activity != null;
	}

	public static String getDeviceId() {
		return Platform.deviceInfo.get("devid");
	}

	/** The field named like Platform.deviceInfo's keys ("model", "sysversion", "resolution"…), or null. */
	public static ScriptObj getDeviceInfo(String name) {
		ScriptObj info = new ScriptObj();
		info.setStr(Platform.deviceInfo.get(name));
		return info;
	}

	public static void openUrl(String url) {
		Platform.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** The UTF-8 text of the named entry, or null when the zip has none. */
	public static String readEntry(byte[] zip, String name) throws Exception {
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		try {
		for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
			if (entry.getName().equals(name)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
				return out.toString("UTF-8");
			}
		}
		return null;
		} finally {
			in.close();
		}
	}
}
