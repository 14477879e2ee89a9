/*
 * Collects device, app and runtime facts for crash reports. These include permission checks, the
 * top activity name, stack traces of threads not registered through addThreadMonitor, a
 * Base64-encoded logcat capture, registration metadata as a JSON string and a persisted device
 * code. It also gathers memory, battery and storage figures, which deviceStatu combines into one
 * JSON object. Many helpers catch their own exceptions, pass them to
 * CrashExceptionHandler.reportException and return an empty string or partly filled JSON instead
 * of throwing. Shared state is the GlobalValue singleton (feature flags, channel, monitored thread
 * ids) plus the static caches below.
 */
package npc.sdk.crasher;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.net.retrofit.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.Thread.State;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import npc.sdk.crasher.conf.ParamPref;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.Platform;
import platform.datatracking.MD5Util;
import platform.sdk.FileRecord;

public class CrashUtil {
    public static final String TAG = "CrashUtil";
    public static final Object lock = new Object();
    /**
     * Filled on the first versionName call from that call's context and reused by every later
     * versionName call.
     */
    private static PackageManager pkgMan = null;
    /**
     * When this holds a non-blank value, uniqDeviceCode returns it ahead of the code stored in
     * preferences.
     */
    public static String uniqDeviceCode_ = null;

    /**
     * Asks PackageManager about this app's own package; only PERMISSION_GRANTED gives true, so a
     * denied or unknown permission name gives false.
     */
    public static boolean permission(Context ctx, String permission) {
        PackageManager pm = ctx.getPackageManager();
        int result = pm.checkPermission(permission, ctx.getPackageName());
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the top task's activity class name after its last dot, e.g. ".ui.MainActivity"
     * becomes "MainActivity"; a name with no dot is kept whole because lastIndexOf gives -1 and
     * substring(0) copies everything. A null context gives "", and so does disabled task access or
     * a missing GET_TASKS grant, where only the permission name is logged.
     */
    public static String activityName(Context context) {
        if (context == null) {
            return "";
        }
        if (GlobalValue.getInstance().taskAccessEnabled && permission(context,
                "android.permission.GET_TASKS")) {
            ActivityManager tasks = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // get(0) expects getRunningTasks to return at least one task; this method catches
            // nothing, so an exception here goes to the caller.
            ComponentName cn = tasks.getRunningTasks(1).get(0).topActivity;
            String source = cn.getShortClassName();
            int pos = source.lastIndexOf(".");
            source = source.substring(pos + 1);
            return source;
        } else {
            LogUtil.Info(TAG, android.Manifest.permission.GET_TASKS);
            return "";
        }
    }

    /**
     * Builds one JSON object per live thread with its id as a string, name, state and stack
     * frames. Any exception ends the walk and is reported, and the threads gathered up to that
     * point are still returned.
     */
    public static JSONArray threadStatckTraces() {
        JSONArray jArray = new JSONArray();
        try {
            Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
            Iterator<Entry<Thread, StackTraceElement[]>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Entry<Thread, StackTraceElement[]> entity = it
                        .next();
                Thread thread = entity.getKey();

                // 跳过已监控的线程
                if (GlobalValue.getInstance().threads.contains(thread.getId())) {
                    continue;
                }

                JSONObject jThread = new JSONObject();
                String name = thread.getName();
                String threadId = String.valueOf(thread.getId());
                State state = thread.getState();
                StackTraceElement[] stack = entity.getValue();
                JSONArray jSubArray = new JSONArray(Arrays.asList(stack));

                jThread.putOpt("id", threadId);
                jThread.putOpt("name", name);
                jThread.putOpt("state", state);
                jThread.putOpt("stacktrace", jSubArray);

                jArray.put(jThread);
            }
        } catch (Exception ex) {
            CrashExceptionHandler.reportException(ex);
        }
        return jArray;
    }

