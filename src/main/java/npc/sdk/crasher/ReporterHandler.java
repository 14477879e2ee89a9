/*
 * Starts the crash reporter on a background thread. It stores the context in GlobalValue, checks
 * that INTERNET is granted, installs CrashExceptionHandler as the process default handler, fills
 * the network and app descriptors and registers with the server before starting the cache
 * uploader. A successful registration writes the server's settings to ParamPref. Every other
 * outcome except a missing network stores the metadata in StartDB.
 */
package npc.sdk.crasher;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import npc.sdk.crasher.conf.NetConfig;
import npc.sdk.crasher.conf.ParamPref;
import npc.sdk.crasher.db.StartDB;
import npc.sdk.crasher.proto.AppInfo;
import npc.sdk.crasher.proto.NetInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ReporterHandler {

	/**
	 * All of these must be granted before anything is installed; only INTERNET is listed.
	 */
	private static final String[] checkPermissions = new String[] {
		android.Manifest.permission.INTERNET
	};

	/**
	 * Set by start before the worker thread runs, and read by checkPermission on that thread.
	 */
	private Context context;

	private static final String TAG = "ReporterHandler";

	public ReporterHandler() {
	}

	public void start(Context context) {
		this.context = context;
		new Thread() {
			@Override
			public void run() {
				GlobalValue.getInstance().context = context;
				if (!checkPermission()) {
					LogUtil.Log("CrashReporter init failed!");
				} else {
					// This replaces the process-wide default handler before registration and
					// upload, so uncaught exceptions from then on reach CrashExceptionHandler.
					Thread.setDefaultUncaughtExceptionHandler(CrashExceptionHandler.get(context));
					initData(context);
					// Registers this start; a failed registration is stored, and the cache upload
					// that follows sends it with the stored crashes.
					register(context);
					startCacheUploader(context);
					LogUtil.Log("CrashReporter init Succeed!");
					super.run();
				}
			}
		}.start();
	}

	public void startCacheUploader(Context context) {
		CacheUploader uploader = CacheUploader.getUploader(context);
		uploader.start();
	}

	/**
	 * Stops at the first permission that is not granted; an empty list would give true.
	 */
	public boolean checkPermission() {
		boolean result = true;
		for (String p : checkPermissions) {
			result = CrashUtil.permission(this.context, p);
			if (!result) {
				break;
			}
		}

		return result;
	}

	/**
	 * Marks the calling thread as monitored so thread dumps leave it out. Each descriptor is built
	 * only if GlobalValue lacks it, so repeat calls keep the first values.
	 */
	public static void initData(Context context) {
		CrashUtil.addThreadMonitor(null);
		if (GlobalValue.getInstance().getNetInfo() == null) {
			initDescriptor2(context);
		}

		if (GlobalValue.getInstance().getAppInfo() == null) {
			initDescriptor3(context);
		}
	}

	/**
	 * 初始化网络信息
	 */
	public static void initDescriptor2(Context context) {
		NetInfo netInfo = new NetInfo();
		netInfo.setIsp(NetConfig.getIsp(context));
		// The connection flag is stored as the text "true" or "false".
		netInfo.setNetConnected( NetConfig.netConnected(context) + "");
		GlobalValue.getInstance().setNetInfo(netInfo);
	}

	/**
	 * 初始化应用信息
	 */
	public static void initDescriptor3(Context context) {
		AppInfo appInfo = new AppInfo();
		// und is set to "" here, while metaData fills its own und from uniqDeviceCode.
		appInfo.setUnd("");
		appInfo.setAv(CrashUtil.versionName(context));
		appInfo.setVersionCode(CrashUtil.versionCode(context));
		appInfo.setOn("1");
		appInfo.setPgn(context.getPackageName());
		appInfo.setOV(Build.VERSION.RELEASE);
		appInfo.setMt(Build.BRAND + "/" + Build.MODEL);
		appInfo.setPro("5.1");
		appInfo.setSv("1.7.4");
		appInfo.setChannel(GlobalValue.getInstance().channel);
		appInfo.setAppArgs(GlobalValue.getInstance().appArgs);
		GlobalValue.getInstance().setAppInfo(appInfo);
	}

	public void register(Context context) {
		String meta = CrashUtil.metaData(context);
		LogUtil.Info("sdki", "register:========" + meta);
		StartDB db = new StartDB(context);

		// With no network the method returns before anything is stored, so this start is not
		// queued in StartDB.
		if (!NetConfig.netConnected(context)) {
			LogUtil.Info("sdki", "Current network is disconnected or disabled");
			return;
		}

		// The path comes from hostProtocol with "submore" replaced by "register", and the request
		// uses a 30000 ms timeout.
		String url = NetConfig.hostProtocol("/cpi/crash").replace("submore", "register");
		String value = HttpHandler.report(url, meta, "register", 30000);
		LogUtil.Info("sdki", value);
		if (!TextUtils.isEmpty(value)) {
			try {
				JSONObject result = new JSONObject(value);
				// optInt returns 0 for a missing key, so a reply without "en" also counts as
				// accepted.
				if (result.optInt("en") == 0) {
					if (result.has("to")) {
						// 单位为秒
						int timeOut = result.optInt("to") * 1000;
						// For example, "to":15 is saved as 15000.
						ParamPref.saveTimeout(context, timeOut);
					}

					if (result.has("po")) {
						int pollInterval = result.optInt("po");
						ParamPref.savePollInterval(context, pollInterval);
					}

					if (result.has("rc")) {
						int retryCount = result.optInt("rc");
						ParamPref.saveRetryCount(context, retryCount);
					}

					if (result.has("mc")) {
						int maxCount = result.optInt("mc");
						ParamPref.saveMaxCount(context, maxCount);
					}

					if (result.has("ep")) {
						int eventPeriod = result.optInt("ep");
						ParamPref.saveEventPeriod(context, eventPeriod);
					}

					// Tag and level are saved only as a pair; if only one is present, neither is
					// stored.
					if (result.has("tag") && result.has("lv")) {
						String tag = result.getString("tag");
						String lv = result.getString("lv");
						ParamPref.saveLevel(context, lv, tag);
					}
				} else {
					// A non-zero "en" stores the metadata for a later upload, as does an
					// unparsable reply below or an empty reply, which urlPost returns after
					// network errors.
					db.store(meta);
					LogUtil.Info(TAG, "Regist failed " + result.optString("ms"));
				}
			} catch (JSONException e) {
				db.store(meta);
				CrashExceptionHandler.reportException(e);
			}

		} else {
			db.store(meta);
		}
	}
}
