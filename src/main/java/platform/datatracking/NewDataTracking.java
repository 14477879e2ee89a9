/*
 * Sends analytics reports as signed HTTP GET requests and keeps failed ones for later resend.
 * data_active and data_common build a parameter map with reportData, serialize it sorted by key,
 * URL-encode it, sign it with MD5 of the query plus md5Key, and send it on Platform's system
 * thread. Failed requests are saved in the FileRecord store with the query as key and the URL as
 * value; checkFailedReportedData replays them through repeatCommit. The same store holds the flag
 * that the active report was sent. init must set sdkAccDir and sdkAccFile first, because every
 * store access loads from them.
 */
package platform.datatracking;

import android.app.Activity;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.Platform;
import platform.SharedPreferencesUtil;
import platform.sdk.FileRecord;

import utils.HttpsHandler;

public class NewDataTracking {

	public static final String TAG = "SdkInvoker";
	private static String sdkAccDir;
	private static String sdkAccFile;
	public static final String md5Key = "YOUR_MD5_KEY";
	// 默认 包游戏版本号 , 直接从手机上面读取
	public static String packageName = "1.0.6";
	// 默认 渠道号
	public static String agent = "500";
	// 默认 渠道号
	public static String channel = "2" ;
	// 多个上报 地址
	public static String ActiveUrl;
	public static String ActionUrl;

	/**
	 * Starts true and is updated only by checkFailedReportedData, from the number of stored
	 * records.
	 */
	public static boolean hadFaildRecord = true;

	/**
	 * The id is read again inside the class lock, so two threads calling this at once do not both
	 * generate and save different UUIDs.
	 */
	public static String getInstallId(Activity act) {

		String installid = SharedPreferencesUtil.find(act, "InstallId","InstallId");

		if (installid == null) {
			synchronized (NewDataTracking.class) {
				installid = SharedPreferencesUtil.find(act, "InstallId","InstallId");
				if (installid == null) {
					installid = UUID.randomUUID().toString();
					SharedPreferencesUtil.save(act, "InstallId", "InstallId",installid);
				}
			}

		}
		LogUtil.info(TAG, "install_id:" + installid);
		
		return installid;
	}


