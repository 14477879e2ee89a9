/*
 * Connects a game engine to a channel SDK. The constructor works out agent, channel and app id
 * from string resources, an "agent" asset and SetGameMsg, then loads the SdkInterface
 * implementation by reflection, registers a network receiver and passes the global variables to
 * the Actionable. The engine then sends named actions into doAction. The sdk sees each action
 * first and may take it over; otherwise a handler here runs. Handlers report through two shared
 * fields, result_state (Doing, Success or Fail) and result, which the engine polls through
 * getState and getResult. Work posted to the main looper or a new thread finishes later, so the
 * state stays Doing until it does, and file actions are kept under gameBaseDir by isInsideBaseDir.
 */
package platform;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.net.retrofit.DownLoadPatch;
import com.net.retrofit.DownloadListener;
import com.zenravio.FileUtils;
import com.zenravio.VideoActivity;

import encrytion.DES;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import npc.sdk.crasher.CrashReporterApi;
import npc.sdk.crasher.GlobalValue;
import npc.sdk.crasher.conf.NetConfig;
import npc.sdk.receiver.NetBroadcastReceiver;

import org.xml.sax.InputSource;

import platform.datatracking.CAConstants;
import platform.datatracking.DeviceInfo;
import platform.datatracking.DeviceState;
import platform.datatracking.LogUtil;
import platform.datatracking.NewDataTracking;
import platform.datatracking.OkHttpUtil;
import platform.sdk.ExitDialog;
import platform.sdk.FileManager4;
import platform.sdk.FileRecord;
import platform.sdk.FileRecord2;
import platform.sdk.NPCExitListener;
import platform.sdk.PackInitializeConfig;
import platform.sdk.ScreenShot;
import platform.sdk.SdkInterface;
import platform.sdk.model.NPCPayInfo;
import platform.sdk.model.NPCRoleInfo;
import platform.sdk.model.SetGameMsg;

import utils.HttpsHandler;

/**
 * The constructor stores the newest instance in _this and its activity in the static activity
 * field. The static helpers ScreenShot and getCountryZipCode act through these two fields.
 */
public class Platform {
    public static Platform _this;
    static String TAG = "SdkInvoker";
    public static Activity activity;
    /**
     * Starts at 1 and becomes GAME_fanren (6) when the package_app resource is "fanren" or "mjj".
     */
    public static int GAME_TYPE = 1;
    public static final int GAME_fanren = 6;
    /**
     * Only read in this class. The devid, imei, mac and resolution entries feed crash reporting
     * and data tracking, and DeviceInfo looks up whatever key the engine names. A missing key
     * yields null.
     */
    public static Map<String, String> deviceInfo = new HashMap<>();

    /**
     * Output of the last handler that stored one. setStateDoing does not clear it, so an action
     * that fails leaves the previous result readable.
     */
    public Object[] result;
    /**
     * Starts at State_Success, so a poll made before any action has run reads success.
     */
    public int result_state = 2;
    /**
     * Cleared by every Initialize call and set by submitGameInfo.
     */
    public boolean gameKeyDown = false;
    public static final int State_Unknow = 0;
    public static final int State_Doing = 1;
    public static final int State_Success = 2;
    public static final int State_Fail = 3;

    /**
     * These values are matched by doAction's switch as exact, case-sensitive strings, and several
     * differ from the constant's name. Level_up is "LevelUp", Levelup is "Level_up", GetPackName
     * is "GetPackageName", ToSystemSetting is "SystemSetting" and NetState is "getNetState". The
     * engine must send the string values.
     */
    public static final String Initialize = "Initialize";// 初始化
    public static final String Login = "Login";// 登录
    public static final String Pay = "Pay";// 支付
    public static final String Start = "Start";// start
    public static final String Restart = "Restart";// Restart
    public static final String Pause = "Pause";// Pause
    public static final String Resume = "Resume";// Resume
    public static final String Stop = "Stop";// Stop
    public static final String Destroy = "Destroy";// Destroy
    public static final String Intent = "Intent";// Intent
    public static final String Result = "Result";// onActivityResult
    public static final String Logout = "Logout";// 注销
    public static final String Exit = "Exit";// 退出
    public static final String CreateRole = "CreateRole";// 创建角色
    public static final String CreateRole2 = "CreateRole2";// 创建角色
    public static final String NPCLogin = "NPCLogin";// 登录
    public static final String Level_up = "LevelUp";// 升级
    public static final String AESEncode = "AESEncode";// 加密
    public static final String AESDecode = "AESDecode";// 解密
    public static final String Levelup = "Level_up";// 升级
    public static final String submit = "submit";// 提交角色信息
    public static final String submitGameInfo = "submitGameInfo";// 提交角色信息
    public static final String Register = "Register";// 注册
    public static final String DataTracking1 = "DataTracking";// 数据统计
    public static final String ShowUrlView = "ShowUrlView";// 支付链接
    public static final String GetCopy = "GetCopy";// 获取剪切板
    public static final String SetCopy = "SetCopy";// 设置剪切板
    public static final String UpzipPatch = "upzipPatch";// 解压补丁
    public static final String DeviceInfo_2 = "DeviceInfo";// 设备信息
    public static final String GetPackageSign = "GetPackageSign";// 获取包签名
    public static final String GetPackVersion = "GetPackVersion";// 获取游戏版本号
    public static final String ResourceRepair = "ResourceRepair";// 游戏修复
    public static final String initializeCrash = "initializeCrash";// 初始化崩溃监听
    public static final String GetPackName = "GetPackageName";
    public static final String ReconnectGame = "ReconnectGame";// 重连机制
    public static final String SetState = "SetState";// 设置回调状态
    public static final String ToSystemSetting = "SystemSetting";// 跳转设置界面
    public static final String requestGetData = "requestGetData";// get数据请求
    public static final String requestPostData = "requestPostData";// post数据请求
    public static final String setInsideTest = "setInsideTest";// 内测
    public static final String setClipboardTxt = "SetClipboardTxt";// 设置剪切板
    public static final String playGC = "playGC";// 播放游戏过场动画
    public static final String SwitchAccount = "SwitchAccount";// 切换账号
    /**
     * These three are instance finals, but their string initializers still make them compile-time
     * constants, so they can serve as case labels. GuideEnd's value is "GuidEnd".
     */
    final String SelectService = "SelectServer";// 选服
    final String NameChange = "NameChange";// 角色改名
    final String GuideEnd = "GuidEnd";// 引导结束
    public static final String readAppRecord = "readAppRecord";// 读取缓存
    public static final String saveAppRecord = "saveAppRecord";// 存储缓存
    public static final String SetVersionJson = "SetVersionJson";
    public static final String SetGameUrl = "SetGameUrl";
    public static final String SetActiveUrl = "SetActiveUrl";
    public static final String SetTimeOut = "SetTimeOut";
    public static final String MicroFileUpdate = "MicroFileUpdate";
    public static final String deleteDir = "deleteDir";
    public static final String isNetAddressable = "isNetAddressable";
    public static final String NetState = "getNetState";
    public static final String IsOpenCrash = "IsOpenCrash";
    public static final String screenShot = "ScreenShot";
    public static final String SetPayUrl = "SetPayUrl";
    public static final String openCrashAlertView = "openCrashAlertView";
    public static final String SetPlatfromExtra = "SetPlatfromExtra";// 设置额外字段
    public static final String sdkpaused = "sdkpaused";
    public static final String setSdkpaused = "setSdkpaused";
    /**
     * Set only by SetGameUrl, which takes it from args[1].
     */
    public String activityUrl;//游戏内活动的请求链接
    /**
     * Starts empty. The constructor may replace it with SetGameMsg.getPayUrl(), and later
     * SetGameUrl or SetPayUrl overwrite it.
     */
    public String payUrl = "";//游戏内充值的请求链接
    public String crashUrl;// 崩溃临时链接
    String GCVersion = "";// 过场动画 版本信息
    /**
     * Static, so it is shared by every instance. playGC resets it to 1 and AndroidGetVideoData
     * returns it.
     */
    public static int videoEnd = 1;// 1.初始值 2.视频不存在或复制失败
    /**
     * Written by setSdkpaused and by Resume, which sets it to true; read by sdkpaused.
     */
    private boolean isSdkPaused = false;
    /**
     * Loaded by name in the constructor. The class needs a public no-argument constructor and must
     * implement SdkInterface.
     */
    String agentClass = "com.sdk.agent.Agent_impl"; // 渠道实现类
    /**
     * Final value by precedence: this default, then the string resources, then the "agent" asset,
     * then a non-null SetGameMsg value, each overriding the one before.
     */
    public String agent = "500";     //原始渠道标识码： agent=500
    public String channel = "2";   //平台渠道标识码： channel=2
    public String AppId = "668";
    /**
     * Always ends with "/", so relative names are appended directly. Callers that add another "/"
     * get a doubled separator, which java.io.File normalizes.
     */
    public String gameBaseDir;// 游戏目录路径
    public SdkInterface sdk;
    /**
     * From SetGameMsg.getBuild(). When it is non-null, the constructor adds it as the global
     * variable Build/Number.
     */
    public String build;// 调试与线上
    public boolean isChangeActivity = true;
    /**
     * Arguments of the latest doAction call. They stay here after that call returns.
     */
    public Object[] curArgs;