    /**
     * Runs the logcat command stored in ParamPref, keeps its output from the third line on, saves
     * the plain text through FileRecord and returns it Base64-encoded. It returns "" when
     * GlobalValue has logging disabled or when starting or reading the process fails.
     */
    public static String fecthLog(Context context) {
        String systemLog = "";
        if (GlobalValue.getInstance().logEnabled) {
            BufferedReader reader = null;
            Process process = null;
            try {
                String shellCommand = ParamPref.getLogcatCommand(context);
                LogUtil.Info(TAG, "Logcat shell code: " + shellCommand);
                process = Runtime.getRuntime().exec(shellCommand);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                String line = "";
                StringBuilder builder = new StringBuilder();
                int count = 0;
                // readLine returns null only when the process closes its output, so the stored
                // command must end by itself or this loop keeps waiting.
                while ((line = reader.readLine()) != null) {
                    count++;
                    if (count <= 2) {
                        // 跳过前2行
                        continue;
                    }
                    builder.append(line);
                    builder.append("\n");
                }
                FileRecord.loadRecord("CrashLog", System.currentTimeMillis() + "-" + "CrashLog");
                FileRecord.saveFileRecord(builder.toString());
                systemLog = builder.toString();
                // Base64
                systemLog = Base64.encodeToString(systemLog.getBytes("UTF-8"),
                        Base64.DEFAULT);
                if (systemLog.length() > 0) {
                    LogUtil.Info(TAG, "catch system log successed");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                CrashExceptionHandler.reportException(ex);
            } finally {
                // The process is destroyed before the reader is closed; errors here are reported
                // and leave the returned value as it is.
                try {
                    if (process != null) {
                        process.destroy();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception ex) {
                    CrashExceptionHandler.reportException(ex);
                }
            }
        }
        return systemLog;
    }

    /**
     * Returns the registration payload as a JSON string: device code, version name, Android
     * release, package name, brand/model, SDK version, channel and the time in whole seconds (e.g.
     * 1700000000123 ms gives "1700000000"). If a put fails, the error is reported and the keys
     * written before it are kept.
     */
    public static String metaData(Context context) {
        JSONObject object = new JSONObject();
        try {
            object.put("und", uniqDeviceCode(context));
            object.put("av", CrashUtil.versionName(context));
            object.put("on", "1");
            object.put("ov", Build.VERSION.RELEASE);
            object.put("pgn", context.getPackageName());
            object.put("mt", Build.BRAND + "/" + Build.MODEL);
            object.put("sv", "1.7.4");
            object.put("chid", GlobalValue.getInstance().channel);
            object.put("tm", String.valueOf(System.currentTimeMillis() / 1000));
        } catch (Exception e) {
            CrashExceptionHandler.reportException(e);
        }

        return object.toString();
    }

    /**
     * Gives "" when versionName is null or empty or when the lookup throws, with the error
     * reported in that last case.
     */
    public static String versionName(Context context) {
        String versionName = "";

        try {
            if (pkgMan == null) {
                pkgMan = context.getPackageManager();
            }

            versionName = pkgMan.getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            CrashExceptionHandler.reportException(e);
        }

        return versionName;
    }

    /**
     * Returns versionCode as a decimal string, e.g. 42 becomes "42"; an unknown package leaves "".
     */
    public static String versionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        String code = "";
        try {
            code = manager.getPackageInfo(context.getPackageName(), 0).versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * 序列号规则
     * md5(IMEI号 + wifi-mac地址 + brand/model)
     */
    public static String uniqDeviceCode(Context context) {
        // Resolution order: the in-memory field if non-blank, then the code saved in ParamPref,
        // and only then a freshly computed hash, which is saved so that later calls find it in
        // preferences. This method never writes uniqDeviceCode_.
        if (uniqDeviceCode_ != null && uniqDeviceCode_.trim().length() > 0)
            return uniqDeviceCode_;

        String deviceCode = ParamPref.getDeviceCode(context);
        if (!TextUtils.isEmpty(deviceCode)) {
            return deviceCode;
        }

        String imei, mac, brandModel;
        imei = mac = brandModel = "";

        //imei
        CrashUtil.permission(context, Manifest.permission.READ_PHONE_STATE);
        LogUtil.Info(TAG, "IMEI号：" + imei);

        //mac
        CrashUtil.permission(context, Manifest.permission.ACCESS_WIFI_STATE);
        if (TextUtils.isEmpty(mac)) {
            RandomAccessFile localRandomAccessFile = null;
            try {
                // Only the first line of wlan0's address file is used; a missing or unreadable
                // file leaves mac empty and is only reported.
                localRandomAccessFile = new RandomAccessFile("/sys/class/net/wlan0/address", "r");
                String str = localRandomAccessFile.readLine();
                if (!TextUtils.isEmpty(str)) {
                    mac = str;
                }
            } catch (Exception e) {
                CrashExceptionHandler.reportException(e);
            } finally {
                if (localRandomAccessFile != null) {
                    try {
                        localRandomAccessFile.close();
                    } catch (Exception e) {
                        CrashExceptionHandler.reportException(e);
                    }
                }
            }
        }
        LogUtil.Info(TAG, "MAC地址：" + mac);

        //brandModel
        if (CrashUtil.permission(context, Manifest.permission.READ_PHONE_STATE)) {
            brandModel = Build.BRAND + "/" + Build.MODEL;
        }
        // When all three parts are empty, a random UUID takes brandModel's place; the id stays the
        // same only because it is saved below and read back on later calls.
        if (TextUtils.isEmpty(imei + mac + brandModel)) {
            brandModel = UUID.randomUUID().toString();
        }
        LogUtil.Info(TAG, "Brand/Mode：" + brandModel);

        // Only brandModel is lower-cased. With imei "", mac "02:00:00:00:00:00" and brandModel
        // "Google/Pixel", the hashed text is "02:00:00:00:00:00google/pixel".
        String deviceId = MD5Util.MD5(imei + mac + brandModel.toLowerCase(Locale.getDefault()));
        LogUtil.Info(TAG, "设备ID：" + deviceId);

        ParamPref.saveDeviceCode(context, deviceId);

        return deviceId;
    }

    /**
     * Records a thread id that threadStatckTraces will leave out; null stands for the calling
     * thread. The contains check keeps the same id from being added twice.
     */
    public static void addThreadMonitor(Long threadId) {
        if (threadId == null) threadId = Thread.currentThread().getId();
        if (!GlobalValue.getInstance().threads.contains(threadId)) {
            GlobalValue.getInstance().threads.add(threadId);
        }
    }

    public static String cpuStatu() {
        String cpu = "";
        return cpu;
    }

    /**
     * Adds this process's native, Dalvik and other PSS, which Debug reports in kB, and multiplies
     * by 1024 for bytes: 50,000 kB gives "51200000". A failure is reported and gives "".
     */
    public static String menStatu() {
        String men = "";
        try {
            Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memoryInfo);
            long pss = (memoryInfo.nativePss + memoryInfo.otherPss + memoryInfo.dalvikPss) * 1024;
            men = String.valueOf(pss);
        } catch (Exception ex) {
            CrashExceptionHandler.reportException(ex);
        }
        return !TextUtils.isEmpty(men) ? men : "";
    }

    /**
     * Passing a null receiver returns the last sticky battery broadcast without registering
     * anything. The result is level divided by scale, e.g. 45/100 gives "0.45". When either extra
     * is missing or not positive, including a level of 0, it falls back to 0.5.
     */
    public static String battery(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, filter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        double percent = 0.5;
        if (level > 0 && scale > 0) {
            percent = (double) level / (double) scale;
        }

        return String.valueOf(percent);
    }

    /**
     * 获取内存设备上的可用空间大小
     *
     * @return Memory Space
     */
    public static String avlstorage() {
        // Free bytes on the file system holding the logctr folder. Apps targeting below API 23 use
        // the shared external storage root, and the rest use the app-specific external files
        // directory. A failure, such as a null Platform.activity or a path StatFs rejects, is
        // reported and gives "".
        String storage = "";
        try {
            String root = null;
            if (Platform.activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
                root = Environment.getExternalStorageDirectory()
                        .getPath() + "/logctr";
            } else {
                root = Platform.activity.getExternalFilesDir(null)
                        .getPath() + "/logctr";
            }
            if (!new File(root).exists()) {
                LogUtil.Info(TAG, "logtr 存在");
            }
            StatFs fs = new StatFs(root);
            // The product is taken in BigInteger so it cannot overflow: 2,000,000 blocks × 4096
            // bytes = "8192000000", which is past the int range.
            storage = BigInteger.valueOf(fs.getAvailableBlocks())
                    .multiply(BigInteger.valueOf(fs.getBlockSize())).toString();
        } catch (Exception e) {
            CrashExceptionHandler.reportException(e);
        }
        return !TextUtils.isEmpty(storage) ? storage : "";

    }

    /**
     * 获取内存设备上的总空间大小
     *
     * @return Memory Space
     */
    public static String ttlstorage() {
        // Same root as avlstorage, but this method makes sure the directory exists before calling
        // StatFs, and it uses the total block count. deviceStatu calls this before avlstorage, so
        // the directory is in place first.
        String storage = "";
        try {
            String root = null;
            if (Platform.activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
                root = Environment.getExternalStorageDirectory()
                        .getPath() + "/logctr";
            } else {
                root = Platform.activity.getExternalFilesDir(null)
                        .getPath() + "/logctr";
            }
            File dir = new File(root);
            //文件不存在而创建目录
            if (FileUtil.createOrExistsDir(root)) {
                LogUtil.Info(TAG, "文件已存在");
            }
            StatFs fs = new StatFs(root);
            storage = BigInteger.valueOf(fs.getBlockCount())
                    .multiply(BigInteger.valueOf(fs.getBlockSize())).toString();
        } catch (Exception e) {
            CrashExceptionHandler.reportException(e);
        }
        return !TextUtils.isEmpty(storage) ? storage : "";
    }

    /**
     * 获取数据空间上的总空间大小
     *
     * @return Data Storage Space
     */
    public static String ttldatasize() {
        // Total bytes of the data partition as a decimal string; failures are reported and give
        // "".
        String storage = "";
        try {
            File parent = Environment.getDataDirectory();
            StatFs fs = new StatFs(parent.getPath());
            storage = BigInteger.valueOf(fs.getBlockCount())
                    .multiply(BigInteger.valueOf(fs.getBlockSize())).toString();

        } catch (Exception e) {
            CrashExceptionHandler.reportException(e);
        }
        return !TextUtils.isEmpty(storage) ? storage : "";
    }

    /**
     * 获取数据空间上的可用大小
     *
     * @return Data Storage Space
     */
    public static String avldatasize() {
        // Free bytes of the data partition, computed the same way from the available block count;
        // failures give "".
        String storage = "";
        try {
            File parent = Environment.getDataDirectory();
            StatFs fs = new StatFs(parent.getPath());
            storage = BigInteger.valueOf(fs.getAvailableBlocks())
                    .multiply(BigInteger.valueOf(fs.getBlockSize())).toString();
        } catch (Exception e) {
            CrashExceptionHandler.reportException(e);
        }
        return !TextUtils.isEmpty(storage) ? storage : "";
    }

    /**
     * Every value is a string. Each storage helper catches its own failure and returns "", so one
     * failing probe leaves only its own key empty. "tsd" is filled before "asd" so that ttlstorage
     * creates the logctr directory before avlstorage reads it.
     */
    public static JSONObject deviceStatu(Context context) {
        JSONObject deviceStatu = new JSONObject();
        try {
            deviceStatu.put("cpu", CrashUtil.cpuStatu());
            deviceStatu.put("mem", CrashUtil.getTotalMemory());
            deviceStatu.put("pow", CrashUtil.battery(context));
            deviceStatu.put("tsd", ttlstorage());
            deviceStatu.put("asd", avlstorage());
            deviceStatu.put("tssd", ttldatasize());
            deviceStatu.put("assd", avldatasize());
        } catch (JSONException e) {
            CrashExceptionHandler.reportException(e);
        }

        return deviceStatu;
    }

    /**
     * 获得系统总内存
     */
    private static String getTotalMemory() {
        // Reads the first /proc/meminfo line, e.g. "MemTotal:  3817444 kB", which splits into
        // ["MemTotal:", "3817444", "kB"], and returns fields[1] × 1024 = "3909062656" bytes. An
        // IOException returns "-1", while a parse error is not caught here and reaches the caller.
        String meminfoPath = "/proc/meminfo";
        String firstLine;
        String[] fields;
        long initial_memory = 0;
        try {
            FileReader localFileReader = new FileReader(meminfoPath);
            BufferedReader reader = new BufferedReader(localFileReader, 8192);
            firstLine = reader.readLine();//meminfo的第一行是总内存大小

            fields = firstLine.split("\\s+");
            for (String num : fields) {
                Log.i(TAG, num + "\t");
            }

            initial_memory = Integer.valueOf(fields[1]).intValue() * 1024L;//获得系统总内存，单位是KB，乘以1024转换为Byte
            reader.close();

        } catch (IOException e) {
            return "-1";
        }
        return String.valueOf(initial_memory);
    }
}
