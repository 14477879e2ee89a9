/*
 * Starts the engine inside GameActivity through GameRunner, with a temporary folder as its root.
 * It checks what the scripts of the example game and of src/test/resources/games/input do: config
 * values read through EngineConfig, draw calls counted by ShadowGLES20, touch coordinates and the
 * text field. Other tests follow the activity lifecycle into the engine, the platform and the
 * recording SDK. Each GameRunner is stopped after its test so that its threads do not run into the
 * next test.
 */
package com.sdk.npc.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.Editable;

import com.mellerel.presenter.RecordingApi;

import engine.EngineConfig;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import platform.Platform;

import shadows.ShadowGLES20;

/** The engine started in its host: the example game, and small games beside the tests. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	GameRunner game;

	@After
	public void stop() {
		if (game != null) game.stop();
	}

	@Test
	public void bootRunsTheScriptsAndDrawsThroughTheStandIn() throws Exception {
		game = new GameRunner(dir.getRoot(), "example");
		// Counting starts here, so the last check shows that new frames were drawn during
		// frames(5), not only earlier ones.
		int first = ShadowGLES20.frameCount();
		game.frames(5);

		assertEquals(65536, EngineConfig.readInt("TotalMemory")); // edition.cs
		assertEquals(30, EngineConfig.readInt("FramesPerSecond")); // config.cs
		// start.cs: its filled rectangle, a four-vertex triangle fan
		assertTrue(ShadowGLES20.frame(ShadowGLES20.frameCount() - 1).startsWith("glDrawArrays mode=6 count=4"));
		assertTrue(ShadowGLES20.frameCount() > first);
	}

	/** The start command's other way in: the manifest's launcher, its privacy dialog and splash first. */
	@Test
	public void launcherChainReachesADrawnFrame() throws Exception {
		game = new GameRunner(dir.getRoot(), GameRunner.launch(), "example");
		int first = ShadowGLES20.frameCount();
		game.frames(1);
		assertTrue(ShadowGLES20.frameCount() > first);
	}

	@Test
	public void pauseAndResumeReachEngineAndPlatform() throws Exception {
		RecordingApi sdk = RecordingApi.install();
		game = new GameRunner(dir.getRoot(), "example");
		game.frames(3);
		Platform platform = game.activity.platform;

		game.controller.pause();
		int paused = ShadowGLES20.frameCount();
		// The 300 ms wait gives the render thread time to draw if it were still running.
		Thread.sleep(300);
		assertEquals(paused, ShadowGLES20.frameCount()); // the engine draws nothing while paused
		// ReconnectGame reports State_Success while the activity is paused, and State_Fail once it
		// has resumed and drawn again.
		platform.doAction(Platform.ReconnectGame, null);
		assertEquals(Platform.State_Success, platform.getState());

		game.controller.resume();
		game.frames(2);
		platform.doAction(Platform.ReconnectGame, null);
		assertEquals(Platform.State_Fail, platform.getState());

		// Robolectric's restart calls onRestart and then onStart, which is why "restart start"
		// appears in the expected ending.
		game.controller.pause().stop().restart().resume(); // back from another app (restart also starts)
		game.frames(2);
		assertTrue(sdk.lifecycle.toString(), sdk.lifecycle.toString().endsWith("stop restart start resume "));
	}

	@Test
	public void withoutStorageTheInfoDialogClosesTheGame() {
		// With external storage unmounted, setup shows an AlertDialog instead of starting the
		// game. Its positive button finishes the activity once the main looper runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void surfaceDestroyedWhileStoppedIsAnsweredAndTheLoopsStayParked() throws Exception {
		game = new GameRunner(dir.getRoot(), "example");
		game.frames(2);
		game.controller.pause().stop();
		// surfaceDestroyed runs on its own daemon thread. If it blocked on the parked loops, join
		// would give up after three seconds and the assertion would fail, and the daemon flag
		// keeps that thread from holding the JVM open.
		Thread destroy = new Thread(() -> game.activity.getAdaContext().surfaceDestroyed(game.holder));
		destroy.setDaemon(true);
		destroy.start();
		destroy.join(3000);
		assertFalse(destroy.isAlive());
		assertTrue(game.activity.isStopped());
	}

	@Test
	public void touchReachesTheScriptSlots() throws Exception {
		game = new GameRunner(dir.getRoot(), "example", "src/test/resources/games/input");
		game.frames(3);
		game.tap(120, 75);
		game.frames(3);

		assertEquals(120, EngineConfig.readInt("TouchX"));
		assertEquals(75, EngineConfig.readInt("TouchY"));

		// The engine's text field, 5 long at most: typing over a selection replaces it, and what
		// would go past the limit is refused.
		game.activity.notifyEvent("abcd", "", 0, 5);
		// The panel is filled on the main thread, so the looper must be idled before the Editable
		// is read.
		ShadowLooper.idleMainLooper();
		Editable text = game.activity.textInputPanel.editText.getText();
		text.replace(0, 4, "wxyz");
		assertEquals("wxyz", text.toString());
		// Appending two characters to four would make six, past the limit of 5. The whole append
		// is refused rather than cut down to one character.
		text.append("uv");
		assertEquals("wxyz", text.toString());
	}
}
