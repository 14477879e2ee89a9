package com.sdk.npc.game;

import android.content.Intent;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shadows.ShadowGLES20;

/**
 * The start command (not a test: surefire's default includes skip this name). Runs the game folder
 * -Dgame (default example; several, comma-separated, are copied in order) through GameActivity for
 * -Dframes drawn frames (default 10), prints the engine's log and what each frame drew, and taps
 * at x,y on a frame given as -Dtap=frame:x,y. With -Dfrom=launcher it starts at the manifest's
 * launcher and follows its chain to GameActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		int frames = Integer.getInteger("frames", 10);
		String[] tap = System.getProperty("tap", "0:0,0").split("[:,]");
		int tapFrame = Integer.parseInt(tap[0]);
		Intent launched = "launcher".equals(System.getProperty("from")) ? GameRunner.launch() : null;
		GameRunner game = new GameRunner(Files.createTempDirectory("game").toFile(), launched, System.getProperty("game", "example").split(","));
		int start = ShadowGLES20.frameCount();
		for (int frame = 1; frame <= frames; frame++) {
			if (frame == tapFrame) {
				System.out.println("tap at " + tap[1] + "," + tap[2]);
				game.tap(Float.parseFloat(tap[1]), Float.parseFloat(tap[2]));
			}
			game.frames(1);
			System.out.println("frame " + frame + ": " + ShadowGLES20.frame(start + frame - 1));
		}
		game.stop();
	}
}
