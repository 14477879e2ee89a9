/*
 * Collects device, app and environment facts as strings for the tracking reports, plus helpers for
 * root detection, app-op checks, the browser user agent and full-screen UI. Most getters catch
 * exceptions and fall back to a fixed value such as "", "0" or "-1". getAndroidId passes through
 * whatever Settings returns. Process-wide state lives in static fields: the session ID is created
 * once per process, and the browser user agent is cached after the first WebView is built.
 */
package platform.datatracking;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.UUID;

public class DeviceInfo {
	private static String mac = null;

	public static final String TAG = "SdkInvoker";
	public static final String Network_WIFI = "wifi";
	/**
	 * Reported for any network whose type name is "MOBILE".
	 */
	public static final String Network_WWAN = "移动网络";
	public static final String Network_NONE = "none";
	public static final String Network_UNKNOWN = "unknown";

	private static String imei = null;
	/**
	 * When non-null, getAndroidId returns this value instead of querying Settings.
	 */
	private static String androidId = null;
	public static String BrowserUA = null;
	

	/**
	 * Returns a fixed string whatever the device, so every report's mac, idfa and imeiidfa fields
	 * carry that same text.
	 */
	public static String getMac(Activity mActivity) {
		return "00:00:00:00:00:00";
	}

	/**
	 * Delegates to getAndroidId, so the "imei" and "androidid" report fields carry the same value.
	 */
	public static String getImei(Activity mActivity) {
		try{
			return getAndroidId(mActivity);
		}catch(Exception e){
			return "0000-0000-0000-000";
		}
	}
	public static String getDeviceId(Activity mActivity) {
		try{
			return getAndroidId(mActivity);
		}catch(Exception e){
			return "0000-0000-0000-000";
		}
	}
	public static String getAndroidId(Activity mActivity) {
		try{
			if( androidId !=null)
				return androidId;
			else
				return Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}catch(Exception e){
			// If the Settings lookup throws, NewDataTracking's install ID is used instead.
			return NewDataTracking.getInstallId(mActivity);
		}
	}

	/* return the phone model product time */
	public static String getPhoneProductionTime() {
		String time = "-1";
		try {
			// Reads a hidden system property by reflection. Any failure leaves the "-1" default.
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method method = clazz.getDeclaredMethod("get", String.class);
			time = (String) method.invoke(null, "ro.build.date.utc");

		} catch (Exception e) {

		}

		return time;
	}

	/* return the phone package name */
	public static String getPackageName(Activity mActivity) {
		try {
			return mActivity.getPackageName();
		} catch (Exception e) {
			return "";
		}
	}

