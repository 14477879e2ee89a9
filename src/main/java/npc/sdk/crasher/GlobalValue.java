package npc.sdk.crasher;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import npc.sdk.crasher.proto.AppInfo;
import npc.sdk.crasher.proto.NetInfo;

/**
 * The crash reporter's shared state: keys, context, the threads it runs on and the app and net
 * descriptions sent with each crash.
 */
public class GlobalValue {
	private static final GlobalValue instance = new GlobalValue();

	public String appkey;
	public String channel;
	public Context context;
	/** Key/value pairs given to CrashReporterApi.init. */
	public String[] appArgs;
	/** Ids of the reporter's own threads, left out of the thread dumps. */
	public Set<Long> threads = Collections.synchronizedSet(new HashSet<Long>());
	/** The top activity's name is read only when GET_TASKS is granted too. */
	public boolean taskAccessEnabled = true;
	/** A crash carries the logcat output. */
	public boolean logEnabled = true;

	private NetInfo netInfo;
	private AppInfo appInfo;

	public static GlobalValue getInstance() {
		return instance;
	}

	public NetInfo getNetInfo() {
		return netInfo;
	}

	public void setNetInfo(NetInfo netInfo) {
		this.netInfo = netInfo;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}
}
