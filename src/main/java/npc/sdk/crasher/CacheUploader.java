/*
 * Uploads the cached start records and crash records to the crash endpoint in one pass on a
 * single-threaded scheduler. start() sets the running flag and schedules run(). run() takes the
 * shared lock and, when the network is connected, sends the StartDB contents and then the CrashDB
 * contents; it then calls finish(true), which clears the flag, shuts the scheduler down and
 * cancels the future. A successful upload clears its store; a failed one raises that store's
 * upload counters, so its records remain for a later start().
 */
package npc.sdk.crasher;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import npc.sdk.crasher.conf.NetConfig;
import npc.sdk.crasher.db.CrashDB;
import npc.sdk.crasher.db.Record;
import npc.sdk.crasher.db.StartDB;
import npc.sdk.crasher.proto.HttpSubmit;
import npc.sdk.crasher.util.CommitUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheUploader implements Runnable {
	private static final String TAG = "CacheUploader";

	/** 上下文参照 */
	private Context context_;
	/** 当前实例 */
	private static CacheUploader uploader;

	/** 线程池 */
	private ScheduledExecutorService scheduler;
	/** running state */
	private AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * Static, so run(), finish(boolean) and getUploader() of every instance share one lock;
	 * because it is reentrant, run() can call finish(true) while already holding it.
	 */
	private static ReentrantLock locker = new ReentrantLock();
	/** scheduler返回的句柄，用于cancel */
	private ScheduledFuture<?> future;


	public CacheUploader(Context context) {
		context_ = context;
		scheduler = Executors.newSingleThreadScheduledExecutor();
	}

	@Override
	public void run() {
		// Checks this instance's flag, so each started instance runs its own pass.
		if (running.get()) {
			locker.lock();
			try {

				if (NetConfig.netConnected(context_)) {
					try {
						uploadStartDB();
					} catch (Exception e) {
						LogUtil.Info(TAG, "an error occured, because" + e.toString());
					}
					try {
						uploadCrashDB();
					} catch (Exception e) {
						LogUtil.Info(TAG, "an error ocurred, because" + e.toString());
					}
					// Both branches call finish(true), so each start() yields one upload pass.
					finish(true);
				} else {
					LogUtil.Log("Current network is disconnnected or disabled");
					finish(true);
				}
			} finally {
				locker.unlock();
			}
		}
	}


	public void start() {
		if (running.get()) {
			LogUtil.Info(TAG, "CachUploader us runing");
		} else {
			running.set(true);
			// finish() shuts the executor down, and a shut-down executor rejects new tasks, so
			// starting again after a finished pass needs a fresh executor.
			if (scheduler.isShutdown()) {
				scheduler = Executors.newSingleThreadScheduledExecutor();
			}
			// Runs now and every 3 s until a pass finishes it.
			future = scheduler.scheduleAtFixedRate(this, 0, 3000, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Each call creates a new instance and replaces the static reference, so the static finish()
	 * reaches only the latest one; an earlier started instance stops only when its own pass ends.
	 */
	public static CacheUploader getUploader(Context context) {
		locker.lock();
		try {
			uploader = new CacheUploader(context);
		} finally {
			locker.unlock();
		}
		return uploader;
	}

	public void uploadStartDB() {
		StartDB startdb = new StartDB(context_);
		List<HttpSubmit> list = startdb.getAllToSubmit();
		// With nothing cached, no request is sent and the upload counters are left as they are.
		if (list.isEmpty()) {
			return;
		}
		JSONArray jsonArr = new JSONArray();
		for (HttpSubmit temp : list) {
			jsonArr.put(temp.toJSONObject());
		}
		String submitstr = jsonArr.toString();
		boolean result = false;
		if (!TextUtils.isEmpty(submitstr)) {
			result = httpUpload(context_, submitstr);

			if (result)
			{
				startdb.clearAndReset();
			}
			else
			{
				startdb.incrUpdloaNumOfAllRecords();
			}
		}
	}

	public void uploadCrashDB() {
		CrashDB crashdb = new CrashDB(context_);
		List<Record> list = crashdb.getAll();
		if (list.isEmpty()) {
			return;
		}
		JSONArray jsonArr = new JSONArray();
		for (Record record : list) {
			HttpSubmit submit = new HttpSubmit();
			String action = "";
			String postData = "";
			// A tag that is not a number throws here, and run() catches it, so the whole crash
			// upload is skipped for this pass; a numeric tag other than 10 or 11 is still sent,
			// with an empty action and empty post data.
			int params = Integer.parseInt(record.getTAG());
			switch (params) {
			case 10:
				action = "submit";
				postData = CommitUtil.composeAsNormal(record);
				break;
			case 11:
				action = "exception";
				postData = CommitUtil.composeAsException(record);
				break;
			}
			submit.setAction(action);
			submit.setPostData(postData);
			jsonArr.put(submit.toJSONObject());
		}
		boolean result = false;
		String temp = jsonArr.toString();
		if (!TextUtils.isEmpty(temp)) {
			result = httpUpload(context_, temp);
			if (result)
			{
				crashdb.clearAndReset();
			}
			else
			{
				crashdb.incrUploadNumOfAll();
			}
		}
	}

	public static boolean httpUpload(Context context, String msg) {
		return httpUploads(context, msg, false);
	}



	/**
	 * HttpHandler.report的包装方法.<br>
	 * 使用Base64编码上交数据msg<br>
	 * 如果为注册信息上报，地址中的submore将替换为register
	 *
	 * @param context
	 *            上下文参照
	 * @param msg
	 *            上报数据
	 * @param isReg
	 *            是否为注册信息上报
	 * @return true, 上报成功，false，上报失败
	 */
	public static boolean httpUploads(Context context, String msg, boolean isReg) {
		String url = NetConfig.hostProtocol("/cpi/crash");
		if (isReg) {
			url = url.replace("submore", "register");
		}
		// The JSON text is Base64-encoded with Android's DEFAULT flags, which insert line breaks,
		// and then URL-encoded, so those breaks travel as %0A.
		String mmsg = URLEncoder.encode(Base64.encodeToString(msg.getBytes(), Base64.DEFAULT));
		String results = HttpHandler.report(url, mmsg, "submore", 30000);
		// 上报结果中如果不包含‘ret’，认为 false
		if (TextUtils.isEmpty(results)) {
			return false;
		}
		try {
			JSONObject jsonObject = new JSONObject(results);
			// A reply of {"ret":0} returns true; {"ret":1} returns false, and so does a reply that
			// is not JSON.
			int ret = jsonObject.getInt("ret");
			if (ret == 0) {
				return true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void finish() {
		if (uploader != null) {
			uploader.finish(true);
		}
	}

	/**
	 * When the instance is not running this only logs, so a second call, from run() or from the
	 * static finish(), changes nothing.
	 */
	private void finish(boolean flag) {
		if (running.get()) {
			locker.lock();
			try {
				// Stops this instance and releases its scheduler thread.
				running.set(false);
				scheduler.shutdown();
				future.cancel(flag);
				LogUtil.Info(TAG, "CacheUploader stopped");
			} finally {
				locker.unlock();
			}
		} else {
			LogUtil.Info(TAG, "CachUploader is stopped");
		}
	}


}
