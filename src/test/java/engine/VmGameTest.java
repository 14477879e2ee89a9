package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sdk.agent.SplashActivity;
import com.sdk.npc.game.GameRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.ExitTrap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The VM jobs of a game run from the start (vmgame/start.gsa), which ends in a script error. */
@RunWith(RobolectricTestRunner.class)
public class VmGameTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void scriptRunsItsVmJobsAndItsErrorIsReported() throws Exception {
		PrintStream stderr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		ExitTrap.install();
		GameRunner game;
		try {
			game = new GameRunner(dir.getRoot(), "example", "src/test/resources/engine", "src/test/resources/engine/vmgame");
			long deadline = System.currentTimeMillis() + 20000;
			// The report is printed on the main thread, which then exits.
			while (!err.toString("UTF-8").contains("Script function stack")) {
				assertTrue("no error reported in 20 s", System.currentTimeMillis() < deadline);
				try {
					shadowOf(Looper.getMainLooper()).idle();
				} catch (ExitTrap.Exit expected) {
				}
				Thread.sleep(2);
			}
		} finally {
			ExitTrap.uninstall();
			System.setErr(stderr);
		}

		assertEquals(6, GsVM.getVar("sum").getNum());
		assertEquals(15, GsVM.getVar("named").getNum());
		assertEquals(5, GsVM.getVar("seen").getNum());
		assertEquals("[1,2,3]/2/3", GsVM.getVar("arr").getStr());
		assertEquals("7/0", GsVM.getVar("map").getStr());
		assertEquals("[1,2,3]", GsVM.getVar("sorted").getStr());
		assertEquals("3,3.5,7,2,-4,true,true,true", GsVM.getVar("ops").getStr());
		// Child_1(2) ran frames 1-2; Blink_0 lived the 2 frames of Scoped_0's call.
		assertEquals(4, GsVM.getVar("kids").getNum());
		assertEquals(2, GsVM.getVar("blinks").getNum());
		// Stopping Child_1 stopped Sub_0 with it, but not Root_0, attached to the page's VM.
		assertEquals(3, GsVM.getVar("rootafter").getNum());
		assertEquals(0, GsVM.getVar("subafter").getNum());
		assertTrue(GsVM.getVar("childfocus").getBol());
		assertEquals("false,true", GsVM.getVar("focus").getStr());
		assertEquals(42, GsVM.getVar("twice").getNum());
		assertTrue(GsVM.getVar("gone").getBol());
		assertTrue(GsVM.getVar("done").getBol());
		// The engine prints the Java trace with the script's call stack, restarts at the splash
		// and exits.
		String report = err.toString("UTF-8");
		assertTrue(report, report.contains("Invalid function :Nope_0"));
		assertTrue(report, report.contains("call Main_0 (start.cs)"));
		assertEquals(SplashActivity.class.getName(), shadowOf(game.activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, ExitTrap.lastStatus);
		game.stop();
	}
}
