/*
 * Plays a video file for a VideoActivity and finishes that activity when playback completes, when
 * back is pressed, or on a tap. show must be called before any of these events, because it stores
 * the activity that hide finishes. The startType passed to show decides how taps exit.
 */
package com.zenravio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

import platform.sdk.CloseVideDialog;

public class GameVideoView extends VideoView implements MediaPlayer.OnCompletionListener {
    private boolean exit = true;
    int  startType = 0;

    private VideoActivity pActivity;

    /**
     * Called from every constructor and again from show; running it again only sets the same focus
     * flags and completion listener.
     */
    public void init() {
        setFocusableInTouchMode(true);
        setFocusable(true);
        setOnCompletionListener(this);
    }

    public GameVideoView(Context context) {
        super(context);
        init();
    }

    public GameVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GameVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public GameVideoView(Context context, AttributeSet attrs, int defStyle, int defStyleres) {
        super(context, attrs, defStyle, defStyleres);
        init();
    }

    public void show(VideoActivity activity, String uri, int stype) {
        this.pActivity = activity;
        startType = stype;
        init();
        setVideoPath(uri);
        start();
    }

    public void hide() {
        pActivity.finish();
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        hide();
    }


    /**
     * Counts ACTION_DOWN taps passed to hideVideos; this class never resets it.
     */
    public int  click = 0;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true consumes the down event, so the base VideoView does not handle the tap.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && exit) {
            Log.i("SdkInvoker", "click ");
            click++;
            hideVideos(startType, click);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 点击视频时的退出方式
     * @param startType 1：点击时询问退出，且可以继续播放视频   2：点击两次视频直接退出   其他：点击直接退出
     * @param click 点击次数
     */
    public void hideVideos(int startType,int click) {
        // With type 2 the first tap (click 1) does nothing and the second (click 2) exits; type 1
        // pauses, then the dialog either exits or resumes playback with start.
        switch (startType){
            case 1:
                pause();
                new CloseVideDialog(pActivity, new CloseVideDialog.Callback() {
                    @Override
                    public void exitListen() {
                        hide();
                    }

                    @Override
                    public void cannelListen() {
                        start();
                    }
                }).show();
                break;
            case 2:
                if (click >= 2) {
                    hide();
                }
                break;
            default:
                hide();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The focus flags set in init let this view get the back key before the activity does.
        if (keyCode == KeyEvent.KEYCODE_BACK && exit) {
            hide();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
