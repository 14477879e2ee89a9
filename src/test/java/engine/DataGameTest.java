/*
 * Runs the datagame example from its start and, once its script has finished, checks the global
 * variables it left for saving, translation, data tables, JSON, dates, clocks, random draws and
 * codecs. It then reads the save slot back through Record itself. Results are read only after the
 * script has set crypto, and the string table is reset on the way out.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sdk.npc.game.GameRunner;

import common.Record;
import common.StringTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Save data, localisation, data table, JSON, time, random and codec natives of a game run from the start. */
@RunWith(RobolectricTestRunner.class)
public class DataGameTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void scriptSavesTranslatesParsesAndEncodes() throws Exception {
		GameRunner game = new GameRunner(dir.getRoot(), "example", "src/test/resources/engine/datagame");
		// Steps one frame at a time until the script has set crypto, capped at 100 frames so a
		// stalled script ends the loop rather than hanging the test.
		for (int i = 0; i < 100 && GsVM.getVar("crypto") == null; i++) {
			game.frames(1);
		}

		assertFalse(GsVM.getVar("fresh").getBol());
		assertTrue(GsVM.getVar("saved").getBol());
		assertEquals("true,120,null", GsVM.getVar("record").getStr());
		// Reopens the slot the script wrote, so gold and the absent name come from the saved file
		// rather than from the VM.
		assertTrue(Record.select("save/slot"));
		assertTrue(Record.load());
		assertEquals(120, Record.get("gold").getNum());
		assertNull(Record.get("name"));
		assertFalse(new File(dir.getRoot(), "save/tmp").exists());
		assertEquals("{\"n\":[1,2.5,true],\"w\":\"Épée\",\"x\":null}", GsVM.getVar("json").getStr());
		assertEquals("1,[[Épée]]", GsVM.getVar("table").getStr());
		assertEquals("2023/11", GsVM.getVar("date").getStr());
		assertTrue(GsVM.getVar("clock").getBol());
		String[] draws = GsVM.getVar("random").getStr().split("/");
		assertEquals(draws[0], draws[1]);
		assertEquals("hello,u/MW6NlArwrT,Plaintext,900150983cd24fb0d6963f7d28e17f72", GsVM.getVar("crypto").getStr());
		game.stop();
		// Clears the table the game loaded so that later tests start without its translations.
		StringTable.loadTable(null);
	}
}