	public static void data_active(final Activity activity, final String agent, final String channel,
			final String deviceid) {

		// These static fields are read by reportData when the task later runs, so another report
		// call made in between can change them.
		NewDataTracking.agent = agent;
		NewDataTracking.channel = channel;

		Platform._this.runInSysThread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> map = reportData(activity, deviceid, "active");
					// getSortPramas already encodes each value; this encodes the whole string
					// again, e.g. "a=x+y&b=2" becomes "a%3Dx%2By%26b%3D2".
					String requ_data = URLEncoder.encode(getSortPramas(map, 2));//对参数需要进行一次URL编码 
					String requ_str = MD5Util.MD5(requ_data + md5Key);
					
					String url = CAConstants.URL_log_active[0];
					if(!TextUtils.isEmpty(ActiveUrl))
					{
						url = ActiveUrl;
					}
					
					String response = tryHttpRequestList(url, requ_data, 10000, requ_str);

					// A missing or non-"0" "ret" counts as failure; unparseable JSON throws into
					// the catch and saves nothing.
					String retCode = response == null ? null : new JSONObject(response).getString("ret"); // 返回码
					if (response == null || !("0").equals(retCode)) {
						activeReportFail(requ_data, url,
								requ_str, activity);
					} else {
						LogUtil.debug(TAG, "active report success");
						setDendActiveFlag();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * requ_str holds the query data and token holds the signature. Only the latest token is kept
	 * under "comm"; retries compute each record's token from its query data.
	 */
	public static void activeReportFail(String requ_str, String url,
			String token, Activity activity) {
		LogUtil.debug(TAG, "active report fail");
		// 保存失败记录
		saveFileRecord(requ_str, url);
		SharedPreferencesUtil.save(activity, "comm", "token", token);
		// The sent flag is set even on failure, so hadSendActive returns true and only the stored
		// record's replay resends the report.
		setDendActiveFlag();
	}

	public static void data_common(final Activity activity, final boolean repeat, final String logkey,
			final String agent, final String channel, final String deviceid,  final Object[] args) {

		NewDataTracking.agent = agent;
		NewDataTracking.channel = channel;

		Platform._this.runInSysThread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> map = reportData(activity, deviceid, logkey);
					if (args != null) {
						// Elements alternate key and value; a key equal to one from reportData
						// replaces that entry.
						for(int i=0; i < args.length; i+=2) {
							 map.put(""+args[i], ""+args[i+1]);
						}
					} 
					String requ_data = URLEncoder.encode(getSortPramas(map, 2));//对参数需要进行一次URL编码
					String requ_str = MD5Util.MD5(requ_data + md5Key);
					String url = CAConstants.URL_log_common[0];
					if(!TextUtils.isEmpty(ActionUrl))
					{
						url = ActionUrl;
					}
					
					String response = tryHttpRequestList(url, requ_data, 10000,
							requ_str);

					LogUtil.info(TAG, "data_common:"+response);
					if (response == null || response.isEmpty()) {
						LogUtil.debug(TAG, "data_active common数据上报失败");
						saveFileRecord(requ_data, url);
						SharedPreferencesUtil.save(activity, "comm", "token",
								requ_str);
						// With repeat false, execution continues to the JSON parse below, which
						// throws for a null or empty response and ends in the catch.
						if (repeat) {
							saveFileRecord(requ_data, url);
							SharedPreferencesUtil.save(activity, "comm",
									"token", requ_str);
							return;
						}
					}

					JSONObject jsonData = new JSONObject(response);
					String retCode = jsonData.getString("ret"); // 返回码
					if (!("0").equals(retCode)) {
						LogUtil.debug(TAG, "data_active common数据上报失败");
						saveFileRecord(requ_data, url);
						SharedPreferencesUtil.save(activity, "comm", "token",
								requ_str);
					} else {
						LogUtil.debug(TAG, "data_active common数据上报成功");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Values whose string form starts with "{" or "[" are converted recursively; all others become
	 * trimmed strings. Keys are trimmed too, and an empty input gives an empty map.
	 */
	public static Map<String, Object> jsonStr2Map(String str) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		if (!str.isEmpty()) {
		JSONObject json = new JSONObject(str);
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			String val = json.getString(key);
			if (val.indexOf("{") == 0) {
				map.put(key.trim(), jsonStr2Map(val));
			} else if (val.indexOf("[") == 0) {
				map.put(key.trim(), jsonStr2List(val));
			} else {
				map.put(key.trim(), val.trim());
			}
		}
		}
		return map;
	}

	public static List<Map<String, Object>> jsonStr2List(String str)
			throws Exception {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JSONArray json = new JSONArray(str);
		for (int i = 0; i < json.length(); i++) {
			// Only elements that are JSON objects are kept; scalars and nested arrays are skipped.
			String val = json.getString(i);
			if (val.indexOf("{") == 0) {
				list.add(jsonStr2Map(val));
			}
		}
		return list;
	}

	/**
	 * Returns null if any DeviceInfo call throws, which makes the callers' map access fail inside
	 * their catch.
	 */
	private static Map<String, String> reportData(final Activity activity,
			 final String deviceid, String logkey) {
		try {
			String imei = DeviceInfo.getImei(activity);
			String game_id = CAConstants.URL_Realname_gameId;// 这里game_id和realname接口里面一致
			String dt = "" + System.currentTimeMillis();
			String network = DeviceInfo.getNetwrokState(activity);
			String sys_version = DeviceInfo.getSystemVersion(activity);
			String app_session_id = DeviceInfo.getApplicationSessionId();
			String install_id = getInstallId(activity);
			String rom = DeviceInfo.getROMTotalSize(activity);
			String ram = DeviceInfo.getRAMTotalMemorySize(activity);
			String model = DeviceInfo.getSystemModel();
			String package_name = DeviceInfo.getPackageName(activity);
			String package_version = DeviceInfo.getPackageVersionName(activity);
			String package_version_code = DeviceInfo.getPackageVersionCode(activity);
			String phone_name = DeviceInfo.getDeviceName(activity);

			Map<String, String> map = new HashMap<String, String>();			
			map.put("game_id", game_id);			
			map.put("agent", agent);
			map.put("phone_net", network);
			map.put("channel",channel);
			map.put("rom", rom);
			map.put("ram", ram);
			map.put("model", model);
			map.put("os", "android");
			map.put("imei", imei);
			map.put("install_id", install_id);
		
			map.put("dt", dt);
			map.put("app_session_id", app_session_id);
			map.put("sys_version", sys_version);
			map.put("logkey", logkey);
			map.put("package_name", package_name);
			map.put("package_version", package_version);
			map.put("package_version_code", package_version_code);
			// The device name is encoded here, then again per value in getSortPramas and once more
			// over the whole query.
			map.put("phone_name",URLEncoder.encode(phone_name));
			
			return map;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String tryHttpRequestList(String url, String param,
			int timeout, String token) {
		// The parameters are appended after "?" and the token is handed to HttpsHandler alongside
		// the URL.
		String response = HttpsHandler.sendGet(url+"?"+param,null,token);
		LogUtil.info(TAG, "jlmsg:"+response);
		if (response != null) {
			return response;
		} else {
			return null;
		}
	}
	
	/**
	 * Keys are sorted so the same map always gives the same string and thus the same signature.
	 * Type 1 joins raw values only; any other type gives "key=value" pairs joined by "&", e.g.
	 * {b:"2", a:"x y"} gives "a=x+y&b=2". A null value becomes the text "null".
	 */
	private static String getSortPramas(Map<String, String> map, int paramType) {
        Set<String> keySet = map.keySet();
        List<String> sort_list = new ArrayList<String>(keySet);
        Collections.sort(sort_list);
        StringBuffer paramStr = new StringBuffer();
        for (int i = 0; i < sort_list.size(); i++) {
            String key = sort_list.get(i);
            String value = map.get(key);
            if (paramType == 1) {
                paramStr.append(value);
            } else {
                if (i != 0) {
                    paramStr.append("&");
                }
                String keyString = URLEncoder.encode("" + value);
                paramStr.append(key).append("=").append(keyString);
            }
        }
        return paramStr.toString();
    }

	public static void checkFailedReportedData() {
		LogUtil.info(TAG, "checkFailedReportedData...");
		Platform._this.runInSysThread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> sendFaildRecord =findFileRecordMap();
				if (sendFaildRecord.size() > 0) {
					hadFaildRecord = true;
				} else {
					hadFaildRecord = false;
				}

				// Each key is the stored query data and each value the URL it was sent to.
				for (String key : sendFaildRecord.keySet()) {
					repeatCommit(sendFaildRecord.get(key), key);
				}

			}
		});
	}

	/**
	 * Deletes the record only when "ret" is "0". A null response or a parse error keeps it for the
	 * next pass. The token is computed from the record's own query data.
	 */
	public static void repeatCommit(String url, String keycode) {
		// Skips entries whose value is not a URL, such as the active-sent flag whose value is
		// "sended".
		if(!url.startsWith("http"))
		{
			return;
		}
		
		LogUtil.debug(TAG, "repeatCommit: "+url+" : "+keycode);
		// The key is the encoded query, so this recomputes the same token the first send used.
		String token = MD5Util.MD5(keycode + md5Key);
		String response = "";

		response = tryHttpRequestList(url, keycode, 10000, token);
		LogUtil.debug(TAG, response + "");
		if (response == null) {
			return;
		}

		JSONObject jsonData;
		try {
			jsonData = new JSONObject(response);

			String retCode = jsonData.getString("ret");

			if (("0").equals(retCode)) {
				deleteFileRecord(keycode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void init(final Activity activity,String folder,String filename) {
		LogUtil.info(TAG,"DIR:"+folder+"  "+filename);
		NewDataTracking.sdkAccDir = folder;
		NewDataTracking.sdkAccFile =filename;
		
	}
	
	public static boolean hadSendActive(final Activity activity, final String agent, final String channel) {
		packageName = DeviceInfo.getPackageVersionName(activity);

		// For version "1.0.6", agent "500" and channel "2" the key is "021.0.6_500_2".
		// setDendActiveFlag builds the key from the static packageName, which this method
		// refreshes.
		String token = "02"+packageName+"_"+agent+"_"+channel;
		String alive = findFileRecord(token);
		if (alive != null) {
			return true;
		}
		return false;
	}

	public static void setDendActiveFlag() {
		String token = "02"+packageName+"_"+agent+"_"+channel;
		String alive = "sended";
		saveFileRecord(token, alive);
	}

	private static String findFileRecord(String key) {
		LogUtil.debug(TAG,"findFileRecord:"+sdkAccDir+" : "+sdkAccFile+"  key:"+key);
		// Every access reloads the store from the directory and file set by init before reading.
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		return FileRecord.readFileRecord(key);
	}

	private static Map<String, String> findFileRecordMap() {
		LogUtil.debug(TAG,"findFileRecordMap:"+sdkAccDir+" : "+sdkAccFile);
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		return FileRecord.readFileRecordMap();
	}

	private static void saveFileRecord(String key, String value)
	{
		LogUtil.debug(TAG,"saveFileRecord:"+sdkAccDir+" : "+sdkAccFile);
		LogUtil.debug(TAG,"saveFileRecord: "+key+" : "+value);
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		FileRecord.saveFileRecord(key, value);
	}
	
	private static void deleteFileRecord(String key)
	{
		LogUtil.debug(TAG,"deleteFileRecord:"+sdkAccDir+" : "+sdkAccFile);
		FileRecord.loadRecord( sdkAccDir,  sdkAccFile);
		 FileRecord.deleteFileRecord(key);
	}
}
