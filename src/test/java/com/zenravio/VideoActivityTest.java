/*
 * Plays a video in VideoActivity under Robolectric and checks how the player's state and
 * Platform.videoEnd follow the lifecycle, a tap, the dialog it opens and the end of the clip.
 */
package com.zenravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zenravio.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

import platform.Platform;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

	/**
	 * setup takes the activity through create, start and resume; the 10 ms of main-looper time
	 * then runs what the activity posted, such as starting playback.
	 */
	private ActivityController<VideoActivity> play(String name) {
		Intent intent = new Intent().putExtra("videoName", name);
		ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		return controller;
	}

	/** The video under the game folder plays; a tap asks, cancel goes on, confirm ends it with its result. */
	@Test
	public void playsFileAndEndsWithResult() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// An empty file in the app's external files folder named after the app, which the activity
		// must resolve from the bare name it is given.
		File file = new File(app.getExternalFilesDir(app.getString(R.string.app_name_en)), "intro.mp4");
		// createNewFile returns false if the file already exists, so the test fails on a leftover
		// file instead of passing on it.
		assertTrue(file.createNewFile());
		// Set to 1 first so the later check for 2 proves the activity changed it.
		Platform.videoEnd = 1;
		ActivityController<VideoActivity> controller = play("intro.mp4");
		VideoActivity activity = controller.get();
		ShadowVideoView video = shadowOf(activity.videoView);
		assertEquals(file.getAbsolutePath(), video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		controller.pause().stop().restart().resume(); // away to another app and back
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		long now = SystemClock.uptimeMillis();
		// A down event sent straight to the view pauses playback and opens the dialog whose
		// buttons are clicked next.
		activity.videoView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertFalse(activity.isFinishing());

		activity.videoView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(2, Platform.videoEnd);

		// Reset before the second run so the completion path is checked on its own, apart from the
		// confirm path.
		Platform.videoEnd = 1;
		activity = play("intro.mp4").get();
		shadowOf(activity.videoView).getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
		assertEquals(2, Platform.videoEnd);
	}
}