    /**
     * Bytes received so far for the current patch file, narrowed from long by onProgress, so
     * lengths above Integer.MAX_VALUE wrap. RunThird resets it to 0.
     */
    public int rsize = 0;

    public boolean initialized = false;

    /**
     * SharedPreferences file name shared by saveAppRecord and readAppRecord.
     */
    final String gameRecod = "gameRecod";
    /**
     * Both end up as "data" and "fr_" + agent + ".bin", because the constructor overwrites the
     * values set in the package_app branches after the final agent is known. NewDataTracking.init
     * receives them.
     */
    String sdkAccDir;
    String sdkAccFile;

    /**
     * The order of steps matters. agent and channel must be final before sdkAccFile and the global
     * variables are built, and sdk must exist before sdk.onCreate and getGlobalVarStr. If loading
     * agentClass fails, the error is only logged and sdk stays null, so sdk.onCreate then throws
     * out of the constructor.
     */
    public Platform(Activity activity, Actionable actionable) {

        LogUtil.setLogLevel(activity);
        // getIdentifier returns 0 for a missing resource and getString(0) throws
        // Resources.NotFoundException, so app_name_en must exist or construction fails.
        String appName = activity.getString(activity.getResources().getIdentifier("app_name_en", "string", activity.getPackageName()));
        // Apps targeting API levels below 23 use a folder named after the app at the shared
        // external storage root. Others use the app-specific directory, where requireNonNull
        // throws if getExternalFilesDir returns null because external storage is unavailable.
        if (activity.getApplicationInfo().targetSdkVersion < 23) {
            gameBaseDir = Environment.getExternalStorageDirectory() + "/" + appName + "/";
        } else {
            gameBaseDir = Objects.requireNonNull(activity.getExternalFilesDir(appName)).getAbsolutePath() + "/";
        }
        Platform.activity = activity;
        this.actionable = actionable;
        // Set before any helper runs, since static methods such as ScreenShot reach this instance
        // through _this.
        _this = this;
        npcRoleInfo = new NPCRoleInfo();
        npcPayInfo = new NPCPayInfo();
        setGameMsg = new SetGameMsg();
        // Must run before the SetGameMsg overrides applied after the asset is read.
        setGameMsg.initGameMsg();
        //保存在代码里的agent通道等信息
        try {
            // The four resources are read in order, and a missing one throws into the catch below,
            // keeping defaults only for values not yet assigned. If agent is missing, for example,
            // channel already holds its resource value while agent stays "500".
            String package_app = getString(activity, "package_app", "string");
            channel = getString(activity, "channel", "string");
            agent = getString(activity, "agent", "string");
            AppId = getString(activity, "URL_Realname_gameId", "string");
            // "fanren" and "mjj" set identical values.
            if (package_app.trim().equals("fanren")) {
                GAME_TYPE = GAME_fanren;
                sdkAccDir = "data";
                sdkAccFile = "mjj_" + agent + ".bin";
                if (AppId == null)
                    AppId = "668";
            }
            if (package_app.trim().equals("mjj")) {
                GAME_TYPE = GAME_fanren;
                sdkAccDir = "data";
                sdkAccFile = "mjj_" + agent + ".bin";
                if (AppId == null)
                    AppId = "668";
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "platform error");
            e.printStackTrace();
        }

        //保存在assets里的agent通道等信息
        try {
            // The asset holds "agent,channel". available() sizes the buffer so one read takes the
            // whole small asset. For example, "501,3" gives agent "501" and channel "3".
            InputStream is = activity.getAssets().open("agent");
            byte[] ss = new byte[is.available()];
            is.read(ss);
            is.close();
            LogUtil.info(TAG, "agent:" + new String(ss).trim());
            String[] names = new String(ss).trim().split(",");
            // With no comma in the asset, names[1] throws after agent was already assigned, so
            // agent comes from the asset while channel keeps its earlier value.
            agent = names[0];
            channel = names[1];
        } catch (Exception e) {
            // A missing asset is logged and ignored.
            android.util.Log.d(TAG, "agent文件不存在");
        }
        // Non-null SetGameMsg values win over everything read above.
        agent = setGameMsg.getAgent() == null ? agent : setGameMsg.getAgent();
        channel = setGameMsg.getChannel() == null ? channel : setGameMsg.getChannel();
        AppId = setGameMsg.getAppid() == null ? AppId : setGameMsg.getAppid();
        payUrl = setGameMsg.getPayUrl() == null ? payUrl : setGameMsg.getPayUrl();
        build = setGameMsg.getBuild();
        // Overwrites the "mjj_" file name set in the package_app branches, now that agent is
        // final.
        sdkAccDir = "data";
        sdkAccFile = "fr_" + agent + ".bin";
        //注册网络广播
        registerNetReceiver();
        // 获取设备参数
        CAConstants.initParams(this.activity);
        // Device state is initialised before the sdk is loaded, so the sdk's appOnCreate runs
        // after it.
        DeviceState ds = new DeviceState();
        ds.initState(this.activity);

        try {
            // Reflection keeps the channel implementation swappable. The sdk receives the base
            // context first and then this Platform.
            Class c = Class.forName(agentClass);
            sdk = (SdkInterface) c.newInstance();
            sdk.appAttachBaseContext(activity);
            sdk.appOnCreate(this);
        } catch (Exception e) {
            android.util.Log.e(TAG, "platform error：" + e);
        }

        // Throws NullPointerException if the reflective load above failed.
        sdk.onCreate();
        // Starts the navigation-bar loop. checkNavigationBar re-posts itself every 2000 ms for the
        // life of the handler.
        handler.postDelayed(checkNavigationBar, 2000);
        // init framework
        PackInitializeConfig config = new PackInitializeConfig();

        // The sdk builds its global variables from a fresh config, and they are copied into this
        // config before Build is added.
        config.addArgsFromArray(sdk.getGlobalVarStr(new PackInitializeConfig(), agent, channel));
        if (build != null) {
            config.addGlobalVar("Build", "Number", build);
        }
        LogUtil.info(TAG, "初始化全局变量:" + Arrays.toString(config.toArray()));
        LogUtil.info(TAG, "A:" + agent + " C:" + channel + " AI:" + AppId + " PU:" + payUrl);

        // init framework
        actionable.putAction(config.toArray());
        //初始化数据上报
        initDataTracking();
        //启动崩溃初始化
        initializeCrash();
    }

    public SdkInterface getSdk() {
        return sdk;
    }

    /**
     * Strips every double quote from the globalvar resource, then splits on commas. For example,
     * "a","b" becomes ["a", "b"].
     */
    public String[] getGlobalvar() {
        String par = getString(activity, "globalvar", "string");
        par = par.replace("\"", "");
        return par.split(",");
    }

    /**
     * Schedules the first retry only if records are still marked as failed after the initial
     * check. checkFailedReportRunnable then re-posts itself every 600000 ms while failures remain.
     */
    private void startCheckFailedReportTimer() {
        LogUtil.info(TAG, "startCheckFailedReportTimer");
        if (NewDataTracking.hadFaildRecord) {
            handler.postDelayed(checkFailedReportRunnable, 10 * 60 * 1000);// 每十分钟检测一次
        }
    }

    /**
     * NewDataTracking.init must come before the checks. The activation event is sent only when
     * hadSendActive reports none sent for this agent and channel. Any exception is logged and
     * swallowed so construction continues.
     */
    private void initDataTracking() {
        try {
            NewDataTracking.init(activity, sdkAccDir, sdkAccFile);
            // 自动检测失败上报并上报
            NewDataTracking.checkFailedReportedData();

            startCheckFailedReportTimer();

            boolean hadSendActive = NewDataTracking.hadSendActive(activity, agent, channel);
            LogUtil.info(TAG, "hadSendActive:" + hadSendActive);
            if (!hadSendActive) {
                String devid = deviceInfo.get("devid");
                NewDataTracking.data_active(activity, agent, channel, devid);
            }
        } catch (Exception e) {
            LogUtil.info(TAG, "DataTracking error:" + e);
        }
    }

    /**
     * Receives the global variables array from the constructor and ["RestartGame"] from
     * restartGame.
     */
    Actionable actionable;

