/*
 * Reports device and app events to remote logging endpoints on background threads, and keeps
 * failed uploads in a file-backed record so they can be sent again. Callers run init first, which
 * sets the record directory and file and reads the on/off switch. data_active and data_common then
 * gather fields from DeviceInfo, sign them with an MD5 token over the key-sorted values plus
 * md5Key, and post them through tryHttpRequestList, which tries each URL in order. A failed body
 * is saved as a record key, with its URL as the value; checkFailedReportedData replays each record
 * through repeatCommit and deletes it once the server answers ret "0". The static agent, channel
 * and packageName fields are shared by these calls and form the activation flag key.
 */
package platform.datatracking;

import android.app.Activity;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import platform.SharedPreferencesUtil;
import platform.sdk.FileRecord;

public class DataTracking {
	public static final String TAG = "SdkInvoker";
	public static final String md5Key = "YOUR_MD5_KEY";
	/**
	 * Set by init. When false, every reporting method returns early and hadSendActive answers
	 * true.
	 */
	public static Boolean EnableTrack = true;
	/**
	 * Overwritten with the app version name by each report and by hadSendActive; it is part of the
	 * activation flag key.
	 */
	public static String packageName = "1.0.6";
	/**
	 * agent and channel are overwritten by every data_common and data_active call, and
	 * setDendActiveFlag reads whatever the last call left here.
	 */
	public static String agent = "500";
	public static String channel = "2";
	/**
	 * Set by checkFailedReportedData to whether any saved record existed, which includes the
	 * activation flag record as well as failed uploads.
	 */
	public static boolean hadFaildRecord = true;
	/**
	 * Stay null until init runs; every file-record helper loads the record from this directory and
	 * file.
	 */
	private static String sdkAccDir = null;
	private static String sdkAccFile = null;

	/**
	 * Double-checked lookup. The UUID is generated once, then persisted in shared preferences so
	 * it survives restarts. The lock stops two threads in this process from each creating and
	 * saving a different ID.
	 */
	public static String getInstallId(final Activity activity) {
		String mInstallId = SharedPreferencesUtil.find(activity, "InstallId", "InstallId");
		if (null == mInstallId) {
			synchronized (DataTracking.class) {
				mInstallId = SharedPreferencesUtil.find(activity, "InstallId", "InstallId");
				if (null == mInstallId) {
					mInstallId = UUID.randomUUID().toString();
					SharedPreferencesUtil.save(activity, "InstallId", "InstallId", mInstallId);
				}
			}
		}
		LogUtil.info(TAG, "install_id:" + mInstallId);
		return mInstallId;
	}

