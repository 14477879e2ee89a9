package drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sdk.npc.game.GameRunner;

import engine.GsVM;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shadows.ShadowGLES20;

/**
 * 3D games run from the start: the example's edition and config, then a start.cs (source beside it)
 * with its data, in the test resources under drawable/.
 */
@RunWith(RobolectricTestRunner.class)
public class Scene3DTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	private static Matcher lastFrame(String pattern) {
		String frame = ShadowGLES20.frame(ShadowGLES20.frameCount() - 1);
		Matcher matcher = Pattern.compile(pattern).matcher(frame);
		assertTrue(frame, matcher.matches());
		return matcher;
	}

	// A frame: the light pass draws the module with one program, the composite's glowing part goes
	// into the bloom chain with another; the blur and the chain's three steps copy targets; the
	// camera pass draws both meshes with the material's program; then the billboard's rectangle
	// and the bloom sprite. On its blend's first frame the module's root stands 3/4 at frame 3 of
	// sequence 0 (x 30) and 1/4 at the start of sequence 1 (x 100); the touch then finds its box,
	// moved back by that much.
	@Test
	public void sceneDrawsThroughLightCameraBlurAndBloom() throws Exception {
		GameRunner game = new GameRunner(dir.getRoot(), "example", "src/test/resources/drawable/scene3d");
		game.frames(4);
		game.tap(180, 240);
		game.frames(2);
		String mesh = "glDrawElements mode=4 count=3 program=(\\d+); ";
		String quad = "glDrawArrays mode=6 count=4 program=\\d+";
		Matcher frame = lastFrame(mesh + mesh + (quad + "; ").repeat(4) + mesh + mesh + quad + "; " + quad);
		assertNotEquals(frame.group(1), frame.group(2));
		assertNotEquals(frame.group(2), frame.group(3));
		assertEquals(frame.group(3), frame.group(4));
		assertEquals(47.5f, GsVM.getVar("posx").getDec(), 1e-3f);
		assertEquals(0, GsVM.getVar("posy").getDec(), 1e-3f);
		assertEquals("hero", GsVM.getVar("picked").getStr());
		game.stop();
	}

	// Three sparks alive at a time, six vertices each; the trail keeps its 8 newest segments.
	@Test
	public void particlesAndTrailsDraw() throws Exception {
		GameRunner game = new GameRunner(dir.getRoot(), "example", "src/test/resources/drawable/particles");
		game.frames(8);
		Matcher frame = lastFrame("glDrawArrays mode=4 count=18 program=(\\d+); glDrawArrays mode=5 count=14 program=(\\d+)");
		assertNotEquals(frame.group(1), frame.group(2));
		game.stop();
	}

	@Test
	public void groundAnswersHeightPathSlideAndPick() throws Exception {
		GameRunner game = new GameRunner(dir.getRoot(), "example", "src/test/resources/drawable/terrain");
		game.frames(2);
		assertEquals(16, GsVM.getVar("height").getDec(), 0);
		assertTrue(GsVM.getVar("inside").getBol());
		assertTrue(!GsVM.getVar("outside").getBol());
		// Around the inner corner; stopped short of the border.
		assertEquals("[20.0,80.0,100.0,100.0,180.0,170.0]", GsVM.getVar("path").toString());
		assertEquals("[150.0,2.0]", GsVM.getVar("slid").toString());
		assertEquals(100, GsVM.getVar("ground").getAVal(0).getDec(), 0.1f);
		assertEquals(100, GsVM.getVar("ground").getAVal(1).getDec(), 0.1f);
		game.stop();
	}
}
