package npc.sdk.crasher.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import npc.sdk.crasher.CrashExceptionHandler;
import npc.sdk.crasher.CrashUtil;
import npc.sdk.crasher.GlobalValue;
import npc.sdk.crasher.db.CrashDB;
import npc.sdk.crasher.db.Record;

/**
 * Makes crash records with what CrashUtil collects, stores them and writes them out as the JSON
 * text that is uploaded.
 */
public class CommitUtil {

	public static Record makeRecord(Context context, int errCode, int tag, String name, String data, String roleId) {
		Record record = new Record();
		record.tag = String.valueOf(tag);
		record.errCode = errCode;
		record.name = name;
		record.data = data;
		record.roleId = roleId;
		record.time = System.currentTimeMillis() / 1000;
		JSONObject state = new JSONObject();
		try {
			state.put("und", CrashUtil.uniqDeviceCode(context));
			state.put("act", CrashUtil.activityName(context));
			state.put("ds", CrashUtil.deviceStatu(context));
			state.put("ths", CrashUtil.threadStatckTraces());
			state.put("log", CrashUtil.fecthLog(context));
		} catch (JSONException e) {
			CrashExceptionHandler.reportException(e);
		}
		record.state = state.toString();
		return record;
	}

	/** Keeps the record for a later upload. */
	public static void storeSubmit(Context context, Record record) {
		new CrashDB(context).store(record);
	}

	/** A crash: the record with the app, network and keys it belongs to. */
	public static String composeAsNormal(Record record) {
		GlobalValue value = GlobalValue.getInstance();
		JSONObject json = compose(record);
		try {
			if (value.getAppInfo() != null) {
				json.put("app", new JSONObject(value.getAppInfo().fields));
			}
			if (value.getNetInfo() != null) {
				json.put("net", new JSONObject(value.getNetInfo().fields));
			}
			json.put("chid", value.channel);
			json.put("ec", record.errCode);
			json.put("nm", record.name);
			json.put("rid", record.roleId);
			json.put("state", new JSONObject(record.state));
		} catch (JSONException e) {
			CrashExceptionHandler.reportException(e);
		}
		return json.toString();
	}

	/** An exception: the record's trace and time only. */
	public static String composeAsException(Record record) {
		return compose(record).toString();
	}

	private static JSONObject compose(Record record) {
		JSONObject json = new JSONObject();
		try {
			json.put("appkey", GlobalValue.getInstance().appkey);
			json.put("et", record.data);
			json.put("tm", record.time);
		} catch (JSONException e) {
			CrashExceptionHandler.reportException(e);
		}
		return json;
	}
}