    /**
     * Any value other than "false" or "true" leaves the flag unchanged. An empty array throws on
     * args[0], which doAction turns into Fail, while a successful call leaves result_state
     * untouched.
     */
    private void IsOpenCrash(String action, Object[] args) {
        if (args == null) {
            return;
        }
        if (args[0].equals("false")) {
            // Marked as done, so initializeCrash leaves the crash reporter off.
            init_crash_ = true;
        } else if (args[0].equals("true")) {
            // Clearing the flag lets a later initializeCrash call initialise the reporter again,
            // since the constructor has already set it.
            init_crash_ = false;
        }

    }

    /**
     * True once the crash reporter has been initialised or turned off through IsOpenCrash.
     */
    boolean init_crash_ = false;

    //初始化崩溃监听
    public void initializeCrash() {
        if (init_crash_) {
            return;
        }
        initCrashReporterApi();
    }

    /**
     * The first branch only refreshes NetConfig and GlobalValue without calling
     * CrashReporterApi.init, and initializeCrash returns before reaching this method when the flag
     * is set. The channel passed to the reporter is the agent resource, not the channel field.
     */
    public void initCrashReporterApi() {
        String crashUrl = getString(activity, "URL_listenCrash", "string");
        String appkey = getString(activity, "URL_Realname_gameId", "string");//用于崩溃上传
        String channel = getString(activity, "agent", "string");
        if (init_crash_) {
            NetConfig.setProtocol(crashUrl);
            GlobalValue.getInstance().appkey = appkey;
            GlobalValue.getInstance().channel = channel;
            npc.sdk.crasher.LogUtil.setDebug(true);

        } else {
            init_crash_ = true;
            Log.i(TAG, "crashUrl:" + crashUrl);
            // Alternating key and value pairs. A key missing from deviceInfo contributes a null
            // value.
            String[] parms = {"devid", deviceInfo.get("devid"), "imei", deviceInfo.get("imei"), "mac", deviceInfo.get("mac"), "resolution", deviceInfo.get("resolution")};
            //初始化崩溃框架
            CrashReporterApi.init(activity.getApplicationContext(), appkey, channel, crashUrl, true, parms);
        }
    }

    /**
     * Single entry point for engine requests. The channel sdk always sees the action first through
     * doAction; when doAction_cover returns true the built-in handler is skipped. Unknown actions
     * and any thrown exception set Fail. Handlers such as Pause, Resume, Start, Restart, Stop, Destroy,
     * Intent and Exit never touch result_state, so it keeps its previous value.
     */
    public void doAction(String action, Object[] args) {       //功能切换
        // Recorded before anything else, so curArgs is set even for actions that fail.
        try {
            curArgs = args;
            LogUtil.info(TAG, "doAction " + action);
            if (args != null)
                LogUtil.info(TAG, "args:" + Arrays.toString(args));
            // Every action reaches sdk.doAction, including those the sdk does not cover. A null
            // sdk throws here and the catch sets Fail.
            sdk.doAction(action, args);
            boolean result = sdk.doAction_cover(action, args);
            if (result) {
                return;
            }
            // A null action throws NullPointerException from the string switch, and the catch sets
            // Fail.
            switch (action) {
                case Initialize:
                    this.Initialize(action, args);
                    break;
                case NPCLogin:
                    this.NPCLogin(action, args);
                    break;
                case Login:
                    this.Login(action, args);
                    break;
                case Exit:
                    this.Exit(action, args);
                    break;
                case Logout:
                    this.Logout(action, args);
                    break;
                case ShowUrlView:
                    this.ShowUrlView(action, args);
                    break;
                case submitGameInfo:
                    this.submitGameInfo(action, args);
                    break;

                case CreateRole:
                    this.CreateRole(action, args);
                    break;
                // Shares the CreateRole handler.
                case CreateRole2:
                    this.CreateRole(action, args);
                    break;
                case Register:
                    this.Register(action, args);
                    break;
                // Both "Level_up" and "LevelUp" reach the same handler.
                case Levelup:
                case Level_up:
                    this.Level_up(action, args);
                    break;
                case Pause:
                    this.Pause(action, args);
                    break;
                case Resume:
                    this.Resume(action, args);
                    break;
                case Stop:
                    this.Stop(action, args);
                    break;
                case Destroy:
                    this.Destroy(action, args);
                    break;
                case Intent:
                    this.Intent(action, args);
                    break;
                case Start:
                    this.Start(action, args);
                    break;
                case Restart:
                    this.Restart(action, args);
                    break;
                case Result:
                    this.Result(action, args);
                    break;
                case DeviceInfo_2:
                    this.DeviceInfo(action, args);
                    break;
                // "submit" is an alias of submitGameInfo.
                case submit:
                    this.submitGameInfo(action, args);
                    break;
                case DataTracking1:
                    this.DataTracking(action, args);
                    break;
                case Pay:
                    this.Pay(action, args);
                    break;
                case ReconnectGame:
                    this.ReconnectGame(action, args);
                    break;
                case UpzipPatch:
                    this.UpzipPatch(action, args);
                    break;
                case screenShot:
                    this.ScreenShot(action, args);
                    break;
                case ResourceRepair:
                    this.ResourceRepair(action, args);
                    break;
                case NetState:
                    this.getNetState(action, args);
                    break;
                case GetCopy:
                    this.getCopy(action, args);
                    break;
                case SetCopy:
                    this.setCopy(action, args);
                    break;
                case GetPackageSign:
                    this.GetPackageSign();
                    break;
                case SwitchAccount:
                    this.SwitchAccount();
                    break;
                case GetPackVersion:
                    this.GetPackVersion();
                    break;
                case GetPackName:
                    this.GetPackName();
                    break;

                case SetState:
                    this.SetState(action, args);
                    break;
                case requestGetData:
                    this.requestGetData(action, args);
                    break;
                case requestPostData:
                    this.requestPostData(action, args);
                    break;
                case deleteDir:
                    this.deleteDir(action, args);
                    break;
                // The "initializeCrash" action goes to initializeCrash2, which initialises again
                // regardless of init_crash_.
                case initializeCrash:
                    this.initializeCrash2(action, args);
                    break;
                case setClipboardTxt:
                    this.SetClipboardTxt(action, args);
                    break;

                case MicroFileUpdate:
                    this.MicroFileUpdate(action, args);
                    break;
                case playGC:
                    this.playGC(action, args);
                    break;
                case SetPlatfromExtra:
                    SetPlatfromExtra(action, args);
                    break;
                case SelectService:
                    this.SelectService(action, args);
                    break;
                case NameChange:
                    this.RoleNameChange(action, args);
                    break;
                case GuideEnd:
                    this.GuideEnd(action, args);
                    break;
                case saveAppRecord:
                    this.saveAppRecord(action, args);
                    break;
                case readAppRecord:
                    this.readAppRecord(action, args);
                    break;
                case AESDecode:
                    this.AESDecode(action, args);
                    break;
                case AESEncode:
                    this.AESEncode(action, args);
                    break;
                case SetPayUrl:
                    this.SetPayUrl(action, args);
                    break;
                case SetVersionJson:
                    this.SetVersionJson(action, args);
                    break;
                case SetActiveUrl:
                    this.SetActiveUrl(action, args);
                    break;
                case SetTimeOut:
                    this.SetTimeOut(action, args);
                    break;
                case isNetAddressable:
                    this.isNetAddressable(action, args);
                    break;
                case SetGameUrl:
                    this.SetGameUrl(action, args);
                    break;
                case ToSystemSetting:
                    this.SetSystemSetting(action, args);
                    break;
                case openCrashAlertView:
                    this.openCrashAlertView(action, args);
                    break;
                case IsOpenCrash:
                    this.IsOpenCrash(action, args);
                    break;
                case sdkpaused:
                    this.sdkpaused(action, args);
                    break;
                case setSdkpaused:
                    this.setSdkpaused(action, args);
                    break;
                // Unknown action names set Fail.
                default:
                    this.setStateFail();
                    break;
            }
        } catch (Exception e) {
            LogUtil.info(TAG, "doaction error:" + e.getMessage());
            this.setStateFail();
            e.printStackTrace();
        }
    }

    /**
     * Only a case-insensitive "true" in args[0] sets the flag; missing args or any other value
     * clear it. A non-String args[0] throws ClassCastException, which doAction turns into Fail,
     * and result_state is not set on success.
     */
    private void setSdkpaused(String action, Object[] args) {
        if (args == null || args.length == 0) {
            isSdkPaused = false;
            return;
        }
        if ("true".equalsIgnoreCase((String) args[0])) {
            isSdkPaused = true;
        } else {
            isSdkPaused = false;
        }
    }

    /**
     * Reports ["true"] with Success when the flag is set, and only Fail otherwise, so Fail means
     * "not paused" here.
     */
    private void sdkpaused(String action, Object[] args) {
        this.setStateDoing();
        if (isSdkPaused) {
            this.setStateResult(new String[]{"true"});
            this.setStateSuccess();
        } else {
            this.setStateFail();
        }
    }

