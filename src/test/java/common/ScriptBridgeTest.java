/*
 * Writes a binary data table and the script bridge.cs into the patch folder of a temporary base
 * directory. It then creates a GsVM with a ScriptBridge and runs Main_0, and reads the globals the
 * script leaves behind. The count and name show the table was read through the bridge's natives.
 * The two parts "a" and "b?c" show that the split keeps the '?' as plain text.
 */
package common;

import static org.junit.Assert.assertEquals;

import adapter.AdaIO;

import core.ObjVector;

import engine.GsVM;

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

/** Natives of ScriptBridge called from a script made with gsasm (bridge.gsa beside bridge.cs). */
@RunWith(RobolectricTestRunner.class)
public class ScriptBridgeTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void scriptReadsDataTableAndSplitsLiterally() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// DataOutputStream writes big-endian ints and shorts, and writeChars writes two bytes per
		// char, so "Sword" takes 10 bytes after its 16-bit length of 5.
		out.writeInt(1);                      // strings
		out.writeShort(5);
		out.writeChars("Sword");
		out.writeInt(1);                      // one group of one string
		out.writeShort(1);
		out.writeShort(0);
		out.writeInt(2);                      // offsets: record 1 at 0
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(4);                      // data: group size 2, string 0
		out.writeShort(2);
		out.writeShort(0);
		out.writeInt(1);                      // ids from 1000 map to records from 1
		out.writeInt(1000);
		out.writeInt(1);
		out.writeInt(1);
		out.writeInt(1);
		out.writeInt(1);
		// The base directory and patch use are set before the VM is created, and both files are
		// written before the script runs.
		AdaIO.baseDirectory = dir.getRoot().getAbsolutePath() + "/";
		AdaIO.usePatch(true);
		File patch = new File(dir.getRoot(), "patch");
		patch.mkdirs();
		// The file name comes from Toolkit.transName for 5 and ".te", so the test does not
		// hard-code that naming.
		Files.write(new File(patch, Toolkit.transName(5, ".te")).toPath(), bytes.toByteArray());
		try (InputStream in = getClass().getResourceAsStream("/common/bridge.cs")) {
			Files.write(new File(patch, "bridge.cs").toPath(), in.readAllBytes());
		}

		// Main_0 is invoked with no arguments; the results are read afterwards as VM globals.
		GsVM.create(new ScriptBridge(null, null), 0, 0, 0, "bridge.cs", false).invoke("Main_0", null);

		assertEquals(1, GsVM.getVar("count").getNum());
		assertEquals("Sword", GsVM.getVar("name").getStr());
		ObjVector parts = GsVM.getVar("parts").getAry();
		assertEquals(2, parts.size());
		assertEquals("a", ((ScriptObj) parts.get(0)).getStr());
		assertEquals("b?c", ((ScriptObj) parts.get(1)).getStr());
	}
}
