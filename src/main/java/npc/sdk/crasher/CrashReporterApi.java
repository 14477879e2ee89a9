package npc.sdk.crasher;

import android.content.Context;

import npc.sdk.crasher.conf.NetConfig;

/**
 * Entry point of the crash reporter: keeps the keys and the server address, then starts the
 * reporter (crash handler, registration, upload of what is cached).
 */
public class CrashReporterApi {

	/**
	 * @param url the server address that the report paths (/cpi/...) are added to
	 * @param kv  key/value pairs sent with every report
	 */
	public static void init(Context context, String appkey, String channel, String url, boolean debug, String[] kv) {
		GlobalValue value = GlobalValue.getInstance();
		value.appkey = appkey;
		value.channel = channel;
		value.appArgs = kv;
		NetConfig.setProtocol(url);
		LogUtil.setDebug(debug);
		new ReporterHandler().start(context);
	}
}