    /**
     * args[0] is stored as text and args[1] as an int. A non-numeric args[1] throws
     * NumberFormatException and doAction sets Fail. Otherwise result_state is not changed.
     */
    private void openCrashAlertView(String action, Object[] args) {
        if (args == null || args.length < 2) {
            return;
        }
        isOpenCrashView = String.valueOf(args[0]);
        crashNum = Integer.parseInt(args[1] + "");
    }


    /**
     * Success is set once the settings screen is requested, not when it appears.
     */
    private void SetSystemSetting(String action, Object[] args) {
        this.setStateDoing();
        Intent intent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
        activity.startActivity(intent);
        this.setStateSuccess();
    }


    /**
     * Argument order is [pay URL, activity URL, crash URL]; fewer than three arguments set Fail.
     */
    private void SetGameUrl(String action, Object[] args) {
        this.setStateDoing();
        if (args == null || args.length < 3) {
            this.setStateFail();
            return;
        }
        payUrl = String.valueOf(args[0]);//充值
        activityUrl = String.valueOf(args[1]);//活动
        crashUrl = String.valueOf(args[2]);//崩溃
        this.setStateSuccess();
    }

    /**
     * Arguments are ignored; the call only reports Success.
     */
    private void SetTimeOut(String action, Object[] args) {
        this.setStateDoing();
        this.setStateSuccess();
    }

    /**
     * Needs two arguments. With fewer, or null, the index access throws and doAction sets Fail.
     */
    private void SetActiveUrl(String action, Object[] args) {
        this.setStateDoing();
        NewDataTracking.ActiveUrl = String.valueOf(args[0]);
        NewDataTracking.ActionUrl = String.valueOf(args[1]);
        this.setStateSuccess();
    }

    /**
     * args[0] is the JSON text and the optional args[1] a path relative to gameBaseDir, defaulting
     * to "version.json". Only the filtered JSON is written.
     */
    private void SetVersionJson(String action, Object[] args) {
        this.setStateDoing();
        boolean result = false;
        try {
            if (args.length < 1) {
                throw new Exception();
            }
            String versionJson = String.valueOf(args[0]);
            String filePath = "version.json";
            if (args.length >= 2) {
                filePath = String.valueOf(args[1]);
            }
            // The path check after joining rejects names such as "../x" that would leave
            // gameBaseDir.
            filePath = gameBaseDir + "/" + filePath;
            if (!isInsideBaseDir(filePath)) {
                throw new Exception();
            }

            // Filtering rules: keys that parse as integers are kept only when fastjson's
            // getJSONArray accepts their value, "version" (in any case) must be accepted or the
            // whole call fails, and every other key is removed. For example,
            // {"version":[1],"12":["a.we"],"7":5,"x":1} becomes {"version":[1],"12":["a.we"]}.
            JSONObject curObject = JSONObject.parseObject(versionJson);
            Set<String> curSet = curObject.keySet();
            // Keys are copied to a list so removing from curObject inside the loop does not
            // disturb the iteration.
            List<String> curList2 = new ArrayList<String>(curSet);
            // This check is case-sensitive, unlike the loop below, so JSON with only "Version"
            // fails here.
            if (!curList2.contains("version")) {
                throw new Exception();
            }
            //检查合法性
            for (int i = 0; i < curList2.size(); i++) {
                String key = curList2.get(i);
                try {
                    Integer.parseInt(key);
                    try {
                        curObject.getJSONArray(key);
                    } catch (Exception e) {
                        curObject.remove(key);
                        continue;
                    }
                } catch (Exception e) {
                    if (key.equalsIgnoreCase("version")) {
                        curObject.getJSONArray(key);
                    } else {
                        curObject.remove(key);
                        continue;
                    }
                }
            }

            // With the default path, this is the file getGcVersion later reads to find a cut-scene
            // version.
            String json = curObject.toJSONString();

            boolean success = FileRecord2.writeFile(json, filePath);
            if (!success) {
                throw new Exception();
            }
            LogUtil.info(TAG, "write success");
            result = true;
        } catch (Exception e) {
            LogUtil.info(TAG, "version error");
        }
        if (result) {
            this.setStateSuccess();
        } else {
            this.setStateFail();
        }
    }

    /**
     * null args throw NullPointerException, and doAction then sets Fail.
     */
    private void SetPayUrl(String action, Object[] args) {
        this.setStateDoing();
        if (args.length < 1) {
            this.setStateFail();
            return;
        }
        payUrl = String.valueOf(args[0]);
        this.setStateSuccess();
    }

    /**
     * Arguments are [key, data]. result[0] is whatever DES.encryptDES(data, key) returns, and any
     * exception, including missing arguments, sets Fail.
     */
    private void AESEncode(String action, Object[] args) {
        this.setStateDoing();
        try {
            String key = String.valueOf(args[0]);
            String data = String.valueOf(args[1]);
            this.setStateResult(new Object[]{DES.encryptDES(data, key)});
            this.setStateSuccess();

        } catch (Exception e) {
            this.setStateFail();
        }
    }

    /**
     * Arguments are [key, data]. result[0] is whatever DES.decryptDES(data, key) returns, and any
     * exception sets Fail.
     */
    private void AESDecode(String action, Object[] args) {
        this.setStateDoing();
        try {
            String key = String.valueOf(args[0]);
            String data = String.valueOf(args[1]);
            this.setStateResult(new Object[]{DES.decryptDES(data, key)});
            this.setStateSuccess();

        } catch (Exception e) {
            this.setStateFail();
        }

    }

