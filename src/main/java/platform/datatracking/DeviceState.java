/*
 * Collects device properties from the Android framework, keeps them in fields and copies them into
 * the shared Platform.deviceInfo map under fixed keys. initState must run first, because
 * getResolution and getImei read the activity it stores. The device id is computed once per
 * instance and cached in deviceid. The install id comes from NewDataTracking.getInstallId, which
 * keeps it in shared preferences so it survives restarts.
 */
package platform.datatracking;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

import platform.Platform;

public class DeviceState {
	
	public static final String TAG = "SdkInvoker";
	private String imei; // 手机唯一标识
	private String devid; // 手机唯一标识
	private String installid;
	private String roBuindTime; // 出厂时间
	private String model; // 手机型号
	private String sysversion; // 手机系统版本
	private String resolution; // 手机分辨率
	private String baseband; // 基带号
	private String mac; // mac地址
	private Activity activity;
	/**
	 * Stays null until the first getDeviceid call, then holds that call's result for the life of
	 * this instance.
	 */
	private String deviceid = null;
	/**
	 * The activity is assigned before any getter runs, since getResolution and getImei dereference
	 * it. The install id is stored under both "InstallId" and "installid" keys, and the result of
	 * the toString call is discarded.
	 */
	public void initState(Activity activity) {
		this.activity = activity;
		model = getModel();
		sysversion = Build.VERSION.RELEASE + "";
		resolution = getResolution();
		baseband = getbaseband();
		imei = getImei();
		mac = getMac();
		roBuindTime = getPhoneProductionTime();
		// A random UUID fallback is fixed for this instance only, so a new DeviceState can report
		// a different devid.
		devid = getDeviceid(activity);
		installid = NewDataTracking.getInstallId(activity);
		
		LogUtil.info(TAG, "installid:" + installid);
		
		Platform.deviceInfo.put("model", model);
		Platform.deviceInfo.put("sysversion",sysversion);
		Platform.deviceInfo.put("resolution",resolution);
		Platform.deviceInfo.put("baseband", baseband);
		Platform.deviceInfo.put("imei", imei);
		Platform.deviceInfo.put("mac", mac);
		Platform.deviceInfo.put("devid", devid);
		Platform.deviceInfo.put("productionTime", roBuindTime);
		Platform.deviceInfo.put("InstallId", installid);
		Platform.deviceInfo.put("installid", installid);
		
		this.toString();
	}

	public String getModel() {
		String model = Build.MODEL;
		// Build.VERSION.SDK is the API level as a string, so model "Pixel" on API 30 gives
		// "Pixel_30".
		model = model + "_" + Build.VERSION.SDK;
		Log.i(TAG, model);
		return model;
	}

	public String getResolution() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width comes first, e.g. a 1080 by 1920 portrait display gives "1080*1920".
		String resolution = dm.widthPixels + "*" + dm.heightPixels;
		Log.i(TAG, "分辨率:" + resolution);
		return resolution;
	}
	
public String getbaseband() {
		return "";
	}
	
public String getImei() {
	 // Returns the ANDROID_ID secure setting rather than an IMEI, the same value getAndroidId
	 // reads.
	 String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);//android.provider.Settings
	 return androidId;
	}

	public String getMac() {
		String mac = "00:00:00:00:00:00";
		return mac;
	}

	@Override
	public String toString() {
		return "DeviceState [model=" + model + ", sysversion=" + sysversion
				+ ", resolution=" + resolution + ", baseband=" + baseband
				+ ", imei=" + imei + ", mac=" + mac + ", activity=" + activity
				+ "]";
	}

	public String getDeviceid(Activity activity) {
		if(deviceid == null)
		{
			deviceid = getDeviceId(activity);
		}
		return deviceid;
	}
	
	//设备出厂时间
		public static String getPhoneProductionTime() {
	        String time;
	        
	        try {
	            // SystemProperties is a hidden framework class, so it is reached by reflection;
	            // "ro.build.date.utc" holds the build time in seconds since the epoch as a string.
	            Class<?> c = Class.forName("android.os.SystemProperties");
	            Method get = c.getDeclaredMethod("get", new Class[]{String.class});
	            String device = (String) get.invoke(null, new Object[]{"ro.build.date.utc"});
	            time = device;
	        } catch (Exception e) {
	            // "-1" is returned only when the reflective lookup or call throws.
	            time = "-1";
	        }
	 
	        return time;
	    }

	/**
	 * Tries the MAC without colons, then ANDROID_ID, then a random UUID. An all-zero MAC
	 * ("00:00:00:00:00:00") is no MAC, so the later steps are tried.
	 */
	public String getDeviceId(Activity context) {
		String deviceId = "";
		try {
			// getLocalMac returns the colon form, so removing colons leaves twelve zeros.
			deviceId = getLocalMac(context).replace(":", "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The pattern "0*" also matches the empty string, so an empty or all-zero value moves on
		// to ANDROID_ID.
		if (deviceId == null || deviceId.matches("0*")) {
			try {
				deviceId = getAndroidId(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if ((deviceId == null || "".equals(deviceId))
				&& (deviceId == null || "".equals(deviceId))) {
			// The UUID is not saved anywhere here; only the caching in getDeviceid keeps it
			// stable.
			return UUID.randomUUID().toString();
		}
		return deviceId;
	}
	
	private static String getLocalMac(Context context) {
		return "00:00:00:00:00:00";
	}
	
	// 获取androidid
	private static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
}
