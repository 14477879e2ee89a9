package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sdk.npc.game.GameRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pages and stacks of a game run from the start (pagegame/*.gsa). */
@RunWith(RobolectricTestRunner.class)
public class PageGameTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void pagesOpenGoBackReplaceAndStacksBroadcast() throws Exception {
		GameRunner game = new GameRunner(dir.getRoot(), "example", "src/test/resources/engine/pagegame");
		for (int i = 0; i < 100 && GsVM.getVar("closed") == null; i++) {
			game.frames(1);
		}

		// start.cs opened pa.cs, which went back; start.cs went on and was replaced by pb.cs;
		// pb.cs opened a stack whose page pc.cs ran.
		assertEquals("sarbc", GsVM.getVar("order").getStr());
		// Priority 10 ran at once when spawned (below pb.cs's 50, already run this frame), then
		// before pb.cs; priority 90 after it.
		assertEquals("lmhlm", GsVM.getVar("prio").getStr());
		assertEquals("1,1,pb.cs", GsVM.getVar("stacks").getStr());
		assertEquals(1, GsVM.getVar("sent").getNum());
		assertEquals("hi", GsVM.getVar("hello").getStr());
		// pc.cs went back from its stack's only page, which closed the stack.
		assertTrue(GsVM.getVar("closed").getBol());
		game.stop();
	}
}