    /**
     * args[0] is the key into the "gameRecod" preferences file. result[0] is whatever
     * SharedPreferencesUtil.find returns, including for an unknown key. null args throw inside the
     * try and set Fail.
     */
    private void readAppRecord(String action, Object[] args) {
        this.setStateDoing();
        try {
            if (args.length == 0) {
                setStateFail();
                return;
            }
            String Key = String.valueOf(args[0]);
            String value = SharedPreferencesUtil.find(activity, gameRecod, Key);
            this.setStateResult(new Object[]{value});
            this.setStateSuccess();

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, e.toString());
            this.setStateFail();
        }
    }

    /**
     * Needs [key, value]; a single argument throws on args[1] and sets Fail. String.valueOf turns
     * a null value into the text "null", which is what gets stored.
     */
    private void saveAppRecord(String action, Object[] args) {
        this.setStateDoing();
        try {
            if (args.length == 0) {
                setStateFail();
                return;
            }
            String Key = String.valueOf(args[0]);
            String value = String.valueOf(args[1]);
            SharedPreferencesUtil.save(activity, gameRecod, Key, value);
            this.setStateSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            this.setStateFail();
            LogUtil.error(TAG, e.toString());
        }
    }

    /**
     * Success as soon as sdk.GuidEnd returns.
     */
    private void GuideEnd(String action, Object[] args) {
        this.setStateDoing();
        try {
            sdk.GuidEnd(args);
            this.setStateSuccess();
        } catch (Exception e) {
            this.setStateFail();
            e.printStackTrace();
        }
    }

    /**
     * Success as soon as sdk.RoleNameChange returns.
     */
    private void RoleNameChange(String action, Object[] args) {
        this.setStateDoing();
        try {
            sdk.RoleNameChange(args);
            this.setStateSuccess();
        } catch (Exception e) {
            this.setStateFail();
            e.printStackTrace();
        }
    }

    /**
     * When enableHandler is true the Runnable runs later, so an exception from sdk.SelectService
     * is outside this try. The sdk reports whether the server may be entered.
     */
    private void SelectService(final String action, final Object[] args) {
        this.setStateDoing();
        try {
            runInThread(new Runnable() {
                @Override
                public void run() {
                    sdk.SelectService(args);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            this.setStateFail();
        }
    }

    /**
     * Has no try block, so an exception from the sdk reaches doAction, which sets Fail.
     */
    private void SetPlatfromExtra(String action, Object[] args) {
        this.setStateDoing();
        sdk.SetPlatfromExtra(args);

        this.setStateSuccess();
    }

    //重新初始化奔溃监听
    private void initializeCrash2(String action, Object[] args) {
        String crashUrl = getString(activity, "URL_listenCrash", "string");
        String appkey = getString(activity, "URL_Realname_gameId", "string");//用于崩溃上传
        String channel = getString(activity, "agent", "string");
        Log.i(TAG, "crashUrl:" + crashUrl);
        String[] parms = {"devid", deviceInfo.get("devid"), "imei", deviceInfo.get("imei"), "mac", deviceInfo.get("mac"), "resolution", deviceInfo.get("resolution")};
        //初始化崩溃框架
        CrashReporterApi.init(activity.getApplicationContext(), appkey, channel, crashUrl, true, parms);
    }

    /**
     * args[0] is relative to gameBaseDir. For example, "temp" deletes gameBaseDir + "temp". An
     * empty string targets gameBaseDir itself, which the check accepts, and an empty array throws
     * and sets Fail through doAction.
     */
    private void deleteDir(String action, Object[] args) {//删除路径
        this.setStateDoing();
        if (args == null) {
            this.setStateFail();
            return;
        }
        String path = String.valueOf(args[0]);
        if (!isInsideBaseDir(gameBaseDir + path)) {
            this.setStateFail();
            return;
        }
        boolean result = FileManager4.deleteDirs(gameBaseDir + path);
        if (result) {
            this.Logs("delete File success");
            this.setStateSuccess();
        } else {
            this.setStateFail();
        }
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before comparing. Appending the
     * separator keeps a sibling such as /a/game2 from matching the base /a/game. An IOException
     * counts as outside.
     */
    private boolean isInsideBaseDir(String path) {
        try {
            String base = new File(gameBaseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // 校验用的XML解析器，不加载外部实体与DTD；平台不支持的特性忽略
    private static DocumentBuilderFactory newXmlFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String[] features = {"http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (Exception ignored) {
            }
        }
        factory.setExpandEntityReferences(false);
        return factory;
    }

    /**
     * Arguments are [url, body, resultType, readTimeout, headerSlots, key, value, ...]. At least
     * four are needed, or an index access throws and sets Fail. A resultType of "json" or "xml"
     * requires result[0] to parse; any other type skips validation.
     */
    private void requestPostData(String action, Object[] args) {
        this.setStateDoing();
        String[] result = null;
        try {
            if (args == null || args.length < 1 && TextUtils.isEmpty(action)) {
                throw new Exception();
            }
            String url = String.valueOf(args[0]);
            String postData = String.valueOf(args[1]);
            String resultType = String.valueOf(args[2]);
            int readTimeout = Integer.parseInt(args[3] + "");
            Map<String, String> header = reqDatatoMap(args);
            // A null response from OkHttpUtil sets Fail.
            result = OkHttpUtil.createHttpPost(url, postData, readTimeout, header);
            if (result == null) {
                throw new Exception();
            }
            if ("json".equalsIgnoreCase(resultType)) {
                try {
                    // org.json.JSONObject accepts only an object, so a top-level array such as [1]
                    // fails "json" validation.
                    new org.json.JSONObject(result[0]);
                } catch (Exception e) {
                    throw e;
                }
            } else if ("xml".equalsIgnoreCase(resultType)) {
                try {
                    DocumentBuilderFactory factory = newXmlFactory();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    InputSource is = new InputSource(new StringReader(result[0]));
                    builder.parse(is);
                } catch (Exception e) {
                    throw e;
                }
            }
            this.setStateResult(result);
            LogUtil.info(TAG, "requestPostData:" + Arrays.toString(result));
            this.setStateSuccess();
        } catch (Exception e) {
            this.setStateFail();
        }
    }

    /**
     * args[4] counts header slots, keys and values together, not pairs. The loop reads pairs from
     * index 5 while n < size + 5. For example, size "4" with args[5..8] = k1,v1,k2,v2 runs n=5 and
     * n=7, giving two headers. A missing args[4] or "0" gives an empty map; a non-numeric size or
     * missing slot gives null.
     */
    public static Map<String, String> reqDatatoMap(Object[] args) {

        if (args == null || args.length < 1) {
            return null;
        }
        String size = null;
        if (args.length >= 5) {
            size = String.valueOf(args[4]);
        }
        try {
            Map<String, String> map = new HashMap<>();
            if (size == null || size.equalsIgnoreCase("0")) {
                return map;
            }
            for (int n = 5; n < Integer.parseInt(size) + 5; n += 2) {
                String key = String.valueOf(args[n]);
                String value = String.valueOf(args[n + 1]);
                map.put(key, value);
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same argument layout as requestPostData, except readTimeout is optional and defaults to
     * 5000. args[2] is still required.
     */
    private void requestGetData(String action, Object[] args) {
        this.setStateDoing();

        try {
            if (args == null || args.length < 2 && TextUtils.isEmpty(action)) {
                throw new Exception();
            }
            String url = String.valueOf(args[0]);
            String postData = String.valueOf(args[1]);
            String resultType = String.valueOf(args[2]);
            int readTimeout = 5000;
            if (args.length >= 4) {
                readTimeout = Integer.parseInt(args[3] + "");
            }
            Map<String, String> header = reqDatatoMap(args);
            String[] result;
            result = OkHttpUtil.createHttpGet(url, postData, readTimeout, header);
            if (result == null) {
                throw new Exception();
            }
            if ("json".equalsIgnoreCase(resultType)) {
                try {
                    new org.json.JSONObject(result[0]);
                } catch (Exception e) {
                    throw e;
                }
            } else if ("xml".equalsIgnoreCase(resultType)) {
                try {
                    DocumentBuilderFactory factory = newXmlFactory();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    InputSource is = new InputSource(new StringReader(result[0]));
                    builder.parse(is);
                } catch (Exception e) {
                    throw e;
                }
            }
            this.setStateResult(result);
            LogUtil.info(TAG, "requestGetData:" + Arrays.toString(result));
            this.setStateSuccess();
        } catch (Exception e) {
            this.setStateFail();
            LogUtil.info(TAG, "GET NULL");
        }
    }

    /**
     * Returns the current process name, which equals the package name for the default process
     * unless the manifest names another process. It is "" when no match is found.
     */
    private void GetPackName() {
        this.setStateDoing();
        String packName = Platform.getAppProcessName(activity);
        this.setStateResult(new Object[]{packName});
        this.setStateSuccess();
    }

    /**
     * "1", "2" and "3" map to Doing, Success and Fail; anything else sets Fail. Missing args throw
     * and doAction also sets Fail.
     */
    private void SetState(String action, Object[] args) {
        String state = String.valueOf(args[0]);
        switch (state) {
            case "1":
                this.setStateDoing();
                break;
            case "2":
                this.setStateSuccess();
                break;
            case "3":
                this.setStateFail();
                break;
            default:
                this.setStateFail();
                break;
        }

    }

    /**
     * result is [versionCode, versionName], both as strings, code first.
     */
    private void GetPackVersion() {
        this.setStateDoing();
        String package_name;
        try {
            package_name = activity.getPackageName();
            String versionName = activity.getPackageManager().getPackageInfo(package_name, 0).versionName;
            int versionCode = activity.getPackageManager().getPackageInfo(package_name, 0).versionCode;
            this.Logs("versionName:" + versionName + "  versionCode:" + versionCode);
            this.setStateResult(new Object[]{"" + versionCode, "" + versionName});
            this.setStateSuccess();
        } catch (Exception e) {
            this.setStateFail();
        }
    }


    /**
     * The sdk sets the final state.
     */
    private void SwitchAccount() {
        this.setStateDoing();
        this.sdk.switchAccount();

    }

    /**
     * Trims the text before copying. result_state is never touched, and any failure, such as a
     * non-String argument, is only printed.
     */
    public void SetClipboardTxt(String action, Object[] args) {
        try {
            String context = (String) args[0];
            this.Logs("Product Model: " + Build.MODEL + "," + Build.VERSION.SDK_INT + "," + Build.VERSION.RELEASE);
            ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(context.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Optional args[0] replaces the default probe URL, the string resource URL_netCheck. The check
     * runs on a new thread; the state stays Doing until it stores "true" or "false" as result[0].
     */
    private void isNetAddressable(String action, Object[] args) {
        this.setStateDoing();
        // Only logs the current network state; the reachability probe runs below.
        LogUtil.info(TAG, netBroadcastReceiver.NetState(activity));
        String url = getString(activity, "URL_netCheck", "string");
        if (args != null && args.length != 0) {
            url = String.valueOf(args[0]);
        }
        final String url1 = url;
        // Runs on a fresh thread, so this call returns while the state is still Doing.
        this.runInSysThread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isConnect = HttpsHandler.getNetState(url1, null);
                    LogUtil.info(TAG, "isConnect:" + isConnect);
                    Platform.this.setStateResult(new Object[]{isConnect + ""});
                    Platform.this.setStateSuccess();
                } catch (Exception e) {
                    Platform.this.setStateFail();
                }
            }
        });
    }

    /**
     * result[0] is the text NetBroadcastReceiver.NetState returns for the activity.
     */
    private void getNetState(String action, Object[] args) {
        this.setStateDoing();
        try {
            String net = netBroadcastReceiver.NetState(activity);
            LogUtil.info(TAG, "NETSTATE>>>" + net);
            Object[] obj = new Object[]{net};
            this.setStateResult(obj);
            this.setStateSuccess();
        } catch (Exception e) {
            this.setStateFail();
        }
    }

    //注册网络广播
    NetBroadcastReceiver netBroadcastReceiver;

    /**
     * Listens for Wi-Fi and connectivity changes. Destroy unregisters the receiver.
     */
    public void registerNetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        netBroadcastReceiver = new NetBroadcastReceiver();
        activity.registerReceiver(netBroadcastReceiver, filter);
    }

    /**
     * Deletes the whole gameBaseDir, including any version.json and downloaded patches.
     */
    public void ResourceRepair(String action, Object[] args) {
        //删除游戏资源目录
        this.setStateDoing();
        if (FileManager4.deleteDirs(gameBaseDir))
            this.setStateSuccess();
        else
            this.setStateFail();
    }

    /**
     * Sends ["RestartGame"] to the engine through the Actionable.
     */
    public void restartGame() {
        String[] obj = new String[]{"RestartGame"};
        actionable.putAction(obj);
    }

    /**
     * Polled by the engine after each action; see the State_ constants for values.
     */
    public int getState() {
        return this.result_state;
    }

    /**
     * Download progress, in bytes, of the current MicroFileUpdate file.
     */
    public int SdkGetRSize() {
        return rsize;
    }

    /**
     * Returns the array itself, not a copy.
     */
    public Object[] getResult() {
        return result;
    }

    /**
     * The first call runs sdk.Initialize, Doing until it answers; every later call runs
     * sdk.reInitialize instead, and the state is not changed.
     */
    public void Initialize(final String action, final Object[] args) {
        // Reset on every call, including re-initialisation.
        this.gameKeyDown = false;
        if (initialized) {
            this.runInThread(new Runnable() {
                @Override
                public void run() {
                    sdk.reInitialize();
                }
            });

            return;
        }
        initialized = true;
        this.setStateDoing();
        this.runInThread(new Runnable() {
            @Override
            public void run() {
                sdk.Initialize(args);
            }
        });
    }

    /**
     * Success only while the last lifecycle event was Pause, with no Resume since.
     */
    public void ReconnectGame(String action, Object[] args) {
        this.setStateDoing();
        if (isPause) {
            this.setStateSuccess();
        } else {
            this.setStateFail();
        }
    }

    /**
     * result_state is left as it was. When the sdk has no exit UI of its own, ExitDialog confirms
     * and then finishes the activity and exits with status 0. When the sdk's own exiter reports
     * code 4, the activity finishes and the process is killed; other codes do nothing here.
     */
    public void Exit(String action, Object[] args) {
        this.runInThread(new Runnable() {
            @Override
            public void run() {
                sdk.exit(new NPCExitListener() {
                    @Override
                    public void onNo3rdExiterProvide() {
                        ExitDialog mExit = new ExitDialog(Platform.activity, new ExitDialog.Callback() {
                            @Override
                            public void exitListen() {
                                Platform.activity.finish();
                                System.exit(0);
                            }

                            @Override
                            public void cannelListen() {

                            }
                        });
                        mExit.show();
                    }

                    @Override
                    public void onHas3rdExiterProvide(int code) {
                        if (code == 4) {
                            Platform.activity.finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                });

            }
        });
    }

    /**
     * Throws Resources.NotFoundException when the name is unknown, since getIdentifier then
     * returns 0.
     */
    public String getString(String name, String type) {
        int resId = activity.getResources().getIdentifier(name, type, activity.getPackageName());
        return activity.getString(resId);
    }

    /**
     * Same lookup for any Context, usable before an instance exists; the constructor uses it for
     * that reason.
     */
    public static String getString(Context context, String name, String type) {
        int resId = context.getResources().getIdentifier(name, type, context.getPackageName());
        return context.getString(resId);
    }

    /**
     * A second Destroy makes unregisterReceiver throw IllegalArgumentException, which doAction
     * turns into Fail.
     */
    public void Destroy(String action, Object[] args) {
        this.sdk.onDestroy();
        activity.unregisterReceiver(netBroadcastReceiver);

    }

    /**
     * Arguments are [requestCode, resultCode, data]. The sdk always receives them, and request
     * code 22 is also passed to ScreenShot.screenShot. A null code throws when unboxed.
     */
    public void Result(String action, Object[] args) {
        this.sdk.onActivityResult((Integer) args[0], (Integer) args[1], (Intent) args[2]);
        LogUtil.info(TAG, "" + (Integer) args[0]);
        if ((Integer) args[0] == 22) {
            ScreenShot.screenShot((Integer) args[0], (Integer) args[1], (Intent) args[2], activity);
        }
    }

    /**
     * Set by Pause, cleared by Resume, read by ReconnectGame.
     */
    boolean isPause = false;

    public void Pause(String action, Object[] args) {
        this.sdk.onPause();
        LogUtil.info(TAG, "onPause");
        isPause = true;
    }

    /**
     * Also sets isSdkPaused, so sdkpaused reports true after any resume until setSdkpaused clears
     * it.
     */
    public void Resume(String action, Object[] args) {
        this.sdk.onResume();
        isPause = false;
        isSdkPaused = true;
    }

    public void Stop(String action, Object[] args) {
        this.sdk.onStop();
    }

    public void Intent(String action, Object[] args) {
        this.sdk.onNewIntent((Intent) args[0]);
    }

    public void Start(String action, Object[] args) {
        this.sdk.onStart();
    }

    public void Restart(String action, Object[] args) {
        this.sdk.onRestart();
    }

    /**
     * Arguments are [event, observeFlag, data...]. Only the exact text "true" enables observation,
     * and an event of "CreateRole" in any case is also passed to sdk.CreateRole with all
     * arguments. For example, ["login","true",1,"x"] tracks "login", observed, with data [1,"x"].
     * result_state is not touched.
     */
    private void DataTracking(String action, Object[] args) {
        String actionType = String.valueOf(args[0]);
        if (actionType.equalsIgnoreCase("CreateRole")) {
            sdk.CreateRole(args);
        }
        String event = (String) args[0];
        String observer = (String) args[1];
        boolean isObserve = false;
        if ("true".equals(observer)) {
            isObserve = true;
        }


        // With exactly two arguments the range is empty and the data array has length 0.
        Object[] datas = Arrays.copyOfRange(args, 2, args.length);
        String devid = deviceInfo.get("devid");
        NewDataTracking.data_common(activity, isObserve, event, agent, channel, devid, datas);
    }

    /**
     * An empty clipboard sets Fail; an item without text throws and sets Fail.
     */
    public void getCopy(String action, Object[] args) {
        try {
            this.setStateDoing();
            ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData cd = cmb.getPrimaryClip();
            if (null != cd && cd.getItemCount() > 0) {
                this.setStateResult(new Object[]{cd.getItemAt(0).getText().toString()});
                this.setStateSuccess();
            } else {
                this.setStateFail();
            }
        } catch (Exception e) {
            this.setStateFail();
        }
    }

    /**
     * An empty string sets Fail, but String.valueOf turns a null argument into "null", which is
     * copied.
     */
    public void setCopy(String action, Object[] args) {
        try {
            this.setStateDoing();
            ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (String.valueOf(args[0]).equalsIgnoreCase("")) {
                this.setStateFail();
                return;
            }
            ClipData cd = ClipData.newPlainText(null, String.valueOf(args[0]));
            cmb.setPrimaryClip(cd);
            this.setStateSuccess();
        } catch (Exception e) {
            this.setStateFail();
        }
    }

    /**
     * Sets the field directly rather than through setStateDoing; the work runs on a new thread.
     */
    public void UpzipPatch(final String action, final Object[] args) {//解压补丁
        this.result_state = State_Doing;
        this.runInSysThread(() -> RunThird(action, args));

    }

    /**
     * Arguments are [zip path relative to gameBaseDir, expected MD5]. It unzips into the first two
     * path segments, so "patch/v2/a.zip" extracts into gameBaseDir + "patch/v2". A path with only
     * one segment throws on split index 1 and sets Fail without storing a result.
     */
    public void RunThird(String action, Object[] args) {

        if (args == null || args.length == 0) {
            result = new Object[]{"false"};
            this.setStateFail();
            return;
        }
        try {
            String filesname = String.valueOf(args[0]);
            String srcPath = gameBaseDir + args[0];
            String targetPath = gameBaseDir + (filesname.split("/")[0] + "/" + filesname.split("/")[1]);
            if (!isInsideBaseDir(srcPath) || !isInsideBaseDir(targetPath)) {
                result = new Object[]{"false"};
                this.setStateFail();
                return;
            }
            String fileMD5 = FileManager4.getFileMD5(srcPath);
            // Compared case-insensitively. When the hashes match, the state is Success and
            // result[0] carries unZipFile's boolean as text; on a mismatch the zip is deleted and
            // the state is Fail.
            if (fileMD5.equalsIgnoreCase(String.valueOf(args[1]))) {
                boolean result2 = FileManager4.unZipFile(srcPath, targetPath, gameBaseDir, true);
                result = new Object[]{String.valueOf(result2)};
                this.rsize = 0;
                this.result_state = State_Success;
            } else {
                FileManager4.deleteDirs(srcPath);//校验失败删除文件
                result = new Object[]{"false"};
                this.result_state = State_Fail;
            }
        } catch (Exception e) {
            this.setStateFail();
        }

    }

    /**
     * Static, so it works through _this. Success is set once the capture has been started, not
     * when it completes.
     */
    private static void ScreenShot(String action, Object[] args) {    //系统截屏
        _this.setStateDoing();
        ScreenShot.startShotScrenn(activity, String.valueOf(args[0]));
        _this.setStateSuccess();
    }

    SetGameMsg setGameMsg;

    /**
     * npcRoleInfo is one shared object. Its fields are overwritten by the next CreateRole,
     * Level_up or submitGameInfo, even one that arrives before this Runnable runs. Success is set
     * only after sdk.onCreateRole returns.
     */
    public void CreateRole(final String action, final Object[] args) {
        this.setStateDoing();
        this.npcRoleInfo.setCreatRole(args);
        this.runInThread(new Runnable() {
            @Override
            public void run() {
                sdk.onCreateRole(Platform.this.npcRoleInfo);
                Platform.this.setStateSuccess();
            }
        });
    }

    /**
     * Runs synchronously; Success follows once sdk.onRegister returns.
     */
    public void Register(final String action, final Object[] args) {
        this.setStateDoing();
        sdk.onRegister(args);
        this.setStateSuccess();
    }

    /**
     * Fills the shared npcRoleInfo, then reports Success after sdk.onLevelUP returns on the main
     * looper.
     */
    public void Level_up(final String action, final Object[] args) {
        this.setStateDoing();
        this.npcRoleInfo.setLevelUp(args);
        this.runInThread(new Runnable() {
            @Override
            public void run() {
                sdk.onLevelUP(npcRoleInfo);
                Platform.this.setStateSuccess();
            }
        });
    }

    /**
     * "wxlogin" and "qqlogin", in any case, go to NPCLogin; everything else goes to sdk.login on
     * the main looper, Doing until it answers.
     */
    public void Login(final String action, final Object[] args) {
        // Null or empty args throw here, and doAction sets Fail.
        String temp_arg = String.valueOf(args[0]);
        if (temp_arg.equalsIgnoreCase("wxlogin") || temp_arg.equalsIgnoreCase("qqlogin")) {
            this.NPCLogin(action, args);
        } else {
            this.setStateDoing();
            runInThread(new Runnable() {
                @Override
                public void run() {
                    sdk.login();
                }
            });
        }
    }

    /**
     * When setPayInfo rejects the arguments, sdk.pay is not called; otherwise the sdk reports
     * whether the payment went through.
     */
    public void Pay(final String action, final Object[] args) {
        this.setStateDoing();
        // npcPayInfo is shared, so a second Pay before the posted call runs replaces the info the
        // first one sends.
        boolean paySuccess = this.npcPayInfo.setPayInfo(args);
        if (paySuccess) {
            runInThread(new Runnable() {
                @Override
                public void run() {
                    sdk.pay(npcPayInfo);
                }
            });
        } else {
            this.setStateFail();
        }
    }

    /**
     * Set to true on the main looper just before sdk.logout; this class never resets it.
     */
    public boolean isLogout = false;

    /**
     * The state stays Doing until the sdk reports the logout result.
     */
    public void Logout(final String action, final Object[] args) {
        this.setStateDoing();
        this.runInThread(new Runnable() {
            @Override
            public void run() {
                isLogout = true;
                sdk.logout();
            }
        });
    }

    /**
     * args are [url, pay type, (width, height, title flag)]; "jsnull" counts as no URL. The two QR types go to CreateQrCode,
     * every other type opens the URL in a WebDialog. Success is set once the work is scheduled,
     * not when the dialog appears.
     */
    private void ShowUrlView(final String action, final Object[] args) {
        this.setStateDoing();
        try {
            // A non-String args[0] throws ClassCastException and sets Fail.
            String url = (String) args[0];
            if (url.equalsIgnoreCase("jsnull")) {
                this.setStateFail();
                return;
            }
            String args3 = String.valueOf(args[1]);
            int payType = -1;
            // For example, "alipayqrcode" maps to 3 and goes to CreateQrCode. "wxpay", "alipay"
            // and unknown types all reach showUrl.
            switch (args3) {
                case "wxpay":
                    payType = 0;
                    break;
                case "alipay":
                    payType = 1;
                    break;
                case "wxpayqrcode":
                    payType = 2;
                    break;
                case "alipayqrcode":
                    payType = 3;
                    break;
                default:
                    payType = -1;
                    break;
            }
            switch (payType) {
                case 0:
                case 1:
                    showUrl(args, url);
                    break;
                case 2:
                case 3:
                    CreateQrCode(action, args);
                    break;
                default:
                    showUrl(args, url);
                    break;
            }
            this.setStateSuccess();
        } catch (Exception e) {
            this.setStateFail();
        }
    }

    public void showUrl(Object[] args, String url) {
        try {
            // args[1] is the pay type; the dialog reads width, height and title flag after it.
            WebDialog.setDimensions(Arrays.copyOfRange(args, 1, args.length));
            // The dialog is built on the main looper, so an exception while creating or showing it
            // is thrown there, outside this try.
            Handler mainHandler = new Handler(activity.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.info(TAG, url);
                    WebDialog gw = new WebDialog(activity, url);
                    gw.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs args[0] and sets Doing. ShowUrlView sets Success right after this returns.
     */
    public void CreateQrCode(final String action, final Object[] args) {
        this.setStateDoing();
        Log.d(TAG, "CreateQrCode: " + (String) args[0]);
        this.runInThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Public so code outside this class, such as sdk callbacks, can report the final state.
     */
    public void setStateFail() {
        result_state = State_Fail;
    }

    /**
     * Stores the array reference without copying it.
     */
    public void setStateResult(Object[] result) {
        this.result = result;
    }

    public void setStateDoing() {
        result_state = State_Doing;
    }

    public void setStateSuccess() {
        result_state = State_Success;
    }

    public void NPCLogin(final String action, final Object[] args) {

    }

    NPCRoleInfo npcRoleInfo;
    NPCPayInfo npcPayInfo;

    /**
     * Marks gameKeyDown, fills the shared npcRoleInfo, then reports Success once
     * sdk.submitGameInfo returns on the main looper.
     */
    public void submitGameInfo(final String action, final Object[] args) {
        gameKeyDown = true;
        this.setStateDoing();
        this.npcRoleInfo.setSubmitRoleInfo(args);
        runInThread(new Runnable() {
            @Override
            public void run() {
                sdk.submitGameInfo(npcRoleInfo);
                Platform.this.setStateSuccess();
            }
        });
    }

    /**
     * new Handler() binds to the looper of the thread running the constructor. Field initialisers
     * run before the constructor body, so it exists when the constructor posts to it.
     */
    Handler handler = new Handler();

    /**
     * Re-schedules itself only while NewDataTracking still reports failed records, so the loop
     * stops after a clean check.
     */
    Runnable checkFailedReportRunnable = new Runnable() {
        @Override
        public void run() {
            NewDataTracking.checkFailedReportedData();
            if (NewDataTracking.hadFaildRecord) {
                handler.postDelayed(checkFailedReportRunnable, 10 * 60 * 1000);//10分钟检测一次
            }
        }
    };

    //隐藏底部导航栏
    public Runnable checkNavigationBar = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(checkNavigationBar, 2000);
            DeviceInfo.hideNavigationBar(activity);
        }
    };
    public String isOpenCrashView = "true";
    public int crashNum = 999;


    /**
     * With enableHandler true, the Runnable is queued on the main looper and runs after the caller
     * returns. With it false, the Runnable runs inline on the caller's thread.
     */
    public void runInThread(final Runnable run) {
        if (enableHandler) {
            Handler mainHandler = new Handler(activity.getMainLooper());
            mainHandler.post(run);
        } else {
            run.run();
        }
    }

    public boolean enableHandler = true;

    /**
     * Starts a new thread per call with no pooling. The Runnable writes result and result_state
     * from that thread.
     */
    public void runInSysThread(final Runnable run) {
        Thread t = new Thread(run);
        t.start();
    }

    /**
     * Created on the first MicroFileUpdate with that call's base URL. Later calls reuse it even
     * when args[0] names a different URL.
     */
    DownLoadPatch downLoadPatch = null;
    Queue<String> downPatchQueue = new ArrayDeque<String>();
    /**
     * Set by downloadListener.onStart, so it reports whether any download in the current batch
     * started.
     */
    boolean needRestart = false;

    /**
     * Deletes gameBaseDir/temp on every call before looking up args[0] in deviceInfo. An unknown
     * key sets Fail; a found value is returned as text in result[0].
     */
    private void DeviceInfo(String action, Object[] args) {
        //获取设备信息
        boolean deleteTemp = FileManager4.deleteDirs(gameBaseDir + "/temp");
        LogUtil.info(TAG, "deleteTemp:" + deleteTemp);
        this.setStateDoing();
        String info = (String) args[0];
        {
            String resu = deviceInfo.get(info);
            if (resu == null) {
                this.setStateFail();
            } else {
                this.result = new Object[]{resu + ""};
                LogUtil.info(TAG, info + " " + resu);
                this.setStateSuccess();
            }
        }
    }

    /**
     * Matches this process's pid among the running processes. Returns "" when nothing matches or
     * when an exception occurs, such as a null process list.
     */
    public static String getAppProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sets Success on _this in both paths. Returns the locale's country code, for example "CN" for
     * zh_CN, or "CN" if reading it throws.
     */
    public static String getCountryZipCode(Context context) {
        String CountryZipCode = "";
        _this.setStateDoing();
        try {
            CountryZipCode = context.getResources().getConfiguration().locale.getCountry();
            _this.setStateSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            _this.setStateSuccess();
            return "CN";
        }
        return CountryZipCode;
    }

    /**
     * The package is looked up by process name. Each signature is hashed with "SHA", the Java name
     * for SHA-1, and Base64-encoded; the DEFAULT flag's newline is removed before URL encoding, so
     * "=" becomes "%3D". With several signatures the last one's result remains. Other exceptions
     * reach doAction and set Fail.
     */
    private void GetPackageSign() {
        this.setStateDoing();
        try {
            String package_name = getAppProcessName(activity);
            PackageInfo cinfo = activity.getPackageManager().getPackageInfo(package_name, PackageManager.GET_SIGNATURES);
            for (Signature signature : cinfo.signatures) {

                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String sha = Base64.encodeToString(md.digest(), Base64.DEFAULT);// base64(sha1(签名))
                this.Logs(sha);
                this.setStateResult(new Object[]{package_name, URLEncoder.encode(sha.replace("\n", ""))});
                this.setStateSuccess();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            this.setStateFail();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            this.setStateFail();
        }
    }

    /**
     * Target subdirectory of the running MicroFileUpdate, read again by onFinish to fetch the next
     * file.
     */
    String temp = "";
    /**
     * onStart flags a restart, onProgress tracks bytes, and onFinish fetches the next queued file
     * on a new thread. onFailure sets Fail and the chain stops, because only onFinish fetches the
     * next file, so the remaining files are never downloaded.
     */
    DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onStart() {
            Logs("onStart");
            needRestart = true;
        }

        @Override
        public void onProgress(long currentLength, long totalLength) {
            rsize = (int) currentLength;

        }

        @Override
        public void onFinish(String path) {
            Logs("onFinish:" + path);
            runInSysThread(new Runnable() {
                @Override
                public void run() {
                    downloadPatchQueue(temp);
                }
            });
        }

        @Override
        public void onFailure() {
            Logs("onFailure");
            setStateFail();
        }
    };

    /**
     * args[0] is the download base URL, args[1] the target directory under gameBaseDir,
     * args[2..4], when all present, the connect, write and read timeouts (seconds), and args[5..]
     * the files to download, relative to the base URL. The temp directory is deleted first.
     */
    private void MicroFileUpdate(String action, Object[] args) {
        //微更新文件
        FileManager4.deleteDirs(gameBaseDir + "/temp");
        // Checks args[1] against gameBaseDir before anything is downloaded into it.
        if (!isInsideBaseDir(gameBaseDir + String.valueOf(args[1]))) {
            this.setStateFail();
            return;
        }
        temp = String.valueOf(args[1]);
        // Timeouts are changed only when indexes 2 to 4 all exist. They are static, so they
        // persist for later downloads.
        if (args.length >= 5) {
            DownLoadPatch.ConnectTimeout = Integer.parseInt(args[2] + "");
            DownLoadPatch.WriteTimeout = Integer.parseInt(args[3] + "");
            DownLoadPatch.ReadTimeout = Integer.parseInt(args[4] + "");
        }
        if (downLoadPatch == null) {
            // The trailing "/" lets each queued path be resolved relative to the base URL.
            String url = args[0] + "/";
            downLoadPatch = new DownLoadPatch(url);
        }
        needRestart = false;
        this.setStateDoing();
        downPatchQueue.clear();
        // Files start at index 5. A non-String entry throws ClassCastException and doAction sets
        // Fail.
        for (int i = 5; i < args.length; i++) {
            String path = (String) args[i];
            downPatchQueue.add(path);
        }
        this.downloadPatchQueue(temp);
    }


    /**
     * Downloads one file per call, then waits for onFinish. When the queue is empty, result[0] is
     * needRestart as text. For example, a call with no files reports "false" with Success at once,
     * and two files report after the second onFinish.
     */
    private void downloadPatchQueue(String temp) {
        if (downPatchQueue.size() > 0) {
            String path = downPatchQueue.poll();
            downLoadPatch.downloadFile(path, gameBaseDir + temp, downloadListener);
        } else {
            this.setStateResult(new Object[]{"" + needRestart});
            this.setStateSuccess();
        }
    }

    public void Logs(String log) {
        LogUtil.info(TAG, log);
    }

    /**
     * Sets Doing after starting the copy and never reports Success itself. Completion shows
     * through videoEnd, read by AndroidGetVideoData.
     */
    private void playGC(String action, Object[] args) {

        LogUtil.info(TAG, "---------------------------");
        String name = args[0] + "";
        videoEnd = 1;
        getGcVersion(gameBaseDir, name);
        _this.setStateDoing();
    }

    /**
     * Uses the key whose value's text contains name; if several match, the last one iterated wins.
     * For example, {"12":["gc1.we"]} with name "gc1.we" selects "12". GCVersion is a field and is
     * not reset, so a name with no match keeps the previous version.
     */
    private void getGcVersion(String gameBaseDir, String name) {
        String data = FileRecord.readFileRecord1(gameBaseDir + "/version.json");
        if (data != null) {
            try {
                org.json.JSONObject info = new org.json.JSONObject(data);
                Iterator iterator = info.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    if (info.getString(key).contains(name)) {
                        GCVersion = key;
                    }
                }
                LogUtil.info(TAG, "GCVersion:" + GCVersion + name);
                startGC(GCVersion, name);
            } catch (Exception e) {
                startGC(GCVersion, name);
            }
        } else {
            startGC(GCVersion, name);
        }
    }

    /**
     * Copy failures are printed and leave videoEnd unchanged.
     */
    private void startGC(String GCVersion, String name) {
        try {
            copyAssetsWeFile(GCVersion, name);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * String.replace changes every "we", not just the extension. For example, "gc1.we" becomes
     * "gc1.mp4", but "wedding.we" becomes "mp4dding.mp4". A missing file sets videoEnd to 2.
     * Otherwise VideoActivity starts with request code 1045 and no transition animation.
     */
    private void playVideo(String name) {
        File file = new File(gameBaseDir + name.replace("we", "mp4"));
        if (!file.exists()) {
            this.Logs("GC文件不存在");
            videoEnd = 2;
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, VideoActivity.class);
        intent.putExtra("videoName", name.replace("we", "mp4"));
        activity.startActivityForResult(intent, 1045);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * With a version, it copies synchronously from gameBaseDir/comm/<version>/<name>. Without one,
     * it copies from the APK assets, and playback or the failure flag follows in the callback.
     */
    private void copyAssetsWeFile(String GCVersion, String name) {

        if (!GCVersion.equalsIgnoreCase("")) {
            if (FileUtils.copyFile(gameBaseDir + "comm/" + GCVersion + "/" + name, gameBaseDir + "/" + name.replace("we", "mp4"))) {
                playVideo(name);
            } else {
                LogUtil.info(TAG, "更新视频文件不存在");
                videoEnd = 2;
            }
        } else {
            FileUtils.getInstance(activity).copyAssetsToSD(name, gameBaseDir + name.replace("we", "mp4")).setFileOperateCallback(new FileUtils.FileOperateCallback() {
                @Override
                public void onSuccess() {
                    playVideo(name);
                }

                @Override
                public void onFailed(String error) {
                    videoEnd = 2;
                }
            });
        }

    }

    /**
     * Polled by the engine; 1 while the video of the latest playGC plays, 2 once it has ended or
     * was missing or could not be copied.
     */
    public int AndroidGetVideoData() {
        return videoEnd;
    }

    private void ChangeActivity(String action, Object[] args) {
        if (args == null) {
            return;
        }
        isChangeActivity = args[0] == "true" ? true : false;
        android.util.Log.e(TAG, "e----" + isChangeActivity);
    }
}