	/**
	 * 上报情景数据。所有字段都不为空时才上报；上报失败且repeat为true时，存档以便重发。
	 * 
	 * @param path
	 *            : 上报地址后缀，同时作为logkey
	 * @param args
	 *            : 附加字段，按 key, value 成对排列
	 */
	public static void data_common(Activity activity, final boolean repeat, String path, String agent, String channel, final String deviceid,
			final Object[] args) {
		LogUtil.info(TAG, "data_common1 EnableTrack:" + EnableTrack);
		// Stored before the EnableTrack check, so the shared agent and channel change even when
		// tracking is off.
		DataTracking.agent = agent;
		DataTracking.channel = channel;
		if (!EnableTrack) {
			return;
		}
		LogUtil.info(TAG, "data_common2");

		final Activity mActivity = activity;
		final String mPath = path;
		final String mChannel = channel;
		final String mAgent = agent;
		// All gathering and posting runs on a new thread. Exceptions are only printed, so the
		// caller never learns whether the report was sent.
		runInThread(new Runnable() {
			@Override
			public void run() {
				try {
					packageName = DeviceInfo.getPackageVersionName(mActivity);
					final String imei = DeviceInfo.getImei(mActivity);
					LogUtil.info(TAG, "data_common3");
					final String mac = DeviceInfo.getMac(mActivity);
					final String gameid = CAConstants.URL_Realname_gameId;
					// Seconds since the epoch, truncated; for example, 12345678 ms becomes
					// "12345".
					final String dt = System.currentTimeMillis() / 1000 + "";
					final String phone_type = DeviceInfo.getPhoneType(mActivity);
					final String phone_net = DeviceInfo.getNetwrokState(mActivity);
					final String phone_resolution = DeviceInfo.getPhoneResolution(mActivity);
					final String androidid = DeviceInfo.getAndroidId(mActivity);
					String systemVersion = DeviceInfo.getSystemVersion(mActivity);
					// The non-short-circuit & evaluates every operand, so getInstallId may create
					// and save an ID here. If any value is null, nothing is sent and nothing is
					// saved for resend.
					boolean params_allNotNull = (gameid != null) & (androidid != null) & (mAgent != null) & (mChannel != null) & (imei != null) & (mac != null)
							& (phone_net != null) & (phone_resolution != null) & (deviceid != null) & (dt != null) & (phone_type != null)
							& (getInstallId(mActivity) != null) & (mPath != null) & (DeviceInfo.getApplicationSessionId() != null);
					if (params_allNotNull) {
						Map<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("game", gameid);
						hashmap.put("androidid", androidid);
						hashmap.put("agent", mAgent);
						hashmap.put("channel", mChannel);
						hashmap.put("imei", imei != null ? imei : androidid);
						hashmap.put("mac", mac);
						hashmap.put("phone_net", phone_net);
						hashmap.put("phone_resolution", phone_resolution);
						hashmap.put("dev", deviceid);
						hashmap.put("phone_os", "android");
						hashmap.put("dt", dt);
						hashmap.put("pt", "android");
						hashmap.put("idfa", mac);
						hashmap.put("imeiidfa", mac);
						hashmap.put("phone_type", phone_type);
						hashmap.put("installid", getInstallId(mActivity));
						hashmap.put("logkey", mPath);
						hashmap.put("application_session_id", DeviceInfo.getApplicationSessionId());
						// 手机内存和ROM
						hashmap.put("ram", DeviceInfo.getRAMTotalMemorySize(mActivity));
						hashmap.put("rom", DeviceInfo.getROMTotalSize(mActivity));
						hashmap.put("model", DeviceInfo.getSystemModel());
						LogUtil.info(TAG, "data_common4");
						LogUtil.info(TAG, "systemVersion>>>" + systemVersion);

						// Extra fields are read as key, value pairs and can replace a standard
						// field with the same key. A null element becomes the text "null". An
						// odd-length array throws on the last key; the outer catch swallows this
						// and the report is dropped.
						if (args != null) {
							for (int i = 0; i < args.length; i += 2) {
								hashmap.put(args[i] + "", args[i + 1] + "");
							}
						}

						// The token is taken before it is inserted, so it never signs itself. For
						// {a:"x", b:"y"} the MD5 input is "xy" followed by md5Key.
						hashmap.put("token", MD5Util.MD5(getSortPramas(hashmap, 1) + md5Key));
						// The body is the URL-encoded key=value form, token included.
						String unicodeStr = getSortPramas(hashmap, 2);

						String[] resultStrs = CAConstants.URL_log_common;
						// The log path is appended to each base URL, and it is also the logkey
						// field.
						String result = tryHttpRequestList(resultStrs, mPath, unicodeStr, 10000);
						LogUtil.info(TAG, "data_common5:" + result);
						// No response and a ret other than "0" are both failures. With repeat set,
						// the body is saved under the first URL plus the log path, for resend.
						if (null == result) {
							LogUtil.debug(TAG, "data_active common数据上报失败");
							if (repeat)
								saveFileRecord(unicodeStr, resultStrs[0] + mPath);
						} else if (!"0".equals(new JSONObject(result).getString("ret"))) {
							LogUtil.debug(TAG, "data_active common数据上报失败");
							if (repeat)
								saveFileRecord(unicodeStr, resultStrs[0] + mPath);
						} else {
							LogUtil.debug(TAG, "data_active common数据上报成功");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

	}

	/**
	 * 依次尝试各个地址，返回第一个成功请求的响应内容，全部失败返回null
	 */
	public static String tryHttpRequestList(String[] urls, String logkey, String unicodeStr, int connectTimeout) {
		// Moves to the next URL only when createHttpPost returns null. The first non-null result's
		// element 0 is returned even if it carries an error ret. An empty array yields null.
		for (int i = 0; i < urls.length; i++) {

			String resultStr = null;
			String url = urls[i] + logkey;
			LogUtil.debug(TAG, url + "?" + unicodeStr);
			String[] resultStrs = OkHttpUtil.createHttpPost(url, unicodeStr, connectTimeout, null);
			LogUtil.debug(TAG, resultStrs + "");
			if (resultStrs != null) {
				resultStr = resultStrs[0];
				return resultStr;
			}

		}
		return null;
	}

	/**
	 * 按key排序拼接Map中的参数
	 *
	 * @param flag
	 *            1为只按顺序拼接值（用于计算token），
	 *            其他为URL编码后的 key=value&... 形式
	 */
	private static String getSortPramas(Map<String, String> hashmap, int flag) {// 根据ASCII值排序
		// Keys are sorted in natural String order, for example "agent" < "androidid" <
		// "application_session_id". Signing and the body use this same order.
		Set<String> hashkey = hashmap.keySet();
		List<String> set = new ArrayList<String>(hashkey);
		Collections.sort(set);// 排序

		StringBuffer uParamsBuffer = new StringBuffer();
		for (int i = 0; i < set.size(); i++) {
			String key = set.get(i);
			String value = hashmap.get(key);
			// flag 1 joins only the values with no separator, so {a:"x", b:"y"} gives "xy". Any
			// other flag gives "a=x&b=y" with the values URL-encoded.
			if (flag == 1) {
				uParamsBuffer.append(value);
			} else {
				if (i != 0)
					uParamsBuffer.append("&");
				// A null value becomes the text "null" here instead of failing in the encoder.
				value = value + "";
				// The one-argument URLEncoder.encode uses the platform default charset.
				String encodedurl = URLEncoder.encode(value);
				uParamsBuffer.append(key).append("=").append(encodedurl);
			}
		}
		return uParamsBuffer.toString();
	}

	/**
	 * 上报激活数据。上报失败时本地存档以便重发；无论结果如何都记录已发送激活标记。
	 */
	public static void data_active(Activity activity, final String agent, final String channel, final String deviceid) {
		LogUtil.info(TAG, "data_active:" + EnableTrack);
		if (!EnableTrack) {
			return;
		}
		final Activity mActivity = activity;
		// Unlike data_common, agent and channel are stored only when tracking is enabled.
		DataTracking.agent = agent;
		DataTracking.channel = channel;
		runInThread(new Runnable() {
			@Override
			public void run() {
				try {
					LogUtil.info(TAG, "data_active1:" + EnableTrack);
					packageName = DeviceInfo.getPackageVersionName(mActivity);
					final String imei = DeviceInfo.getImei(mActivity);
					final String mac = DeviceInfo.getMac(mActivity);
					final String gameid = CAConstants.URL_Realname_gameId;
					final String dt = System.currentTimeMillis() / 1000 + "";
					final String phone_type = DeviceInfo.getPhoneType(mActivity);
					final String phone_net = DeviceInfo.getNetwrokState(mActivity);
					final String phone_resolution = DeviceInfo.getPhoneResolution(mActivity);
					final String androidid = DeviceInfo.getAndroidId(mActivity);
					String systemVersion = DeviceInfo.getSystemVersion(mActivity);
					String applicationSessionId = DeviceInfo.getApplicationSessionId();
					String installId = getInstallId(mActivity);

					String romTotalSize = DeviceInfo.getROMTotalSize(mActivity);
					String ramTotalMemorySize = DeviceInfo.getRAMTotalMemorySize(mActivity);
					String systemModel = DeviceInfo.getSystemModel();

					LogUtil.info(TAG, "data_active2:" + EnableTrack);

					// No null check is made here, unlike data_common. A null value is signed as
					// "null", because String.format("%s", null) yields that. The game field is
					// keyed "gameid" here, not "game", and "sysversion" is added.
					Map<String, String> hashmap = new HashMap<String, String>();//把所有字段放在map里
					hashmap.put("agent", agent);
					hashmap.put("androidid", androidid);
					hashmap.put("application_session_id", applicationSessionId);
					hashmap.put("channel", channel);
					hashmap.put("dev", deviceid);
					hashmap.put("dt", dt);
					hashmap.put("gameid", gameid);
					hashmap.put("imei", imei);
					hashmap.put("installid", installId);
					hashmap.put("mac", mac);
					hashmap.put("phone_net", phone_net);
					hashmap.put("phone_os", "android");
					hashmap.put("phone_resolution", phone_resolution);
					hashmap.put("phone_type", phone_type);
					hashmap.put("sysversion", systemVersion);
					hashmap.put("rom", romTotalSize);
					hashmap.put("ram", ramTotalMemorySize);
					hashmap.put("model", systemModel);

					Set<String> hashkey = hashmap.keySet();
					List<String> set = new ArrayList<String>(hashkey);
					Collections.sort(set);//按字典排序法排列
					StringBuffer uParamsBuffer = new StringBuffer();
					for (int i = 0; i < set.size(); i++) {
						String key = set.get(i);
						String value = hashmap.get(key);
						uParamsBuffer.append(String.format("%s", value));
					}
					uParamsBuffer.append(md5Key);
					// The token input is the values in key order with md5Key appended, the same
					// scheme getSortPramas uses for flag 1.
					String token = URLEncoder.encode("" + MD5Util.MD5(uParamsBuffer.toString()));
					// These four fields are URL-encoded only after the token is taken, so the
					// token covers their raw values. Other fields are encoded when the body is built.
					String encodedphone_type = URLEncoder.encode(phone_type + "");
					String encodedphone_resolution = URLEncoder.encode(phone_resolution + "");
					String encodedphone_net = URLEncoder.encode(phone_net + "");
					String encodedmac = URLEncoder.encode(mac + "");
					hashmap.put("token", token);
					hashmap.put("phone_type", encodedphone_type);
					hashmap.put("phone_resolution", encodedphone_resolution);
					hashmap.put("phone_net", encodedphone_net);
					hashmap.put("mac", encodedmac);

					//根据ASCII值排序
					hashkey = hashmap.keySet();
					set = new ArrayList<String>(hashkey);
					Collections.sort(set);//排序

					uParamsBuffer = new StringBuffer();
					for (int i = 0; i < set.size(); i++) {
						String key = set.get(i);
						Object vv = hashmap.get(key);
						// The four fields encoded above are skipped so they are not encoded twice.
						// Every other value, the token included, is encoded here.
						if (!"phone_type".equals(key) && !"phone_resolution".equals(key) && !"phone_net".equals(key) && !"mac".equals(key))
							vv = URLEncoder.encode(vv + "");
						uParamsBuffer.append(String.format("&%s=%s", key, vv));
					}
					// Each pair was written with a leading "&", so "&agent=500&androidid=..."
					// becomes "agent=500&androidid=...".
					String unicodeStr = uParamsBuffer.substring(1);// 过滤掉第一个& 符号
					String[] resultStrs = CAConstants.URL_log_active;
					// An empty logkey means the base URLs are posted to as they are.
					String result = tryHttpRequestList(resultStrs, "", unicodeStr, 10000);

					// The flag is set on every outcome, so hadSendActive treats activation as done
					// after the first attempt. A failed body is resent later only through the
					// saved record.
					if (null == result) {
						LogUtil.debug(TAG, "data_active 激活数据上报失败， 本地存档");
						// The record stores the first URL even when a later URL in the list was
						// the one attempted.
						saveFileRecord(unicodeStr, resultStrs[0]);
						setDendActiveFlag();
					} else if (!"0".equals(new JSONObject(result).getString("ret"))) {
						LogUtil.debug(TAG, "data_active 激活数据上报失败， 本地存档");
						saveFileRecord(unicodeStr, resultStrs[0]);
						setDendActiveFlag();
					} else {
						LogUtil.debug(TAG, "data_active 激活数据上报成功");
						setDendActiveFlag();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * 检查失败数据并上报
	 */
	public static void checkFailedReportedData() {
		LogUtil.info(TAG, "checkFailedReportedData...");
		if (!EnableTrack) {
			return;
		}
		runInThread(new Runnable() {

			@Override
			public void run() {
					// The map holds every record, so the activation flag entry also makes
					// hadFaildRecord true.
					Map<String, String> mapRecord = DataTracking.findFileRecordMap();
					if(mapRecord.size()>0){
						hadFaildRecord=true;
					}else{
						hadFaildRecord=false;
					}
					// Records are replayed one after another on this single background thread.
					for (String key : mapRecord.keySet()) {
						repeatCommit(mapRecord.get(key), key);
					}
			}
			
		});
		
	}

	/**
	 * urlHost is the saved record value, a URL, and logkey is the record key, which is the saved
	 * request body.
	 */
	public static void repeatCommit(String urlHost, String logkey) {
		// Skips records whose value is not a URL, such as the activation flag whose value is
		// "sended".
		if (!urlHost.startsWith("http"))
			return;
		LogUtil.debug(TAG, "repeatCommit: " + urlHost + " : " + logkey);
		String result = tryHttpRequestList(new String[] { urlHost }, "", logkey, 10000);
		LogUtil.debug(TAG, result + "");
		if (null == result) {
			return;
		} else {
			try {
				// Only ret "0" deletes the record. Any other answer, or no answer, leaves it in
				// place for the next check.
				if ("0".equals(new JSONObject(result).getString("ret"))) {
					deleteFileRecord(logkey);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Each call starts its own unpooled thread, so reports run in no fixed order relative to each
	 * other.
	 */
	public static void runInThread(Runnable r) {
		Thread thread = new Thread(r);
		thread.start();
	}

	/**
	 * 设置记录文件的存储路径，并读取数据上报开关 enable_data_tracking
	 * 
	 * @param DIR
	 *            文件存储路径
	 * @param fileName
	 *            文件名称
	 */
	public static void init(Activity activity, String DIR, String fileName) {
		Log.i(TAG, "DIR:" + DIR);
		sdkAccDir = DIR;
		sdkAccFile = fileName;

		// Any value other than exactly "true", including null, turns tracking off.
		String enable = CAConstants.getString(activity, "enable_data_tracking", "string");
		Log.i(TAG, "enable:" + enable);
		if ("true".equals(enable))
			EnableTrack = true;
		else
			EnableTrack = false;

	}

	/**
	 * <p>
	 * 是否有激活数据记录。判断规则：
	 * --存在记录，即认为已发送。上报关闭时也视为已发送。
	 * </p>
	 */
	public static boolean hadSendActive(Activity activity, String agentId, String channelId) {

		LogUtil.info(TAG, "EnableTrack:" + EnableTrack);
		if (!EnableTrack) {
			return true;
		} else {
			// The key is rebuilt from the current version, so an update makes the flag look
			// unsent. For example, version "1.0.6", agent "500" and channel "2" give the key
			// "021.0.6_500_2".
			packageName = DeviceInfo.getPackageVersionName(activity);
			final String KEY_PRE = "02";

			String savedFlag = findFileRecord(KEY_PRE + packageName + "_" + agentId + "_" + channelId);
			return (savedFlag == null) ? false : true;
		}
	}

	/**
	 * Builds the key from the shared static fields, so it matches hadSendActive only if the same
	 * agent and channel were passed to both.
	 */
	public static void setDendActiveFlag() {
		final String KEY_PRE = "02";
		String content = "sended";
		saveFileRecord(KEY_PRE + packageName + "_" + agent + "_" + channel, content);
	}

	/**
	 * Each helper reloads the record from sdkAccDir and sdkAccFile before it reads, saves or
	 * deletes.
	 */
	private static String findFileRecord(String key) {
		LogUtil.debug(TAG, "findFileRecord:" + sdkAccDir + " : " + sdkAccFile + "  key:" + key);
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		return FileRecord.readFileRecord(key);
	}

	private static Map<String, String> findFileRecordMap() {
		LogUtil.debug(TAG, "findFileRecordMap:" + sdkAccDir + " : " + sdkAccFile);
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		return FileRecord.readFileRecordMap();
	}

	private static void saveFileRecord(String key, String value) {
		LogUtil.debug(TAG, "saveFileRecord:" + sdkAccDir + " : " + sdkAccFile);
		LogUtil.debug(TAG, "saveFileRecord: " + key + " : " + value);
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		FileRecord.saveFileRecord(key, value);
	}

	private static void deleteFileRecord(String key) {
		LogUtil.debug(TAG, "deleteFileRecord:" + sdkAccDir + " : " + sdkAccFile);
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		FileRecord.deleteFileRecord(key);
	}
}
