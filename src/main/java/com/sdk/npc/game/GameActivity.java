/*
 * Game activity that extends the engine's Application activity, keeps the window full-screen, and
 * forwards lifecycle, intent, result, permission and configuration callbacks to the SuperHelper
 * API. onCreate registers with that API, then, when the base class has made a surface context,
 * installs a surface callback that passes landscape size changes to it and starts the orientation
 * and sensor listeners through Platform.activity. Platform._this supplies the isChangeActivity and
 * gameKeyDown flags that gate surface and key handling. On an exception passed to handleException,
 * the process is torn down and the app restarted from SplashActivity.
 */
package com.sdk.npc.game;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.zenravio.engine10.Application;
import com.sdk.agent.ApiModelHelper;
import com.sdk.agent.SplashActivity;
import com.mellerel.presenter.SuperHelper;

import platform.Platform;
import platform.datatracking.LogUtil;

public class GameActivity extends Application {
    /**
     * Last landscape surface size passed to onSurfaceChanged; both start at 0, so the first
     * nonzero landscape size is forwarded.
     */
    int screenh = 0;
    int screenw = 0;

    int REQUESTCODE = 10001;
    private String Product_Code="YOUR_PRODUCT_CODE";
    private String Product_Key="YOUR_PRODUCT_KEY";

    /**
     * The persistable-state overload only adds hiding the navigation bar after the base class
     * runs.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

        hideNavigationBar();
    }

    @Override
    public void handleException(Exception exception) {
        super.handleException(exception);

        //结束本应用的后台进程
        ActivityManager activityManager = (ActivityManager) Platform.activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Kills this package's background processes before the restart below.
        activityManager.killBackgroundProcesses(Platform.activity.getPackageName());

        //转跳到启动页面
        Intent intent = new Intent(Platform.activity.getApplicationContext(), SplashActivity.class);
        // NEW_TASK is needed because the application context starts the activity; CLEAR_TASK drops
        // the existing stack so the restart begins from a fresh SplashActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The restart is started before killProcess below ends this process, since no later code
        // runs once it is killed.
        Platform.activity.startActivity(intent);
        Platform.activity.finish();

        //结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        hideNavigationBar();
        // The SuperHelper API receives the activity before the early return, so it is registered
        // even when no surface context exists.
        SuperHelper.geApi().activity_creat(this,bundle);
        // Without external storage the base class only shows its dialog and makes no context.
        if (getAdaContext() == null) {
            return;
        }
        getAdaContext().getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
               System.out.println(String.format("surfaceCreated  >>>>>"));
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                // Only landscape sizes are forwarded while isChangeActivity is set. Example:
                // 1920x1080 after the initial 0x0 cache is forwarded and cached; a repeat
                // 1920x1080 is skipped; 1080x1920 is logged and ignored without touching the
                // cache.
                if (w >= h && Platform._this.isChangeActivity) {
                    if (screenw == w && screenh == h) {
                        System.out.println(String.format(" surfaceChanged屏幕大未发生尺寸变化  不通知屏幕变化"));
                        return;
                    }
                    screenw = w;
                    screenh = h;

                    System.out.println(String.format("surfaceChanged 02>>>>>%s %s", w, h));
                    getAdaContext().onSurfaceChanged(w, h);
                } else {
                    System.out.println(String.format(" surfaceChanged横屏转竖屏  不通知屏幕变化"));
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        // 创建方向改变监听
        ((GameActivity) Platform.activity).createOrientationEventListener();

        // 创建重力感应监听
        ((GameActivity) Platform.activity).createSensorEventListener();
    }

    @SuppressWarnings("all")
    public void hideNavigationBar() {
        // Unlike the splash screen, the immersive flags below are applied on every version, with
        // the cutout mode added from Android 9.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            ApiModelHelper.setCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            //LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT=0
            //LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES=1,
            //LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER=2
            getWindow().setAttributes(lp);
        }
        int oldvis = getWindow().getDecorView().getSystemUiVisibility();
        if (oldvis != getFullScrrenState()) {
            getWindow().getDecorView().setSystemUiVisibility(getFullScrrenState());
        }
    }

    public static int getFullScrrenState() {
        //View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        return 5638;
    }

    /**
     * Saving and restoring state both go to the SuperHelper API alone, without calling the base
     * class implementation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SuperHelper.geApi().activity_save_instance_state(outState);
    }

    @Override
    protected void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
        SuperHelper.geApi().activity_restore_instance_state(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The API hears of the new configuration before the base class does; activity results and
        // new intents below follow the same order, while permission results reach the base class
        // first.
        SuperHelper.geApi().activity_configurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes also go to the platform SDK, after the base class has handled them.
        Platform._this.getSdk().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        LogUtil.info("SdkInvoker", "onAttachedToWindow");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SuperHelper.geApi().activity_RequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SuperHelper.geApi().activity_Result(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        SuperHelper.geApi().activity_newIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While gameKeyDown is false every key, including back, is consumed by returning true, so
        // neither the base class nor the system handles it.
        if (Platform._this.gameKeyDown) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

}
