/*
 * Stores script values in a selected save slot under AdaIO.baseDirectory and reads them back with
 * Record. The calls must run in the order select, set, save, then select and load again: a
 * successful save leaves get returning null, so the values only come back through load. The second
 * test shows that a save that cannot write keeps the values in memory.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adapter.AdaIO;

import core.HashMap;
import core.ObjVector;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void saveThenLoadGivesEveryValueTypeBack() {
		// The base directory is static, so each test points it at its own temporary folder before
		// selecting a slot.
		AdaIO.baseDirectory = dir.getRoot().getAbsolutePath() + "/";
		// No slot file exists yet, so select returns false; after the save below it returns true.
		assertFalse(Record.select("save/slot1"));
		ObjVector list = new ObjVector();
		list.append(new ScriptObj(3));
		list.append(new ScriptObj("three"));
		HashMap map = new HashMap();
		map.put(new ScriptObj("hp"), new ScriptObj(1.5f));
		Record.set("list", new ScriptObj(list));
		Record.set("map", new ScriptObj(map));
		Record.set("on", new ScriptObj(true));
		assertTrue(Record.save());
		// A successful save empties the in-memory values, so the checks below prove they came back
		// through load.
		assertNull(Record.get("on"));

		assertTrue(Record.select("save/slot1"));
		assertTrue(Record.load());
		ObjVector read = Record.get("list").getAry();
		assertEquals(3, ((ScriptObj) read.get(0)).getNum());
		assertEquals("three", ((ScriptObj) read.get(1)).getStr());
		// A delta of 0 is enough because 1.5 is exact in float and must survive the round trip
		// unchanged.
		assertEquals(1.5f, Record.get("map").getMVal(new ScriptObj("hp")).getDec(), 0f);
		assertTrue(Record.get("on").getBol());
	}

	@Test
	public void aFailedSaveKeepsTheValues() {
		AdaIO.baseDirectory = dir.getRoot().getAbsolutePath() + "/";
		// A directory now sits where the slot file would be written, so save returns false.
		new File(dir.getRoot(), "save/slot1").mkdirs();
		Record.select("save/slot1");
		Record.set("on", new ScriptObj(true));
		assertFalse(Record.save());
		assertTrue(Record.get("on").getBol());
	}
}
