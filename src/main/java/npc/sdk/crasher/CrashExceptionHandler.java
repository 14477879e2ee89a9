/*
 * Handles uncaught exceptions by reporting the crash once and then restarting the app.
 * uncaughtException passes the stack trace to submitCrashInfo, which builds a record on a worker
 * thread while the crashing thread polls crashInfpoReported. Depending on the upload type, the
 * worker either sends the record at once with the last pending start record or stores it through
 * CommitUtil.storeSubmit. After that, the crash counter is updated for engine crashes, the next
 * activity is launched in a new task and the process is killed. getTopActivity is a standalone
 * static helper that finds an unpaused activity by reflection.
 */
package npc.sdk.crasher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;

import com.sdk.agent.SplashActivity;
import com.zenravio.game.CrashHandlerActivity;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import npc.sdk.crasher.conf.NetConfig;
import npc.sdk.crasher.conf.ParamPref;
import npc.sdk.crasher.db.Record;
import npc.sdk.crasher.db.StartDB;
import npc.sdk.crasher.proto.HttpSubmit;
import npc.sdk.crasher.util.CommitUtil;
import npc.sdk.crasher.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.Platform;
import platform.sdk.FileManager4;
import platform.sdk.FileRecord;
import platform.sdk.FileRecord2;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandlers:";
	/** 记录上下文关联 */
	private Context context_;

	/**
	 * Created lazily without synchronization; later get() calls return this instance with the
	 * context from the first call and ignore their own.
	 */
	private static CrashExceptionHandler handler_;
	Thread thread;
	Throwable throwable;
	/* 保存原 UncaughtExceptionHandler，防止覆盖. 在submitCrashInfo()中调用 */
	private Thread.UncaughtExceptionHandler default_handler_;
	/* 标记崩溃信息是否已上报 */
	private volatile boolean crashInfpoReported = false;
	/* 标记异常情况的上报状态 */
	private boolean exceptionInfpoReported = false;

	private CrashExceptionHandler(Context context) {
		context_ = context;
		// The previous default handler is captured here. It is only invoked for traces containing
		// "engine.EngineException" when the crash view is enabled.
		default_handler_ = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static CrashExceptionHandler get(Context context) {
		if (handler_ == null) {
			handler_ = new CrashExceptionHandler(context);
		}
		return handler_;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Once a report has finished, any further uncaught exception, such as one raised during
		// the restart, kills the process without a second report.
		if (crashInfpoReported) {
			// 只提交一次
			LogUtil.Info("CrashHandler", "Crash info is reported");
			Process.killProcess(Process.myPid());

		}
		// 记录thread与异常错误
		else {
			// On this path errorCode is always 0 and roleId is empty; other callers of
			// submitCrashInfo can pass their own values.
			int errorCode = 0;
			String exception = StringUtil.descStackTrace(e);
			String roleId = "";
			submitCrashInfo(errorCode, exception, roleId, t, e);
		}
	}

	public void submitCrashInfo(final int errorCode, final String data, final String roleId,final Thread t, final Throwable e) {
		// With a null context nothing happens: no report, no restart and no call to the previous
		// handler.
		if (context_ != null) {
			CrashUtil.addThreadMonitor(null);
			// The report runs on a new thread while this thread waits below; however the report
			// ends, the finally wakes the waiting thread.
			new Thread() {
				@Override
				public void run() {
					try {
						LogUtil.Log("*******************************************");
						Record record = CommitUtil.makeRecord(context_, errorCode, 10, "", data,
								roleId);
						int up_type = ParamPref.getUploadType(context_);
						LogUtil.Info(TAG, "upload_type >>>>" + up_type);
						// An upload type other than 0 or 1 neither sends nor stores the record;
						// the outer finally still sets the flag, so the wait below still ends.
						switch (up_type) {
						case 0:
							reportRecord(record);
							break;
						case 1:
							try {
								CommitUtil.storeSubmit(context_, record);
							} catch (Exception e) {
								reportException(e);
							} finally {
								crashInfpoReported = true;
							}
							break;
						}
						super.run();
					} catch (Exception e) {
						reportException(e);
					} finally {
						crashInfpoReported = true;
					}
				}
			}.start();
			// 循环等待，堵塞直至上报成功或失败
			while (!crashInfpoReported) {
				try {
					// The flag is volatile, so the worker's write is seen here; the loop polls
					// every millisecond with no time limit, so the crashing thread waits as long
					// as the upload takes.
					Thread.sleep(1);
				} catch (InterruptedException exception) {
					reportException(exception);
				}
			}
			/***************************************
			 * 汇报完数据之后的其他处理操作写到下面
			 **********************************************/
			/** 处理完毕报告汇报之后终端工作流程 */
			int crashes = 0;
			// crashes stays 0 unless this branch writes a count, and a count of 0 always selects
			// SplashActivity below.
			if (data.indexOf("engine.EngineException") != -1 && Platform._this != null) {
				if (Platform._this.isOpenCrashView.equalsIgnoreCase("true")) {
					// crashNum counts crashes: a missing or empty value writes 1, otherwise the
					// value is incremented. A parse or write failure deletes the file. Below
					// Platform.crashNum the system's handler shows the crash; from there on the
					// restart below opens CrashHandlerActivity instead.
					String sAdId = Platform._this.gameBaseDir+"/crashNum";
					String num = FileRecord.readFileRecord1(sAdId);
					Log.i(TAG, "num------------------" + num);
					if (num == null || num.equalsIgnoreCase("")) {
						try {
							crashes = 1;
							FileRecord2.writeFile(1+"", sAdId);
							if (crashes < Platform._this.crashNum) {
								default_handler_.uncaughtException(t, e);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					} else {
						try {
							// Example: the file holds "2", so crashes becomes 3 and "3" is
							// written; with Platform.crashNum at 3 the previous handler is skipped
							// and the restart opens CrashHandlerActivity. If parsing fails,
							// crashes stays 0 and the restart opens SplashActivity.
							crashes = Integer.parseInt(num) + 1;
							FileRecord2.writeFile(crashes + "", sAdId);
							if (crashes < Platform._this.crashNum) {
								default_handler_.uncaughtException(t, e);
							}
						} catch (Exception e1) {
							Log.i(TAG, "re读取失败");
							FileManager4.deleteDirs(sAdId);
						}
					}
				}
			}
			// 如果需要系统崩溃界面可以注释下面一段代码
			Log.e(TAG, "****************************************************** 重新开始##############################################");
			// Restart sequence: kill background processes, launch SplashActivity (or
			// CrashHandlerActivity, which offers to wipe the patches) in a fresh task, finish the
			// activity if there is one, then kill the process.
			ActivityManager am = (ActivityManager) context_.getSystemService(android.content.Context.ACTIVITY_SERVICE);
			am.killBackgroundProcesses(context_.getPackageName());
			// The crashes > 0 test short-circuits, so Platform._this is read here only when a
			// count was written, which happens only after Platform._this was checked for null.
			Intent intent = new Intent(context_.getApplicationContext(),
					crashes > 0 && crashes >= Platform._this.crashNum ? CrashHandlerActivity.class : SplashActivity.class);
			// NEW_TASK is required to start an activity from a non-activity context, and
			// CLEAR_TASK removes the existing task so the new activity starts it afresh.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			context_.startActivity(intent);
			if (Platform.activity != null) {
				Platform.activity.finish();
			}
			Process.killProcess(Process.myPid());
			System.exit(1);
		}
	}

	/**
	 * Sends the crash record together with the last pending start record. On ret 0 the crash
	 * record is dropped and the start record removed. On any other ret the crash record is stored
	 * and the start record removed. On an empty reply or a JSON error only the crash record is
	 * stored. Offline, the record is only stored. Each branch sets crashInfpoReported itself, so
	 * the waiting thread can go on.
	 */
	private void reportRecord(Record record) {
		HttpSubmit submit = new HttpSubmit();
		StartDB startdb = new StartDB(context_);
		HttpSubmit startSubmit = startdb.getLastToSubmit();
		if (NetConfig.netConnected(context_)) {
			// Integer.valueOf throws on a non-numeric tag before the try, so the record is neither
			// sent nor stored; the worker thread's catch and finally then report the error and end
			// the wait.
			int tag = Integer.valueOf(record.getTAG());
			switch (tag) {
			case 10:
				submit.setAction("submit");
				submit.setPostData(CommitUtil.composeAsNormal(record));
				break;
			case 11:
				submit.setAction("exception");
				submit.setPostData(CommitUtil.composeAsException(record));
				break;
			}
			try {
				JSONArray jsonArr = new JSONArray();
				jsonArr.put(submit.toJSONObject());
				if (startSubmit != null) {
					jsonArr.put(startSubmit.toJSONObject());
				}
				CrashUtil.addThreadMonitor(null);
				int ets_params = ParamPref.getPostParam(context_);
				String ustr = URLEncoder.encode(Base64.encodeToString(jsonArr.toString().getBytes(), Base64.DEFAULT));
				String retJson = HttpHandler.urlPost(NetConfig.hostProtocol("/cpi/crashlog"), ustr, ets_params);
				LogUtil.Info(TAG, "崩溃上报》》》" + retJson);
				if (!TextUtils.isEmpty(retJson)) {
					JSONObject jsonObject = new JSONObject(retJson);
					int ret = jsonObject.getInt("ret");
					switch (ret) {
					case 0:
						if (startSubmit != null) {
							startdb.remove(-1);
						}
						break;
					default:
						CommitUtil.storeSubmit(context_, record);
						if (startSubmit != null) {
							startdb.remove(-1);
						}
					}
				} else {
					CommitUtil.storeSubmit(context_, record);
				}
			} catch (JSONException exception) {
				CommitUtil.storeSubmit(context_, record);
				reportException(exception);
			} finally {
				crashInfpoReported = true;
			}
		} else {
			CommitUtil.storeSubmit(context_, record);
			LogUtil.Info("CrashHandler", "Current network is disconnected or disabled");
			crashInfpoReported = true;
		}
	}

	/**
	 * Unlike httpUploads, this sends the JSON {"et": trace} without Base64 or URL encoding, under
	 * action "sdkcatch"; only JSONException is caught here.
	 */
	public static void reportException(Exception exception) {
		try {
			JSONObject jsonObject = new JSONObject();
			String infopos = StringUtil.descStackTrace(exception);
			jsonObject.put("et", infopos);
			HttpHandler.report(NetConfig.hostProtocol("/cpi/crash"), jsonObject
					.toString(), "sdkcatch", 30000);
			LogUtil.Err("CrashHandler-------", "Exception: " + jsonObject.toString());
		} catch (JSONException e) {
			LogUtil.Err("CrashHandler", "Exception: " + e.toString());
		}
	}

	/**
	 * Reads ActivityThread's private mActivities map by reflection and returns the activity of the
	 * first record, in map iteration order, whose paused field is false. It returns null for an
	 * empty map, when every record is paused, or on any reflection failure.
	 */
	public static Activity getTopActivity()
	{
		LogUtil.Info("activity", "[getTopActivity]");
		try
		{
			Class activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
			Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
			activitiesField.setAccessible(true);
			@SuppressWarnings("unchecked")
			ArrayMap<Object, Object> activities = (ArrayMap<Object, Object>) activitiesField.get(activityThread);
			if (activities.size() < 1) {
				return null;
			}
			for (Object activityRecord : activities.values()) {
				Class activityRecordClass = activityRecord.getClass();
				Field pausedField = activityRecordClass.getDeclaredField("paused");
				pausedField.setAccessible(true);
				if (!pausedField.getBoolean(activityRecord)) {
					Field activityField = activityRecordClass.getDeclaredField("activity");
					activityField.setAccessible(true);
					return (Activity) activityField.get(activityRecord);
				}

			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}
}
