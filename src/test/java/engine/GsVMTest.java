package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import adapter.AdaIO;

import common.ScriptBridge;
import common.ScriptStack;
import common.StringTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Scripts made with gsasm (sources beside them in the test resources), run as the engine runs them. */
@RunWith(RobolectricTestRunner.class)
public class GsVMTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void patchDirectory() throws Exception {
		AdaIO.baseDirectory = dir.getRoot().getAbsolutePath() + "/";
		AdaIO.usePatch(true);
		new File(dir.getRoot(), "patch").mkdirs();
		GsVM.releaseBuffers();
	}

	@After
	public void clear() {
		ScriptStack.clearAll();
		StringTable.loadTable(null);
	}

	private void patch(String name) throws Exception {
		try (InputStream in = getClass().getResourceAsStream("/engine/" + name)) {
			Files.write(new File(dir.getRoot(), "patch/" + name).toPath(), in.readAllBytes());
		}
	}

	// As GsManager.runScript runs edition.cs and config.cs, with the string table loaded first.
	@Test
	public void invokeRunsFunctionsContainersAndOperators() throws Exception {
		patch("vm.cs");
		patch("lib.cs");
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		out.writeInt(1);
		out.writeInt("Hello ".hashCode());
		out.writeUTF("Bonjour ");
		Files.write(new File(dir.getRoot(), "patch/text.bin").toPath(), table.toByteArray());
		StringTable.loadTable("text.bin");

		GsVM vm = GsVM.create(new ScriptBridge(null, null), 0, 0, 0, "vm.cs", false);
		// A failed invocation gives its pooled VM back: more failures than the pool holds, of a
		// function that fails and then of one that is missing.
		for (int i = 0; i < 12; i++) {
			try {
				vm.invoke(i < 6 ? "Fail_0" : "Missing_0", null);
				fail();
			} catch (EngineException expected) {
			}
		}
		vm.invoke("Main_0", null);

		assertEquals(42, GsVM.getVar("sum").getNum());
		assertEquals(120, GsVM.getVar("fact").getNum());
		assertEquals("Bonjour 7", GsVM.getVar("text").getStr());
		assertEquals(18, GsVM.getVar("mod").getNum());
		assertTrue(GsVM.getVar("cmp").getBol());
		assertEquals(-5f, GsVM.getVar("flt").getDec(), 0f);
		assertEquals(2, GsVM.getVar("alen").getNum());
		assertEquals(25, GsVM.getVar("asum").getNum());
		assertEquals(8, GsVM.getVar("mget").getNum());
		assertEquals(10, GsVM.getVar("mk").getNum());
		assertEquals(8, GsVM.getVar("loc").getNum());
		assertEquals(42, GsVM.getVar("twice").getNum());
		assertEquals(6000000001.0, GsVM.getVar("big").getBig().value, 0);
		assertTrue(GsVM.getVar("bigcmp").getBol());
		assertTrue(GsVM.getVar("gone").getBol());
		assertTrue(GsVM.getVar("done").getBol());
	}

	// A page VM as ScriptStack runs it, one update a frame.
	@Test
	public void pageVmPausesAcrossFramesAndRunsChildren() throws Exception {
		patch("page.cs");
		ScriptStack stack = new ScriptStack(null, true, true);
		stack.openPage("page.cs");
		ScriptStack.stacks.append(stack);
		for (int frame = 0; frame < 6; frame++) {
			ScriptStack.update();
		}
		// Main waits 3 frames inside Burst_0 and then counts frames 4-6.
		assertEquals(3, GsVM.getVar("frames").getNum());
		assertEquals(6, GsVM.getVar("ticks").getNum());
		// Blink_0 ran the 3 frames of Burst_0's call and was destroyed when it returned.
		assertEquals(3, GsVM.getVar("blinks").getNum());

		// A child spawned by an invoked function (as a broadcast runs it) joins the page VM and
		// starts on the next frame; it ends with the page VM.
		GsVM page = ((ScriptBridge) stack.pages.getLast()).getVm();
		page.invoke("Later_0", null);
		ScriptStack.update();
		ScriptStack.update();
		assertEquals(1, GsVM.getVar("lates").getNum());
		page.destroy();
		ScriptStack.update();
		assertEquals(1, GsVM.getVar("lates").getNum());
	}
}
