/*
 * Checks, under Robolectric, the order in which AdaIO.getResourceContent searches for a name, and
 * how an Outline finds an entry by hash. A temporary folder serves as AdaIO's base directory. The
 * outline helper builds the binary format in memory: an entry count, then each entry's name
 * hashCode, offset into the blob and length, then the blob itself. Each test starts from the state
 * set in base, and AdaIO.clean runs after it.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import core.HashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where AdaIO finds a resource, and how an outline finds its entries. */
@RunWith(RobolectricTestRunner.class)
public class AdaIOTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void base() {
		AdaIO.manager = RuntimeEnvironment.getApplication().getAssets();
		AdaIO.baseDirectory = dir.getRoot().getPath() + "/";
		AdaIO.useAssetPath = false;
		// Local version 1000 is why a cached download is found under comm/1000, and why a
		// fileVersions entry of 1001 counts as newer.
		AdaIO.localVersion = 1000;
		AdaIO.usePatch(true);
	}

	@After
	public void clean() {
		AdaIO.clean();
	}

	// An outline of name, data pairs: entries sorted by the signed hash of the name, then the blob.
	static AdaIO.Outline outline(Object... entries) throws Exception {
		Integer[] order = new Integer[entries.length / 2];
		for (int i = 0; i < order.length; i++) order[i] = i * 2;
		// order holds the even indexes, the name slots. They are sorted by signed int comparison
		// of the hashes, so a name with a negative hashCode comes before one with a positive
		// hashCode.
		Arrays.sort(order, (a, b) -> Integer.compare(entries[a].hashCode(), entries[b].hashCode()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		out.writeInt(order.length);
		for (int i : order) {
			byte[] data = (byte[]) entries[i + 1];
			out.writeInt(entries[i].hashCode());
			// The offset is the blob's size before this entry's data is appended. Offsets are
			// therefore relative to the start of the blob, which follows the whole table.
			out.writeInt(blob.size());
			out.writeInt(data.length);
			blob.write(data);
		}
		blob.writeTo(out);
		return new AdaIO.Outline(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	static byte[] gzip(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes());
		}
		return bytes.toByteArray();
	}

	static String read(String name) throws Exception {
		try (InputStream in = AdaIO.getResourceContent(name)) {
			return in == null ? null : new String(in.readAllBytes());
		}
	}

	void write(String path, String text) throws Exception {
		File f = new File(dir.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	@Test
	public void lookupGoesPatchCachedAssetsThenUpdateAndResourceOutlines() throws Exception {
		// This is read before any outline is set, so it holds the bundled asset that later lookups
		// must still prefer.
		String asset = read("agent");
		AdaIO.resourceOutline = outline("agent", "outline".getBytes(), "x.cs", gzip("script"), "y.txt", "old".getBytes());
		AdaIO.updateOutline = outline("y.txt", "new".getBytes());

		assertEquals("script", read("x.cs")); // a .cs entry is gzip
		assertEquals("new", read("y.txt")); // update.out before resource.out
		write("comm/1000/x.cs", "downloaded");
		assertEquals("downloaded", read("x.cs")); // the cached full version
		assertEquals(asset, read("agent")); // assets before outlines
		AdaIO.fileVersions.put("agent", 1001);
		assertEquals("outline", read("agent")); // unless version.json lists a newer one
		write("patch/agent", "patched");
		assertEquals("patched", read("agent"));
		AdaIO.fileRemap = new HashMap();
		AdaIO.fileRemap.put("z.txt", "agent");
		assertEquals(asset, read("z.txt")); // remap renames assets
		assertNull(read("missing"));
	}

	@Test
	public void outlineFindsEntriesBySignedHash() throws Exception {
		// hashes of both signs, and more entries than one probe reaches
		Object[] entries = new Object[16];
		for (int i = 0; i < 8; i++) {
			// The base letters a, d, g and so on step by three, so every name is distinct. Each
			// entry's data is the single byte i, so read() returns the index the entry was stored
			// under.
			entries[i * 2] = "file" + (char) ('a' + i * 3) + (i % 2 == 0 ? "\u00e9\u00e9\u00e9" : "");
			entries[i * 2 + 1] = new byte[] {(byte) i};
		}
		AdaIO.Outline outline = outline(entries);
		for (int i = 0; i < 8; i++) {
			assertEquals(i, outline.openEntry((String) entries[i * 2]).read());
		}
		// A name that is absent from the table gives -1 rather than a nearby slot.
		assertEquals(-1, outline.indexOf("other"));
	}
}
