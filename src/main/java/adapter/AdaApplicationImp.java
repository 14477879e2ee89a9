/*
 * Turns an Android activity into the host for the engine: it sets up the engine's static modules
 * and storage, builds the rendering context and runs a game-logic thread and a rendering thread.
 * onCreate reads the runtime.mode metadata, initializes the static modules once per process under
 * LOCK, sets up AdaIO, calls initMoudle and then initConfig, creates the AdaContextImp and starts
 * UpdateThread and PaintThread. onStop sets stopped, which parks both threads in a long sleep
 * until resumeThreads interrupts them. notifyEvent, setProperty and setFlag post work to the UI
 * thread to show a text input, web or video panel, and each result is read once through
 * getPlatformName. Key events go first to whichever panel is held in activeView.
 */
package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import common.Actor;
import common.EffectObj;
import common.ScriptObj;
import common.StringTable;
import common.Toolkit;
import common.UniPath;

import drawable.Shape;

import engine.EngineConfig;
import engine.GsMMC;
import engine.GsVM;
import engine.RenderState;

import network.NetworkModule;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Ada跨平台框架的Application基类.
 * <p>
 * 自定义的初始化逻辑应在{@link #initConfig()}中进行，注册其他模块则应在{@link #initMoudle()}中进行。
 */
abstract public class AdaApplicationImp extends Activity implements AdaHost {

    /**
     * Read by both worker threads on every loop pass and written on the UI thread by onStop and
     * resumeThreads, which is why it is volatile.
     */
    public volatile boolean stopped;
    /**
     * The orientation last applied with setRequestedOrientation; the sensor listener compares each
     * new reading against it.
     */
    public int currentOrientation;
    /**
     * The candidate orientation that is waiting out the debounce delay, or
     * SCREEN_ORIENTATION_UNSPECIFIED when there is none.
     */
    public int targetOrientation;
    /**
     * Time in milliseconds at which targetOrientation last changed; the debounce is measured from
     * it.
     */
    public long lastOrientationChangeTime;
    public int initialOrientation;
    public FrameLayout rootLayout;
    public TextInputPanel textInputPanel;
    public WebPanel webPanel;
    public VideoPanel videoPanel;
    /**
     * The panel that currently receives key events ahead of the activity; null means the activity
     * handles keys itself.
     */
    public View activeView;
    /**
     * Created when the activity is constructed, so it is bound to the main looper and every
     * runnable posted to it touches views on the UI thread.
     */
    public Handler handler = new Handler();
    public OrientationEventListener orientationListener;
    public AdaContextImp adaContext;
    public UpdateThread updateThread;
    public PaintThread paintThread;    
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Static, so it stays true across activity instances in the same process; onDestroy never
     * resets it, so the module initializers run once per process.
     */
    public static boolean engineInitialized = false;
    /**
     * Guards both engine startup in onCreate and teardown in onDestroy, so a new instance cannot
     * build while an old one is being torn down.
     */
    public static final Object LOCK = new Object();
    /**
     * 0 while a panel request posted to the UI thread has not run yet, 1 once the panel is shown;
     * getPlatformName returns nothing while it is 0.
     */
    public int callbackReady = 0;
    /**
     * The result of the last text input, web callback or panel close, handed out and cleared by
     * getPlatformName.
     */
    public String pendingCallback;
    /**
     * The text given to the last showTextInput with "\n" turned into the platform separator; it is
     * returned as the result when input is cancelled.
     */
    public String originalText;
    /**
     * Taken from the runtime.mode manifest metadata. In mode 0 the system UI is hidden and
     * onDestroy exits the process. In any other mode the asset paths come from intent extras,
     * exceptions in the worker threads are caught, and statics are reset without exiting.
     */
    public int runtimeMode = 0;

    /**
     * Listens to the rotation sensor and switches between landscape and reverse landscape,
     * applying a change only after the new reading has been held for more than 500 ms.
     */
    public final void createOrientationEventListener() {
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            public void onOrientationChanged(int rotation) {
                // initialOrientation is what the activity requested at creation, so portrait or
                // unspecified activities never react to the sensor.
                if (initialOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    //only follow the sensor when landscape is requested.
                    return;
                }
                //flip between landscape and reverse landscape
                int newOrientation = currentOrientation;
                // Rotation is in degrees. 46 to 135 selects reverse landscape and 226 to 315
                // selects landscape; any other value keeps currentOrientation, so no change is
                // made. For example, 90 gives reverse landscape and 270 gives landscape.
                if (rotation > 45 && rotation <= 135) {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else if (rotation > 225 && rotation <= 315) {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                // The first reading of a new orientation only records it and starts the timer. A
                // later reading of the same orientation applies it once more than 500 ms have
                // passed: a reading at t=0 sets the target, and one at t=600 switches.
                if (newOrientation != currentOrientation) {
                    if (targetOrientation != newOrientation) {
                        targetOrientation = newOrientation;
                        lastOrientationChangeTime = System.currentTimeMillis();
                    }
                    if ((System.currentTimeMillis() - lastOrientationChangeTime) > 500) {
                        System.out.println("change orientation:" + targetOrientation);
                        setRequestedOrientation(targetOrientation);
                        currentOrientation = targetOrientation;
                    }
                } else {
                    // The device is back at the current orientation, so the pending target is
                    // dropped and the next deviation starts a fresh 500 ms wait.
                    targetOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                }
            }
        };
        orientationListener.enable();
    }

    /**
     * Does nothing until onCreate has created adaContext.
     */
    public final void createSensorEventListener() {
        if (adaContext != null) {
            adaContext.registerSensor();
        }
    }
    
    /**
     * 预加载数据，默认未实现.
     */
    public static void preload() {
        System.out.println("preload() not implement");
    }

    /**
     * 初始化引擎配置参数，子类必须实现这个方法.
     */
    public abstract void initConfig();

    /**
     * 初始化自定义的Moudle，子类必须实现这个方法.
     */
    public abstract void initMoudle();

    /**
     * 需要子类实现。 创建一个自定义的渲染器, 子类必须重写这个方法，并返回一个渲染器实例.
     * 
     * @param env 环境对象
     * @return 渲染器
     */
    public abstract Renderer createEngineAdapter(AdaEnvironment env);

    /**
     * 返回当前Application中激活的AdaContext.
     *
     * @return 当前激活的AdaContext
     */
    public final AdaContextImp getAdaContext() {
        return adaContext;
    }


    /**
     * In non-zero modes the worker threads post their exception here on the UI thread and then end
     * their loop; the default only prints the stack trace.
     */
    public void handleException(Exception ex) {
        ex.printStackTrace(System.err);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 创建该类时被系统调用，类的初始化代码请放在此处.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("Engine:0.0.21.009");
        try {
            // Bundle.getInt gives 0 when the runtime.mode key is absent, so a missing key, missing
            // metadata or a lookup failure all select mode 0.
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            if (info != null) {
                Bundle data = info.metaData;
                if(data==null){
                    runtimeMode = 0;
                }else{
                    runtimeMode = data.getInt("runtime.mode");
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            runtimeMode = 0;
        }
        System.out.println("onCreate:mode="+runtimeMode);
        // Without mounted external storage the method returns after the dialog, leaving adaContext
        // and both threads unset; onDestroy relies on that null check.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            showInfoDialogAndExit();
            return;
        }
        rootLayout = new FrameLayout(this);
        WindowUtils.setFullscreen(this);
        if (runtimeMode == 0) {
            hideSystemUi();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The orientation requested in the manifest becomes the starting point for the sensor
        // listener's comparisons.
        initialOrientation = currentOrientation = getRequestedOrientation();
        targetOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        synchronized(LOCK){
            if(!engineInitialized){
                //measure the memory taken by the engine initialization.
                int memFree = GsMMC.getFreeMemory();
                EffectObj.initialize();
                RenderState.initialize();
                Toolkit.initialize();
                UniPath.initialize();
                Shape.initialize();
                NetworkModule.initialize();
                GsMMC.setReserveMemory(Math.abs(memFree - GsMMC.getFreeMemory()));
                engineInitialized = true;
            }
            System.out.println("GsMMC reserve:"+GsMMC.getReserveMemory());
            // Mode 0 lets AdaIO choose its own locations. Any other mode requires the assetPath
            // and patchDirectory extras, and a missing bundle or extra throws, which fails the
            // activity's creation.
            if (runtimeMode == 0) {
                AdaIO.initialize(AdaApplicationImp.this);
            }else{
                Intent intent = getIntent();
                Bundle data = intent.getExtras();
                if (data == null) {
                    throw new RuntimeException("need bundle");
                }
                final String assetPath = data.getString("assetPath");
                if (assetPath == null) {
                    throw new RuntimeException("miss parameter:assetPath");
                }
                String patchPath = data.getString("patchDirectory");
                if (patchPath == null) {
                    throw new RuntimeException("miss parameter:patchDirectory");
                }
                AdaIO.initialize(AdaApplicationImp.this,assetPath,patchPath);
                System.gc();
            }
            SoundClip.initTracks();
            AdaTask.start();
            // initMoudle runs before initConfig, and both run before the AdaContextImp is built,
            // so the modules and configuration they register are in place when the context is
            // constructed.
            initMoudle();
            initConfig();
            adaContext = new AdaContextImp(AdaApplicationImp.this);
            rootLayout.addView(adaContext);
            // The threads start only after adaContext is assigned, because each loop pass
            // dereferences it.
            updateThread = new UpdateThread();
            updateThread.setPriority(Thread.MAX_PRIORITY);
            updateThread.start();
            paintThread = new PaintThread();
            paintThread.setPriority(Thread.MAX_PRIORITY);
            paintThread.start();
        }
        // Added after the context, so in the FrameLayout it is drawn above it. Its constructor
        // hides it straight away through finishInput(2).
        textInputPanel = new TextInputPanel(this);
        rootLayout.addView(textInputPanel);
        setContentView(rootLayout);
    }

    public void onDestroy() {
        super.onDestroy();
        // Without external storage onCreate returned before anything was started.
        if (adaContext == null) {
            return;
        }
        // Both threads are stopped and joined before the context they use is released; reversing
        // this order would let a frame run against a released context.
        synchronized(LOCK){
            System.out.println("before mmc destroy:"+GsMMC.getFreeMemory());
            System.out.println("game onDestroy");
            updateThread.stopThread();
            paintThread.stopThread();
            System.out.println("AdaEAL.destroy");
            SoundClip.reset();
            adaContext.release();
            System.out.println("AdaTask.stop");
            AdaTask.stop();
            // Mode 0 ends the process. Other modes clear the engine statics, IO, views and
            // references so another instance can start in the same process; engineInitialized
            // stays true, so the static initializers are not run again.
            if (runtimeMode == 0) {
                System.exit(0);
            } else {
                RenderState.resetAll();
                GsVM.reset();
                Actor.clearStatics();
                StringTable.loadTable(null);
                Toolkit.freeAll();
    
                AdaIO.clean();
                updateThread = null;
                paintThread = null;
                if (orientationListener != null) {
                    orientationListener.disable();
                    orientationListener = null;
                }
                if (adaContext != null && rootLayout != null) {
                    rootLayout.removeView(adaContext);
                }
                if (textInputPanel != null && rootLayout != null) {
                    rootLayout.removeView(textInputPanel);
                }
                if (webPanel != null && rootLayout != null) {
                    rootLayout.removeView(webPanel);
                }
                if (videoPanel != null && rootLayout != null) {
                    rootLayout.removeView(videoPanel);
                }
                if (rootLayout != null) {
                    rootLayout.removeAllViewsInLayout();
                    // Detaching rootLayout from its parent drops the window's last reference to
                    // the view tree.
                    ViewGroup vg = (ViewGroup) rootLayout.getParent();
                    if (vg != null) {
                        vg.removeView(rootLayout);
                    }
                }
                rootLayout = null;
                adaContext = null;
                handler = null;
                textInputPanel = null;
                webPanel = null;
                videoPanel = null;
                activeView = null;
                System.gc();
                System.out.println("application stopping");
            }
        }
    }

    /**
     * An active panel gets the key first and its return value is used as is. Back is always
     * consumed here: it is forwarded to the engine as a press when canHandleBack allows it, and
     * otherwise opens the exit dialog.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (activeView != null) {
            return activeView.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canHandleBack()) {
                if (adaContext != null) {
                    adaContext.queueSurfaceEvent(keyCode, true);
                }
            } else {
                showExitDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Mirrors onKeyDown for the release of the key, but never shows a dialog.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (activeView != null) {
            return activeView.onKeyUp(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canHandleBack()) {
                if (adaContext != null) {
                    adaContext.queueSurfaceEvent(keyCode, false);
                }
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    /**
     * Returns false by default, so back opens the exit dialog; overriding it to return true sends
     * back presses to the engine instead.
     */
    public boolean canHandleBack(){
        return false;
    }
    /**
     * The context is paused before the framework's onPause runs.
     */
    public void onPause() {
        System.out.println("onPause:" + stopped);
        AdaContextImp ctx = getAdaContext();
        if (ctx != null) {
            ctx.pause();
        }
        super.onPause();
    }

    /**
     * resumeThreads ignores the argument except in its log line. After a restart onStart also
     * calls it, but by then stopped is already false, so that second call does nothing.
     */
    public void onRestart() {
        System.out.println("onRestart:" + stopped);
        super.onRestart();
        resumeThreads(-1);
    }

    public void onResume() {
        System.out.println("onResume:" + stopped);
        if (runtimeMode == 0) {
            hideSystemUi();
        }
        AdaContextImp ctx = getAdaContext();
        if (ctx != null) {
            ctx.resume();
        }
        super.onResume();
    }

    public void onStart() {
        System.out.println("onStart:" + stopped);
        super.onStart();
        resumeThreads(0);
    }

    /**
     * Setting stopped makes each worker thread park at its next loop check instead of running
     * frames while the activity is hidden.
     */
    public void onStop() {
        System.out.println("onStop:" + stopped);
        super.onStop();
        stopped = true;
    }

    /**
     * 解析json字符串形式的参数表并保存在EngineConfig中.
     * 
     * @param json
     *            JSON对象表达式的字符串
     * @return 是否解析成功
     */
    public boolean parseConfig(final String json) {
        // An empty or null string returns false. Malformed JSON, or JSON that is not an object,
        // throws from the Gson parser or from getAsJsonObject instead of returning false.
        if (json == null || json.length() == 0) {
            return false;
        }
        System.out.println("parseConfig:"+json);
        JsonObject conf = new JsonParser().parse(json).getAsJsonObject();
        return parseConfig(conf);
    }

    /**
     * 解析JSONObject形式的参数表并保存在EngineConfig中.
     * 
     * @param json
     *            JSON对象
     * @return 是否解析成功
     */
    public boolean parseConfig(final JsonObject json) {
        if (json == null || !json.isJsonObject()) {
            return false;
        }
        System.out.println("parseConfig:"+json);
        // Only primitive values are stored; nested objects, arrays and nulls are skipped. The
        // method returns true even if nothing was stored.
        for (Map.Entry<String, JsonElement> param : json.entrySet()) {
            
            String key = param.getKey();
            JsonElement val = param.getValue();
            if (val.isJsonObject()) {
                continue;
            }

            if (val.isJsonArray()) {
                continue;
            }

            if (val.isJsonNull()) {
                continue;
            }
            if (!val.isJsonPrimitive()) {
                continue;
            }
            JsonPrimitive prim = val.getAsJsonPrimitive();
            if (prim.isBoolean()) {
                EngineConfig.setBool(key, prim.getAsBoolean());
                continue;
            }
            // Numbers are sorted by value. 1.5 has a fractional part and becomes a float. 3
            // becomes an int. 3e9 is whole but lies outside the int range, so it is kept as a
            // double in a ScriptObj; because the checks use >= and <=, the exact Integer.MAX_VALUE
            // and MIN_VALUE also take this path.
            if (prim.isNumber()) {
                double dval = prim.getAsDouble();
                if (Math.floor(dval) != dval) {
                    EngineConfig.setFloat(key, (float) dval);
                    continue;
                }

                if (dval >= Integer.MAX_VALUE || dval <= Integer.MIN_VALUE) {
                    EngineConfig.setObject(key, new ScriptObj(dval));
                    continue;
                }

                EngineConfig.setInt(key, (int) dval);
                continue;
            }

            if (prim.isString()) {
                EngineConfig.setString(key, prim.getAsString());
                continue;
            }
            EngineConfig.setObject(key, new ScriptObj());
        }
        return true;
    }

    /**
     * 将RGBA像素数据以PNG格式写入指定文件，alpha通道被忽略.
     */
    @Override
    public void uploadTexture(String res, int width, int height, byte[] data) {
        // data must hold width*height*4 bytes, tightly packed RGBA rows. Each pixel takes R, G and
        // B, forces alpha to 0xff and skips the fourth byte: the bytes 10 20 30 80 (hex) become
        // 0xFF102030. Pixels are written one row at a time into the reusable pixs buffer.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int pos = 0;
        int[] pixs = new int[width];
        for (int y = 0; y < height; y++) {
            pos = y * width * 4;
            for (int x = 0; x < width; x++) {
                pixs[x] = 0xff000000 | ((data[pos++] & 0xff) << 16) | ((data[pos++] & 0xff) << 8)
                        | (data[pos++] & 0xff);
                pos++;
            }
            bitmap.setPixels(pixs, 0, width, 0, y, width, 1);
        }

        // Sized to the uncompressed data so the stream rarely needs to grow. The PNG quality
        // argument is a hint that lossless PNG encoding ignores.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(width * height * 4);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        bitmap.recycle();
        AdaIO.setFileContent(res, baos.toByteArray());
    }

    /**
     * 子类可覆盖此方法处理回调，默认返回false.
     */
    @Override
    public boolean invokeCallback(String method, Object param1, Object param2) {
        return false;
    }

    /**
     * 返回并清除待处理的回调结果，尚未就绪时返回null.
     */
    @Override
    public String getPlatformName() {
        // A single-read handoff: it returns pendingCallback only once callbackReady is set and
        // then clears it, so callers poll and get null until a result exists or after they have
        // read it.
        String cb = callbackReady > 0 ? pendingCallback : null;
        if(cb != null) pendingCallback = null;
        return cb;
    }

    /**
     * 显示文本输入框，结果通过{@link #getPlatformName()}取得.
     */
    @Override
    public void notifyEvent(final String text, final String hint, final int inputType, final int maxLength) {
        // callbackReady is cleared at once on the calling thread, and the runnable clears any
        // stale result before showing the input, so a poller cannot read an earlier answer as this
        // one's result.
        callbackReady = 0;
        handler.post(new Runnable() {
            public void run() {
                pendingCallback = null;
                textInputPanel.showTextInput(text, hint, inputType, maxLength);
                callbackReady = 1;
            }
        });
    }

    /**
     * 处理网页显示
     * @param defaultPlatform 页面地址
     * @param intent 面板尺寸，格式为"宽,高"
     */
    @Override
    public void setProperty(final String defaultPlatform , final String intent) {
        // The second string is the panel size as "width,height" in pixels, for example "640,480".
        // Any open web panel is closed first; its close sets pendingCallback to "", and that is
        // then cleared to null, so it does not leak through as a result.
        callbackReady = 0;
        handler.post(new Runnable() {
            public void run() {
                if (webPanel != null) {
                    webPanel.close();
                }
                webPanel = new WebPanel(AdaApplicationImp.this, defaultPlatform , intent);
                rootLayout.addView(webPanel);
                pendingCallback = null;
                webPanel.loadPage();
                callbackReady = 1;
            }
        });
    }
    //处理视频播放
    @Override
    public void setFlag(final String videoName, final boolean allowClose) {
        // Same sequence as the web panel: reset the ready flag, close any old video panel, add a
        // full-screen centred panel, clear the result and start playback.
        callbackReady = 0;
        handler.post(new Runnable() {
            public void run() {
                if (videoPanel != null) {
                    videoPanel.close();
                }
                videoPanel = new VideoPanel(AdaApplicationImp.this, allowClose);
                videoPanel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                rootLayout.addView(videoPanel);
                pendingCallback = null;
                videoPanel.playVideo(videoName);
                callbackReady = 1;
            }
        });
    }

    /**
     * Each dismissal posts its work to the UI thread, so the panels are removed later rather than
     * by the time this returns.
     */
    @Override
    public void release() {
        dismissTextInput();
        dismissWebPanel();
        dismissVideoPanel();
    }

    /**
     * The dialog cannot be cancelled, so one of the two buttons must be chosen. The context is
     * paused while it is shown; "no" calls onResume to resume the context and hide the system UI
     * again, and "yes" finishes the activity.
     */
    public void showExitDialog() {
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onResume();
            }
        };
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getStringResource("app_info_exit", "string"));
        builder.setPositiveButton(getStringResource("app_info_y", "string"), confirmListener);
        builder.setNegativeButton(getStringResource("app_info_n", "string"), cancelListener);
        onPause();
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown when external storage is missing; its only button finishes the activity.
     */
    public void showInfoDialogAndExit() {
	DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getStringResource("app_info_card", "string"));
        builder.setPositiveButton(getStringResource("app_info_y", "string"), confirmListener);
        onPause();
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public boolean isStopped(){
        return stopped;
    }

    /**
     * The interrupts wake the worker threads out of pauseCurrentThread's sleep. Exceptions are
     * ignored so that a thread that has already ended does not stop the other from resuming.
     */
    public void resumeThreads(int which) {
        System.out.println("resetUpdateAndPaint:"+ stopped + ",type:"+which);
        if (stopped) {
            stopped = false;
            try {
                if (updateThread != null) updateThread.interrupt();
            } catch (Exception e) {}
            try {
                if (paintThread != null) paintThread.interrupt();
            } catch (Exception e) {}
        }
    }

    /**
     * Sleeps for 9,999,999 ms, about 2.8 hours, or until interrupted; the exception is swallowed.
     * The calling loop then checks stopped and running again, so a thread that wakes while still
     * stopped goes back to sleep.
     */
    public final void pauseCurrentThread() {
        try {
            System.out.println("thread paused:" + Thread.currentThread().getName());
            Thread.sleep(9999999);
        } catch (Exception e) {
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString then throws
     * Resources.NotFoundException.
     */
    public String getStringResource(String name, String type) {
        Resources res = getResources();
        return getString(res.getIdentifier(name, type, getPackageName()));
    }

    /**
     * Hides the navigation and status bars in sticky immersive mode, so a swipe shows them only
     * for a moment.
     */
    public void hideSystemUi(){
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);  
    }

    /**
     * finishInput(2) matches neither the confirm nor the cancel case, so the panel is hidden while
     * pendingCallback is left as it is.
     */
    public void dismissTextInput(){
        handler.post(new Runnable() {
            public void run() {
                textInputPanel.finishInput(2);
            }
        });
    }
    
    /**
     * The field is cleared only when a panel existed; the system UI is hidden again in mode 0
     * because the web content may have shown it.
     */
    public void dismissWebPanel(){
        handler.post(new Runnable() {
            public void run() {
                if(webPanel != null){
                    webPanel.close();
                    webPanel = null;
                    if (runtimeMode == 0) {
                        hideSystemUi();
                    }
                }
            }
        });
    }
    
    public void dismissVideoPanel(){
        handler.post(new Runnable() {
            public void run() {
                if(videoPanel != null){
                    videoPanel.close();
                    videoPanel = null;
                    if (runtimeMode == 0) {
                        hideSystemUi();
                    }
                }
            }
        });
    }
    /**
     * Runs renderFrame in a loop until stopThread clears running. EGL is destroyed on this same
     * thread once the loop ends, including after a caught exception.
     */
    public class PaintThread extends Thread {
        public volatile boolean running = true;

        public PaintThread() {
            super();
            this.setName("PaintThread");
        }

        /**
         * Blocks the caller until the loop exits; the interrupt cuts short a paused thread's long
         * sleep so that join does not wait for it.
         */
        public void stopThread() {
            try {
                running = false;
                this.interrupt();
                this.join();
            } catch (Exception e) {}
        }

        @Override
        public void run() {
            while (running) {
                if (stopped) {
                    System.out.println("pause PaintThread id: "+Thread.currentThread().getId());
                    pauseCurrentThread();
                    System.out.println("resume PaintThread id: "+Thread.currentThread().getId());
                    continue;
                }
                // In mode 0 an exception is not caught and ends the thread before destroyEgl runs.
                // Other modes report it on the UI thread and break, which still reaches
                // destroyEgl.
                if (runtimeMode == 0) {
                    adaContext.renderFrame();
                }else{
                    try {
                        adaContext.renderFrame();
                    } catch (final Exception ex) {
                        handler.post(new Runnable() {
                            public void run() {
                                handleException(ex);
                            }
                        });
                        break;
                    }
                }
            }
            adaContext.destroyEgl();
            System.out.println("exiting PaintThread");
            System.gc();
        }
    }

    /**
     * Each pass runs the updateGame hook and then the context's renderLoop, pausing the same way
     * as PaintThread while stopped is set.
     */
    public class UpdateThread extends Thread {
        public volatile boolean running = true;

        public UpdateThread() {
            super();
            this.setName("UpdateThread");
        }

        public void stopThread() {
            try {
                running = false;
                this.interrupt();
                this.join();
            } catch (Exception e) {}
        }

        public void run() {
            while (running) {
                if (stopped) {
                    System.out.println("pause UpdateThread id: "+Thread.currentThread().getId());
                    pauseCurrentThread();
                    System.out.println("resume UpdateThread id: "+Thread.currentThread().getId());
                    continue;
                }
                if (runtimeMode == 0) {
                    updateGame();
                    adaContext.renderLoop();
                }else{
                    try {
                        updateGame();
                        adaContext.renderLoop();
                    } catch (final Exception ex) {
                        handler.post(new Runnable() {
                            public void run() {
                                handleException(ex);
                            }
                        });
                        break;
                    }
                }
            }
            System.out.println("exiting UpdateThread");
            System.gc();
        }
    }

    /**
     * A white full-width bar with the EditText on the left (weight 2) and a column of confirm and
     * cancel buttons (weight 8). The constructor marks it active and then calls finishInput(2), so
     * it starts hidden and inactive.
     */
    public class TextInputPanel extends LinearLayout implements TextView.OnEditorActionListener {
        public EditText editText;
        public Button cancelButton;
        public Button confirmButton;
        public int maxLength;
        public InputMethodManager inputMethodManager;

        public TextInputPanel(Context context) {
            super(context);
            inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            activeView = this;
            this.setFocusableInTouchMode(true);
            this.setFocusable(true);
            this.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = params.topMargin = 0;
            this.setLayoutParams(params);
            this.setOrientation(LinearLayout.VERTICAL);
            finishInput(2);
            LinearLayout parent = new LinearLayout(AdaApplicationImp.this);
            params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = params.topMargin = 10;
            parent.setLayoutParams(params);
            parent.setOrientation(LinearLayout.HORIZONTAL);
            this.addView(parent);
            LinearLayout left = new LinearLayout(AdaApplicationImp.this);
            params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.weight = 2;
            left.setLayoutParams(params);
            parent.addView(left);
            LinearLayout panel = new LinearLayout(AdaApplicationImp.this);
            params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.weight = 8;
            panel.setLayoutParams(params);
            panel.setOrientation(LinearLayout.VERTICAL);
            parent.addView(panel);
            editText = new EditText(AdaApplicationImp.this);
            params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            editText.setLayoutParams(params);
            left.addView(editText);
            editText.setOnEditorActionListener(this);
            confirmButton = new Button(AdaApplicationImp.this);
            params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            confirmButton.setLayoutParams(params);
            confirmButton.setText(getStringResource("app_info_y", "string"));
            panel.addView(confirmButton);
            cancelButton = new Button(AdaApplicationImp.this);
            params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            cancelButton.setLayoutParams(params);
            cancelButton.setText(getStringResource("app_info_e", "string"));
            panel.addView(cancelButton);
            //characters above 0xff count twice against the length limit
            InputFilter lengthFilter = new InputFilter() {
                public final int charCount(CharSequence s) {
                    int len = 0;
                    for (int i = 0; i < s.length(); ++i) {
                        len += (s.charAt(i) > 255) ? 2 : 1;
                    }
                    return len;
                }

                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // The units of the range being replaced are taken off, so replacing a
                    // selection is measured against what remains; returning null keeps the source
                    // as typed.
                    int kept = charCount(dest) - charCount(dest.subSequence(dstart, dend));
                    return (charCount(source.subSequence(start, end)) + kept) > maxLength ? "" : null;
                }
            };
            editText.setFilters(new InputFilter[] { lengthFilter });
            confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    finishInput(0);
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    finishInput(1);
                }
            });
        }

        /**
         * Catching back before the soft keyboard does makes a single press cancel the input,
         * rather than only closing the keyboard.
         */
        public boolean dispatchKeyEventPreIme(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                finishInput(1);
                return true;
            }
            return super.dispatchKeyEventPreIme(event);
        }

        /**
         * Only the Done action confirms; returning true for all actions stops any default editor
         * handling.
         */
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                finishInput(0);
            }
            return true;
        }

        /**
         * Ignored if the panel is already active. A limit below 1 means no limit. The limit is
         * stored before setText so that the filter, which reads this field, checks the new text
         * against it. Input types 1, 0 and 2 select multi-line, single-line and password; any
         * other value keeps the previous type.
         */
        public void showTextInput(String text, String hint, int inputType, int maxLength) {
            if (activeView == this) {
                return;
            }
            activeView = this;
            this.setVisibility(View.VISIBLE);
            if (maxLength < 1) {
                maxLength = Integer.MAX_VALUE;
            }

            originalText = text.replaceAll("\n", LINE_SEPARATOR);
            this.maxLength = maxLength;
            editText.setText(text);
            editText.setHint(hint);
            switch (inputType) {
            case 1:
                //支持换行
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setSingleLine(false);
                break;
            case 0:
                //不支持换行
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setSingleLine(true);
                break;
            case 2:
                //不支持换行、密码输入
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);            //密码显示为点
                editText.setSingleLine(true);
                break;
            }

            editText.requestFocus();
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }

        /**
         * 0 stores the typed text with platform line separators turned back into "\n"; 1 stores
         * the original text; any other value leaves pendingCallback untouched. The system UI is
         * hidden again even when the panel is not active.
         */
        public void finishInput(int result) {
            if (runtimeMode == 0) {
                hideSystemUi();
            }
            if (activeView != this) {
                return;
            }
            switch (result) {
            case 0://confirm
                String text = editText.getText().toString();
                pendingCallback = text != null ? text.replaceAll(LINE_SEPARATOR, "\n") : originalText;
                break;
            case 1://cancel
                pendingCallback = originalText;
                break;
            }
            activeView = null;
            inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
            this.setVisibility(View.GONE);
        }
    }

    /**
     * A black panel of the requested size, centred, with a JavaScript-enabled WebView inside a
     * ScrollView.
     */
    public class WebPanel extends LinearLayout {
        public ScrollView scrollView;
        public WebView webView;
        public String url;

        public WebPanel(Context context, String defaultPlatform, String intent) {
            super(context);
            this.setFocusableInTouchMode(true);
            this.setFocusable(true);
            this.setBackgroundColor(Color.BLACK);
            this.url = defaultPlatform;
            // A size string without a comma, or with non-numeric parts, throws here when the panel
            // is constructed.
            String[] xy = intent.split(",");
            this.setLayoutParams(new FrameLayout.LayoutParams(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), Gravity.CENTER));
            this.setOrientation(LinearLayout.VERTICAL);
            LinearLayout inner = new LinearLayout(AdaApplicationImp.this);
            inner.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            inner.setOrientation(LinearLayout.VERTICAL);
            scrollView  = new ScrollView(AdaApplicationImp.this);
            LinearLayout.LayoutParams params = 
                new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                scrollView.setLayoutParams(params);
                scrollView.addView(inner);
            this.addView(scrollView);
            webView = new WebView(AdaApplicationImp.this);
            webView.getSettings().setJavaScriptEnabled(true);
            inner.addView(webView);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String inputUrl, Bitmap favicon) {
                    // Each new page starts scrolled to the top.
                    scrollView.scrollTo(0,0);
                }
                public boolean shouldOverrideUrlLoading(WebView view, String inputUrl) {
                    //拦截gscallback:回调地址并保存为回调结果
                    if (inputUrl.startsWith("gscallback:")) {
                        try {
                            pendingCallback = URLDecoder.decode(inputUrl, "UTF-8");
                        } catch (Exception ex) {}
                        return true;
                    }
                    return false;
                }
            });
        }

        /**
         * Becoming activeView sends key events to this panel while the page is shown.
         */
        public void loadPage() {
            activeView = this;
            webView.loadUrl(url);
        }

        /**
         * Back closes the panel, and the false is passed on as the activity's own result for the
         * key.
         */
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                close();
                return false;
            }
            return super.onKeyDown(keyCode, event);
        }

        /**
         * Sets the result to "" to report the close, then detaches the view and destroys the
         * WebView; the activity's webPanel field still refers to it.
         */
        public void close() {
            pendingCallback = "";
            rootLayout.removeView(this);
            activeView = null;
            webView.destroy();
        }
    }

    /**
     * Drawn on top of the window through setZOrderOnTop and hidden until playVideo shows it;
     * playback ending closes it through onCompletion.
     */
    public class VideoPanel extends VideoView implements MediaPlayer.OnCompletionListener {

        public int playPosition;
        public boolean cancelable;
        public boolean finished;

        public VideoPanel(Context context, boolean cancelable) {
            super(context);
            this.cancelable = cancelable;
            this.setZOrderOnTop(true);
            this.setBackgroundColor(Color.BLACK);
            this.setFocusableInTouchMode(true);
            this.setFocusable(true);
            this.setVisibility(View.GONE);
            this.setOnCompletionListener(this);
        }

        /**
         * A video that is not yet a file in AdaIO storage is first copied out of the resources,
         * using available() as its size. If that fails, it logs and returns without hiding the
         * context or showing the panel.
         */
        public void playVideo(String res) {
            final VideoPanel self = this;
            if (!AdaIO.fileIsExist(res)) {
                try {
                    DataInputStream dis = new DataInputStream(AdaIO.getResourceContent(res));
                    try {
                        byte[] data = new byte[dis.available()];
                        dis.readFully(data);
                        AdaIO.setFileContent(res, data);
                    } finally {
                        dis.close();
                    }
                } catch (Exception e) {
                    System.err.println("Don't find video " + res);
                    return;
                }
            }
            adaContext.setVisibility(View.GONE);
            activeView = this;
            this.setVisibility(View.VISIBLE);
            this.setVideoPath(AdaIO.getBaseDirectory() + res);
            this.start();
            // After each seek made by the watchdog below, playback is restarted once the seek
            // completes.
            this.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        public void onSeekComplete(MediaPlayer player) {
                            self.start();
                        }
                    });
                }
            });
            //restarts playback from the last known position when it stalls while not stopped
            final Runnable checkVideoPlay = new Runnable() {
                public void run() {
                    if (!finished && handler != null) {
                        // Keeping the maximum means a stall never rewinds to an earlier position:
                        // a stall at 12,300 ms seeks back to 12,300.
                        playPosition = Math.max(self.getCurrentPosition(), playPosition);
                        boolean delay;
                        if (!stopped && !self.isPlaying()) {
                            self.seekTo(playPosition);
                            delay = false;
                        } else {
                            delay = true;
                        }
                        // While playing, or while the activity is stopped, it checks again in 200
                        // ms; after issuing a seek it waits 1000 ms so the seek and restart can
                        // finish. Polling ends once finished is set or the handler has been
                        // cleared in onDestroy.
                        handler.postDelayed(this, delay ? 200 : 1000);
                    }
                }
            };
            handler.postDelayed(checkVideoPlay, 200);
        }

        /**
         * Sets the result to "" to report the close, shows the rendering context again and sets
         * finished to stop the watchdog; the activity's videoPanel field is left as is.
         */
        public void close() {
            pendingCallback = "";
            adaContext.setVisibility(View.VISIBLE);
            activeView = null;
            finished = true;
            rootLayout.removeView(this);
        }

        public void onCompletion(MediaPlayer player) {
            close();
        }

        /**
         * Back closes the panel only when it was opened as cancelable; otherwise the key goes to
         * the VideoView.
         */
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && cancelable) {
                close();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        /**
         * When cancelable, any touch-down closes the panel, in the same way as back.
         */
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && cancelable) {
                close();
                return true;
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * Called by UpdateThread before renderLoop on every pass that is not paused; it does nothing
     * unless overridden.
     */
    public void updateGame(){}
}
