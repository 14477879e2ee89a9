/*
 * Checks Toolkit helpers against fixed expected values. The seeded generator is tested for
 * repeatability, for saving and restoring its state in slot 1 and for the ranges of its draws. The
 * text and byte codecs (URL, base64, RC4, MD5, the repeating-key XOR, number formatting and
 * parsing) are checked against exact outputs. The last test parses JSON bytes into script objects
 * and unpacks a zip into a folder under the base directory.
 */
package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adapter.AdaIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ToolkitTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void seededRandomRepeatsAndRestoresSavedState() {
		// Seeding with 7 must give the same three draws again after the second setRandom(7) below.
		Toolkit.setRandom(7);
		int[] first = { Toolkit.getRandomInt(100), Toolkit.getRandomInt(100), Toolkit.getRandomInt(100) };
		// The state is stored in slot 1 before two draws move the generator on; loadRandom(1) must
		// rewind it so the same int comes next.
		Toolkit.saveRandom(1);
		int next = Toolkit.getRandomInt(1 << 20);
		Toolkit.getRandomFloat();
		Toolkit.loadRandom(1);
		assertEquals(next, Toolkit.getRandomInt(1 << 20));
		Toolkit.setRandom(7);
		assertArrayEquals(first, new int[] { Toolkit.getRandomInt(100), Toolkit.getRandomInt(100), Toolkit.getRandomInt(100) });
		boolean[] seen = new boolean[3];
		for (int i = 0; i < 200; i++) {
			// The value minus 3 indexes an array of three, so any draw outside 3 to 5 would throw;
			// after 200 draws all three slots must be set, so both ends are included.
			seen[Toolkit.getRandomInt(3, 5) - 3] = true;
			float f = Toolkit.getRandomFloat();
			// Floats must fall in the half-open range from 0 to 1.
			assertTrue(f >= 0 && f < 1);
		}
		assertArrayEquals(new boolean[] { true, true, true }, seen);
	}

	@Test
	public void textCodecsMatchTheirStandards() throws Exception {
		// Form encoding: space becomes '+', reserved characters are escaped, and é is escaped as
		// its two UTF-8 bytes.
		assertEquals("a+b%26c%3D%C3%A9", Toolkit.encodeURL("a b&c=é"));
		assertEquals("a b&c=é", Toolkit.decodeURL("a+b%26c%3D%C3%A9"));
		assertEquals("aGVsbG8=", Toolkit.base64encode("hello".getBytes("UTF-8"), false));
		assertEquals("hello", new String(Toolkit.base64decode("aGVsbG8="), "UTF-8"));
		byte[] cipher = Toolkit.rc4Encrypt("Plaintext".getBytes("UTF-8"), "Key".getBytes("UTF-8"));
		assertEquals("u/MW6NlArwrT", Toolkit.base64encode(cipher, false)); // BBF316E8D940AF0AD3
		// RC4 with the same key run again over the cipher bytes gives back the plaintext.
		assertEquals("Plaintext", new String(Toolkit.rc4Encrypt(cipher, "Key".getBytes("UTF-8")), "UTF-8"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Toolkit.md5("abc"));
		byte[] data = "script".getBytes("UTF-8");
		// encrypt XORs the data in place with the key bytes repeated: 's' with '1', 'c' with '6',
		// then round again, so a second call restores the text.
		Toolkit.encrypt(data, "16".getBytes("UTF-8"));
		assertEquals('s' ^ '1', data[0]);
		assertEquals('c' ^ '6', data[1]);
		Toolkit.encrypt(data, "16".getBytes("UTF-8"));
		assertEquals("script", new String(data, "UTF-8"));
		// With 0 as the second argument, 2.5 comes out as "3", so the value is rounded, not cut
		// off, and a half goes up.
		assertEquals("3", Toolkit.toString(new ScriptObj(2.5f), 0));
		assertEquals(42, Toolkit.toInt(new ScriptObj("42")));
	}

	@Test
	public void httpContentIsParsedAsJsonOrUnzipped() throws Exception {
		// JSON objects are read with getMVal and a string key, arrays with getAry.
		ScriptObj json = Toolkit.parseJSON("{\"a\":1,\"b\":[true,\"x\"]}".getBytes(StandardCharsets.UTF_8));
		assertEquals(1, json.getMVal(new ScriptObj("a")).getNum());
		assertEquals("x", ((ScriptObj) json.getMVal(new ScriptObj("b")).getAry().get(1)).getStr());

		AdaIO.baseDirectory = dir.getRoot().getAbsolutePath() + "/";
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Closing the ZipOutputStream finishes the archive before toByteArray reads it.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("sub/a.txt"));
			out.write("inside".getBytes(StandardCharsets.UTF_8));
		}
		// The entry path "sub/a.txt" must create the sub folder under "unpacked" in the base
		// directory.
		assertTrue(Toolkit.parseZIP(zip.toByteArray(), "unpacked"));
		assertEquals("inside", new String(Files.readAllBytes(new File(dir.getRoot(), "unpacked/sub/a.txt").toPath()), StandardCharsets.UTF_8));
		// No unpacked.zip file is left in the base directory afterwards.
		assertTrue(!new File(dir.getRoot(), "unpacked.zip").exists());
	}
}
