/*
 * Shows a full-screen activity with no title bar that plays a startup video through GameVideoView.
 * The video name defaults to h2_start.mp4, and the "videoName" intent extra can replace it. The
 * folder comes from the app_name_en string and the target SDK level. The view is started with
 * startType 1, so a tap pauses and asks before exiting. Every finish of this activity sets
 * Platform.videoEnd to 2.
 */
package com.zenravio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zenravio.library.R;

import java.io.File;

import platform.Platform;
import platform.datatracking.LogUtil;

public class VideoActivity extends Activity implements View.OnClickListener {

    public static final String TAG = "SdkInvoker";
    GameVideoView videoView;
    String videoName ="h2_start.mp4";
    private int click = 0;

    public Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);
        hideNavigationBar();
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null){
            // If extras exist but lack this key, getString returns null and videoName becomes
            // null.
            videoName = bundle.getString("videoName");
        }
        videoView = (GameVideoView) findViewById(R.id.VideoView_advView);

        handler = new Handler();
        Log.i(TAG, "ready play");
        Handler videoHandler = new Handler();
        // Posted with a 10 ms delay, so the path is built and playback starts on the main thread
        // after onCreate has returned.
        videoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Needs a string resource named app_name_en; getString throws if the lookup
                // returns 0.
                int resourceId = getResources().getIdentifier("app_name_en", "string", getPackageName());
                String appName = getString(resourceId);
                String path = "";
                int targetSdkVersion = getApplicationInfo().targetSdkVersion;
                //targetSdkVersion >= 23 时使用应用私有的外部存储目录
                if (targetSdkVersion < 23) {
                    path = Environment.getExternalStorageDirectory() + "/" + appName+ "/";
                } else {
                    File file = getExternalFilesDir(appName);
                    path = file.getAbsolutePath() + "/";
                }
                // E.g. app name "Demo" below SDK 23 gives <external storage
                // root>/Demo/h2_start.mp4; at SDK 23 or above the folder is the app's own external
                // files dir named Demo.
                String videoPath = path + videoName;
                Log.i(TAG, "path:" + path);
                Log.i(TAG, "path:" + videoPath);
                File file = new File(videoPath);
                Log.i(TAG, "exists:" + file.exists());
                // The existence check is only logged; playback is tried either way.
                if (file.exists()) {
                    Log.i(TAG, "视频存在");
                } else {
                    Log.i(TAG, "视频不存在");
                }
                videoView.show(VideoActivity.this, videoPath, 1);
            }
        }, 10);
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "点击了");
    }

    public void showVideoView(final String videoName, final boolean endApp) {
        handler.post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Runs on the handler made in onCreate, so other threads may call it once onCreate has run; it
     * drops the view reference and sets the full-screen flags again.
     */
    public void hideVideoView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView = null;
                    hideNavigationBar();
                }
            }
        });
    }

    public void hideNavigationBar() {
        int uiOptions = platform.datatracking.DeviceInfo.getFullScrrenState();
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * Posts r to the main thread's queue from whatever thread calls it.
     */
    public void runInThread(Runnable r) {
        new Handler(this.getMainLooper()).post(r);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the closing animation is suppressed.
        overridePendingTransition(0, 0);
        Platform.videoEnd = 2;
    }


    @Override
    protected void onPause() {
        // The video pauses with the activity and restarts in onResume.
        videoView.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        videoView.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.info(TAG, "video onRestart");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.info(TAG, "video onNewIntent: " + intent.toString());
    }

    /**
     * Key events reach the focused GameVideoView first, and it consumes back while its exit flag
     * is set, so this sees only the keys the view passes on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