	/* return the phone package version code */
	public static String getPackageVersionCode(Activity mActivity) {
		try {
			return mActivity.getPackageManager().getPackageInfo(getPackageName(mActivity), 0).versionCode + "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}
	
	/* return the phone package version name */
	public static String getPackageVersionName(Activity mActivity) {
		try {
			// Only NameNotFoundException is caught, so other errors reach the caller.
			return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}

	}

	/* return the phone brand, model, sdk level and release */
	public static String getPhoneType(Activity mActivity) {

		// Produces, for example, "BRAND||MODEL||33||13": brand, model, SDK level and release,
		// joined by "||".
		return android.os.Build.BRAND + "||" + android.os.Build.MODEL + "||" + android.os.Build.VERSION.SDK_INT + "||" + android.os.Build.VERSION.RELEASE;
	}

	/* return the screen resolution as width*height */
	public static String getPhoneResolution(Activity mActivity) {
		try {
			DisplayMetrics metric = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
			int width = metric.widthPixels; // 宽度（PX）
			// Width first, in pixels, for example "1080*2340". Any failure yields "".
			return width + "*" + metric.heightPixels;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	
	/**
	 * Calls the app-ops service's checkOp(int, int, String) by reflection with the calling UID and
	 * this package name. Returns -1 when the method cannot be found or invoked.
	 */
	public static int checkOp(Context ctx, int op) {
		Object object = ctx.getSystemService(Context.APP_OPS_SERVICE);
		Class c = object.getClass();
		try {
			Class[] cArg = new Class[3];
			cArg[0] = int.class;
			cArg[1] = int.class;
			cArg[2] = String.class;
			Method lMethod = c.getDeclaredMethod("checkOp", cArg);
			return (Integer) lMethod.invoke(object, op, Binder.getCallingUid(), ctx.getPackageName());
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return -1;
	}
	/**
	 * Root is reported only if an su binary exists at one of the two paths and its listing shows
	 * it executable.
	 */
	public static boolean isRoot() {
		File file = new File("/system/bin/su");
		if(file.exists()){
			if(isExecutable("/system/bin/su")){
				return true;
			}
		}
		file = new File("/system/xbin/su");
		if(file.exists()){
			if(isExecutable("/system/xbin/su")){
				return true;
			}
		}
		return false;
	}
	public static String getBrowserUserAgent(Activity mActivity){
		if(BrowserUA!=null){
			return BrowserUA;
		}
        // A WebView is created only to read its default user agent. Android expects WebView to be
        // built on the main thread.
        WebView webview = new WebView(mActivity);
        webview.layout(0, 0, 0, 0);
        BrowserUA = webview.getSettings().getUserAgentString();
		return BrowserUA;
	}
	
	private static boolean isExecutable(String filePath) {
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("ls -l " + filePath);
			// get the output line
			InputStream is = p.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String str = br.readLine();
			// 检查权限位中的执行标志
			if (str != null && str.length() >= 4) {
				// Index 3 of an "ls -l" line is the owner execute bit. For example, "-rwsr-xr-x"
				// has 's' and counts; "-rw-r--r--" has '-' and does not.
				char flag = str.charAt(3);
				if (flag == 's' || flag == 'x')
					return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (p != null) {
				p.destroy();
			}
		}
		return false;
	}
	public static String applicationSessionId = null;

	/**
	 * 返回设备系统的版本号
	 */
	public static String getSystemVersion(Activity mActivity) {
		try {
			return Build.VERSION.RELEASE;
		} catch (Exception e) {

			return "";
		}
	}

	/**
	 * 获取手机型号信息
	 */
	public static String getSystemModel() {
		try {
			return Build.MODEL;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * 获取手机总内存，单位MB
	 */
	public static String getRAMTotalMemorySize(Context mContext) {
		try {
			ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			long memSize = memoryInfo.totalMem;
			return bytes2kb(memSize);
		} catch (Exception e) {
		}
		return "0";

	}

	/**
	 * 获得手机外部存储总大小，单位MB
	 */
	public static String getROMTotalSize(Context mContext) {
		try {
			String path = Environment.getExternalStorageDirectory().getPath();
			StatFs stat = new StatFs(path);
			// Both values are held as long, so their product does not overflow int on large
			// volumes.
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return bytes2kb(totalBlocks * blockSize);
		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		}

	}

	/**
	 * 字节数转换为MB（向下取整）
	 */
	public static String bytes2kb(long bytes) {
		// Integer division floors to whole MB, and "###" adds no grouping. For example, 3221225472
		// bytes gives "3072", and 1572864 bytes gives "1".
		DecimalFormat df = new DecimalFormat("###");
		return df.format(bytes / (1024L * 1024L));

	}

	/**
	 * 获取当前可用的网络情况 wwan wifi or unknown
	 */
	public static String getNetwrokState(Activity mActivity) {
		String state = Network_UNKNOWN;

		ConnectivityManager connMan = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = connMan.getActiveNetworkInfo();
		if (netInfo != null) {
			netInfo.isAvailable();
			// Any active type other than "MOBILE", Ethernet for example, is reported as wifi. With
			// no active network the result stays "unknown".
			if ("MOBILE".equalsIgnoreCase(netInfo.getTypeName())) {
				state = Network_WWAN;
			} else {
				state = Network_WIFI;
			}

		}
		return state;
	}

	// 获取应用本次运行的会话ID，由UUID生成
	public static String getApplicationSessionId() {
		// Double-checked creation means the ID is generated once and kept for the life of the
		// process, so every report in one run shares it.
		if (applicationSessionId == null) {
			synchronized (NewDataTracking.class) {
				if (applicationSessionId == null) {
					applicationSessionId = UUID.randomUUID().toString();
				}
			}
		}
		return applicationSessionId;
	}
	
	 public static String getDeviceName(Activity mActivity){
	    	String name = "未知";
	    	
	    	try{
	    		name=Settings.Secure.getString(mActivity.getContentResolver(), "bluetooth_name");

	    		// A null or empty Bluetooth name, like an exception, leaves the "未知" fallback.
	    		if(name==null || name.equalsIgnoreCase(""))
	    			name="未知";	

	    	}catch(Exception e){
	    	}


	    	return name;

	    }
	 
	 /**
		 * 隐藏状态栏和导航栏，已处于全屏状态时不再设置
		 * @param activity
		 */
		public static void hideNavigationBar(Activity activity){
			   int state=getFullScrrenState();
			   int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
				// Only writes the flags when they differ from the current ones, so repeated calls
				// do not reset an already full-screen window.
				if (uiOptions != state) {
					LogUtil.info("SdkInvode","getstate:"+uiOptions+",flags:"+state);
					activity.getWindow().getDecorView().setSystemUiVisibility(state);
				}
		}

	// 沉浸式粘性全屏：隐藏状态栏和导航栏，布局延伸到全屏
	public static int getFullScrrenState() {
	        return 5638;
	    }
}
