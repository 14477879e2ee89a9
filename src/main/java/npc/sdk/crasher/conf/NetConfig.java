package npc.sdk.crasher.conf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The crash server's address and the device's network state.
 */
public class NetConfig {
	private static String protocol;

	/** The server address, e.g. "http://host:port"; report paths are added to it. */
	public static void setProtocol(String url) {
		protocol = url;
	}

	public static String hostProtocol(String path) {
		return protocol + path;
	}

	public static boolean netConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The network operator's name, "" when there is none. */
	public static String getIsp(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String isp = tm == null ? null : tm.getNetworkOperatorName();
		return isp == null ? "" : isp;
	}
}
