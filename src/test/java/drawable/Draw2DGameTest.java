package drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sdk.npc.game.GameRunner;

import engine.GsVM;
import engine.RenderState;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shadows.ShadowGLES20;

/**
 * The 2D drawing jobs run from the start: each test game (src/test/resources/drawable/NAME, over
 * the example's edition and config) draws the same scene every frame, and the GL stand-in records
 * the draw calls of a frame as mode and vertex count (programs are numbered as first used).
 */
@RunWith(RobolectricTestRunner.class)
public class Draw2DGameTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	private GameRunner game;

	// Unit tests run earlier in this JVM may leave one of the two batches taken; a game needs both.
	@Before
	public void freeBatches() {
		RenderState.pendingBatch = null;
		RenderState.freeBatches.clear();
		RenderState.batchPool.clear();
		RenderState.batchPool.append(RenderState.pendingBatchA);
		RenderState.batchPool.append(RenderState.pendingBatchB);
	}

	@After
	public void stop() {
		game.stop();
	}

	// Starts the game and returns the draw calls of its last frame, after n frames.
	private String start(String name, int n) throws Exception {
		game = new GameRunner(dir.getRoot(), "example", "src/test/resources/drawable/" + name);
		game.frames(n);
		return lastFrame();
	}

	// The draw calls of the last frame, programs numbered 1, 2, ... in the order of first use.
	private static String lastFrame() {
		Matcher program = Pattern.compile("program=(\\d+)").matcher(ShadowGLES20.frame(ShadowGLES20.frameCount() - 1));
		List<String> ids = new ArrayList<>();
		StringBuffer calls = new StringBuffer();
		while (program.find()) {
			if (!ids.contains(program.group(1))) {
				ids.add(program.group(1));
			}
			program.appendReplacement(calls, "program=" + (ids.indexOf(program.group(1)) + 1));
		}
		return program.appendTail(calls).toString();
	}

	private static String draws(String... calls) {
		return "glDrawArrays " + String.join("; glDrawArrays ", calls);
	}

	// Layer 0 before layer 1 whatever the script's order; the colour stack and transforms leave the
	// calls as they are; shapes by GL mode: fan, loop, strip, lines, triangles; a target's layer drawn
	// where the script asks, then the target as a sprite with its own program.
	@Test
	public void shapesLayersAndTargets() throws Exception {
		assertEquals(draws("mode=6 count=4 program=1", "mode=2 count=4 program=1", "mode=3 count=12 program=1",
				"mode=1 count=2 program=1", "mode=4 count=3 program=1", "mode=2 count=3 program=1",
				"mode=6 count=4 program=1", "mode=6 count=4 program=2", "mode=6 count=26 program=1"), start("shapes", 4));
	}

	// A frame of two quads, the same nested, none at zero alpha, a nine-panel (9 quads, own
	// program), bitmap text "12" and number -12 (sign and two digits), then the animation, which
	// has moved on from its first key (two quads) to its last (one quad) after five frames.
	@Test
	public void imagesSequencesNinePanelsAndBitmapText() throws Exception {
		assertEquals(draws("mode=6 count=4 program=1", "mode=6 count=4 program=1", "mode=6 count=4 program=1",
				"mode=6 count=4 program=1", "mode=4 count=54 program=2", "mode=4 count=12 program=1", "mode=4 count=18 program=1",
				"mode=6 count=4 program=1"), start("images", 12));
	}

	// Font text "Hi there" (7 glyphs: 42 vertices), the number 1234, then the text area: its icon,
	// its first row "Go" and its second row "there".
	@Test
	public void fontTextAndTextAreas() throws Exception {
		assertEquals(draws("mode=4 count=42 program=1", "mode=4 count=24 program=1", "mode=6 count=4 program=2",
				"mode=4 count=12 program=1", "mode=4 count=30 program=1"), start("text", 4));
		assertTrue(GsVM.getVar("width").getDec() > 0);
	}

	// The clip rectangle is drawn into the stencil before the content it clips; a stencil layer's
	// mask (a 20-segment fan) comes before its content; nothing is drawn for closing either.
	@Test
	public void clipAndStencil() throws Exception {
		assertEquals(draws("mode=6 count=4 program=1", "mode=3 count=10 program=1", "mode=6 count=22 program=1",
				"mode=6 count=4 program=1", "mode=1 count=2 program=1"), start("clip", 4));
	}

	// The button drawn moved and scaled takes a tap inside its moved area, not one outside it.
	@Test
	public void buttonHitTest() throws Exception {
		start("buttons", 3);
		game.tap(150, 120);
		game.frames(3);
		assertNull(GsVM.getVar("pressed"));
		game.tap(350, 180);
		game.frames(3);
		assertTrue(GsVM.getVar("pressed").getBol() && GsVM.getVar("released").getBol());
	}
}
