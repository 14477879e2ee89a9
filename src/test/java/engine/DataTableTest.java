/*
 * Writes a data table file by hand into the patch folder and loads record 1 of table 6 through
 * DataTable.loadItem. The test checks that each group's type list is reused until the group's
 * bytes run out. The first group holds a string index and an int. The second lists one short type
 * but carries two shorts, so it comes back as two values.
 */
package engine;

import static org.junit.Assert.assertEquals;

import adapter.AdaIO;

import common.ScriptObj;

import core.ObjVector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DataTableTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void readsEachGroupRepeatingItsTypeList() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);                      // strings
		out.writeShort(5);
		out.writeChars("Sword");
		out.writeInt(2);                      // groups: (string, int) and (short), read while bytes remain
		out.writeShort(2);
		out.writeShort(0);
		out.writeShort(2);
		out.writeShort(1);
		out.writeShort(3);
		out.writeInt(2);                      // offsets: record 1 at 0
		out.writeInt(0);
		out.writeInt(0);
		// 14 bytes: the two size shorts (4), group one's short string index and int (2 + 4 = 6),
		// and group two's two shorts (4).
		out.writeInt(14);                     // data: group sizes 6 and 4, then the values
		out.writeShort(6);
		out.writeShort(4);
		out.writeShort(0);
		out.writeInt(150);
		out.writeShort(7);
		out.writeShort(8);
		// Patch reads go to the temporary folder, so the file written below is the one loadItem
		// finds.
		AdaIO.baseDirectory = dir.getRoot().getAbsolutePath() + "/";
		AdaIO.usePatch(true);
		new File(dir.getRoot(), "patch").mkdirs();
		Files.write(new File(dir.getRoot(), "patch/" + common.Toolkit.transName(6, ".te")).toPath(), bytes.toByteArray());

		ObjVector groups = DataTable.loadItem(6, 1, true).getAry();
		ObjVector first = ((ScriptObj) groups.get(0)).getAry();
		// Index 0 in the one-entry string list above resolves to Sword.
		assertEquals("Sword", ((ScriptObj) first.get(0)).getStr());
		assertEquals(150, ((ScriptObj) first.get(1)).getNum());
		ObjVector second = ((ScriptObj) groups.get(1)).getAry();
		// Group two's 4 bytes hold its single short type twice, so it yields two values, the
		// second being 8.
		assertEquals(2, second.size());
		assertEquals(8, ((ScriptObj) second.get(1)).getNum());
	}
}
