/*
 * Calls the natives of GameExtend one group at a time through invokeFunction, naming each by a
 * built string whose hashCode matches the native's hash. Results are checked against files in a
 * temporary folder, a loopback HTTP server fed from routes, a raw loopback socket peer and the
 * intents the Robolectric activity starts. Natives that work in the background, such as downloads,
 * the socket link and the login fetch, are polled with waitFor through their status natives until
 * they report a state. setUp and tearDown start and stop the HTTP server, AdaTask and the activity
 * around each test.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import adapter.AdaIO;
import adapter.AdaTask;

import com.sun.net.httpserver.HttpServer;

import common.Record;
import common.ScriptBridge;
import common.ScriptObj;

import core.HashMap;
import core.ObjVector;

import encrytion.DES;

import engine.GsVM;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.Platform;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Each native group of GameExtend/ZExtend, called the way the VM calls an Extend. */
@RunWith(RobolectricTestRunner.class)
public class GameExtendTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * Maps each raw, still percent-encoded request path to its response body; a path with no entry
	 * is answered 404.
	 */
	private final java.util.HashMap<String, byte[]> routes = new java.util.HashMap<>();
	private HttpServer http;
	private String base;
	private Activity activity;
	private GameExtend ext;

	@Before
	public void setUp() throws Exception {
		// Relative names resolve under the temporary folder; the csv tests put their files in its
		// patch directory.
		AdaIO.baseDirectory = dir.getRoot() + "/";
		AdaIO.patchEnabled = true;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Platform.activity = activity;
		ext = new GameExtend();
		AdaTask.start();
		// Port 0 lets the system choose a free loopback port, which is read back into base below.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", x -> {
			byte[] body = routes.get(x.getRequestURI().getRawPath());
			// Unknown paths get 404 with length -1, which means no body.
			x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) x.getResponseBody().write(body);
			x.close();
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@After
	public void tearDown() {
		ext.destroy();
		http.stop(0);
		AdaTask.stop();
		Platform.activity = null;
	}

	/** A native name: any string whose hashCode is the native's hash (seven base-31 digits). */
	private static String name(int hash) {
		// String.hashCode sums each char times 31 to the power of its distance from the end,
		// wrapping at 32 bits, so the hash written in base 31 as seven chars reproduces it; 31^7
		// exceeds 2^32, so every int fits. For example, hash 32 gives the digits 0,0,0,0,0,1,1,
		// whose hashCode is 1 × 31 + 1 = 32.
		char[] c = new char[7];
		// Reads a negative hash as its unsigned value, for example -1 as 4294967295, which still
		// fits in seven digits.
		long h = hash & 0xffffffffL;
		for (int i = 6; i >= 0; i--, h /= 31) c[i] = (char) (h % 31);
		return new String(c);
	}

	private ScriptObj call(int hash, Object... args) {
		ScriptObj[] a = new ScriptObj[args.length];
		// Wraps each argument as the VM would pass it: a ScriptObj as it is, an Integer or Boolean
		// boxed into a ScriptObj, and anything else cast to String.
		for (int i = 0; i < args.length; i++)
			a[i] = args[i] instanceof ScriptObj ? (ScriptObj) args[i] : args[i] instanceof Integer ? new ScriptObj((int) (Integer) args[i])
					: args[i] instanceof Boolean ? new ScriptObj((boolean) (Boolean) args[i]) : new ScriptObj((String) args[i]);
		ScriptObj ret = new ScriptObj();
		// invokeFunction must report that it handled the name; no VM is passed here, while the
		// sort test passes one for its script comparator.
		assertTrue(ext.invokeFunction(null, name(hash), a, ret));
		return ret;
	}

	private static ScriptObj get(ScriptObj map, String key) {
		return map.getMVal(new ScriptObj(key));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		boolean ok = false;
		// Polls every 20 ms for up to 500 tries, about 10 s, and fails if the condition never
		// holds.
		for (int i = 0; i < 500 && !(ok = done.getAsBoolean()); i++) Thread.sleep(20);
		assertTrue(ok);
	}

	private void write(String name, String text) throws Exception {
		File f = new File(dir.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] aes(int mode, String key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// ECB with PKCS5 padding, keyed by the bytes of the key string; the 16-character keys used
		// here make 128-bit keys.
		c.init(mode, new SecretKeySpec(key.getBytes(), "AES"));
		return c.doFinal(data);
	}

	@Test
	public void csvTableLoadsAndLooksUpRows() throws Exception {
		// Three CRLF rows, each an id and a JSON value; the third value is an array, not an
		// object.
		write("patch/t.csv", "7,{\"a\":1}\r\n9,{\"a\":\"x\"}\r\n3,[1]\r\n");
		ScriptObj table = call(188594332, "t.csv");
		// The row count is 3; id 9 sits at row index 1, and the absent id 8 gives -1.
		assertEquals(3, call(-87264239, table).getNum());
		assertEquals(1, call(-1861107403, table, 9).getNum());
		assertEquals(-1, call(-1861107403, table, 8).getNum());
		// A lookup by id 7 and a lookup by row index 1 each return that row's object.
		assertEquals(1, get(call(1121220557, table, 7), "a").getNum());
		assertEquals("x", get(call(-544663328, table, 1), "a").getStr());
		assertEquals(3, call(-2070492177, "t.csv").getAry().size());
		// a row that is no JSON object gets no id, and the others still do
		ObjVector withId = call(-1092380183, "t.csv").getAry();
		// The second row carries its id 9 under _id_, and the array row comes back as an empty
		// value of type 0.
		assertEquals(9, get((ScriptObj) withId.get(1), "_id_").getNum());
		assertEquals(0, ((ScriptObj) withId.get(2)).type());
	}

	@Test
	public void badWordsLoadMatchAndMask() throws Exception {
		// only the first of the seven files exists; the root node has no flag
		write("patch/blackword1.csv", "1,{\"nodes\":[{\"c\":\"坏\",\"flag\":0,\"nodes\":[{\"c\":\"蛋\",\"flag\":1}]},{\"c\":\"😀\",\"flag\":1}]}");
		call(-1145343916);
		assertTrue(call(-880732783, "你是坏蛋").getBol());
		// 坏 alone is no word, because its node's flag is 0.
		assertFalse(call(-880732783, " 好 人 坏").getBol());
		// spaces inside a word are masked with it, spaces before one are not
		assertEquals("é ***x *", call(-212469117, "é 坏 蛋x 😀").getStr());
	}

	@Test
	public void chatTextBecomesMarkupAndLinks() {
		ScriptObj parsed = call(-1559490391, "hi [url=http://a]A[/url]\r\nbye");
		assertEquals("hi $E00$C29A$C28$E00$Nbye", ((ScriptObj) parsed.getAry().get(0)).getStr());
		assertEquals("http://a", ((ScriptObj) ((ScriptObj) parsed.getAry().get(1)).getAry().get(0)).getStr());
	}

	private static void xstr(ByteArrayOutputStream b, String s, byte[] key) {
		// Writes one length byte, then the UTF-8 bytes XORed with the key repeating every 4 bytes,
		// so strings must stay under 256 bytes.
		byte[] v = s.getBytes(StandardCharsets.UTF_8);
		b.write(v.length);
		for (int i = 0; i < v.length; i++) b.write(v[i] ^ key[i % 4]);
	}

	private static void le(ByteArrayOutputStream b, int v) {
		// Little-endian 32-bit int: write keeps the low 8 bits of each shift, so 0x01020304 goes
		// out as 04 03 02 01.
		for (int i = 0; i < 4; i++) b.write(v >> (8 * i));
	}

	@Test
	public void versionListBecomesJson() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] key = {1, 2, 3, 4}, crcKey = {4, 3, 2, 1};
		b.write("ELV".getBytes());
		b.write(0);
		b.write(key);
		xstr(b, "group", key);
		le(b, 0);
		le(b, 7);
		le(b, 1);
		xstr(b, "a\"b", key);
		xstr(b, "", key);
		b.write(1);
		le(b, 10);
		le(b, 0x01020304);
		le(b, 5);
		le(b, 6);
		le(b, 1);
		// Asset and dependency names are masked with crcKey rather than key.
		xstr(b, "asset", crcKey);
		le(b, 1);
		xstr(b, "dep", crcKey);
		Files.write(new File(dir.getRoot(), "v.bin").toPath(), b.toByteArray());
		ScriptObj json = call(85111063, "v.bin");
		ScriptObj resource = (ScriptObj) get(json, "ResourceNameList").getAry().get(0);
		assertEquals("a\"b", get(resource, "name").getStr());
		assertEquals(0, get(resource, "variant").type());
		// The little-endian 0x01020304 written above reads back as 16909060.
		assertEquals(16909060, get(resource, "hashCode").getNum());
		assertEquals("asset", ((ScriptObj) get(resource, "assetNames").getAry().get(0)).getStr());
		assertEquals("dep", ((ScriptObj) get(get(json, "dependencyAssetNames"), "asset").getAry().get(0)).getStr());
	}

	@Test
	public void fileAndJsonHelpers() {
		// Writes a JSON text to d/f.json, then checks that it exists, its raw text and its parsed
		// object; a missing file reads as an empty value instead of failing.
		assertTrue(call(1730610209, "d/f.json", "{\"k\":\"v\"}").getBol());
		assertTrue(call(1912964922, "d/f.json").getBol());
		assertFalse(call(1912964922, "d/none").getBol());
		assertEquals("{\"k\":\"v\"}", call(-1216180599, "d/f.json").getStr());
		assertEquals("v", get(call(-967483635, "d/f.json"), "k").getStr());
		assertEquals(0, call(-1216180599, "d/none").type());
	}

	@Test
	public void seededRandomRepeatsAndStaysInRange() {
		call(-494238498, 42);
		assertEquals(42, call(1337204329).getNum());
		float f = call(-1160673384).getDec();
		// Saves the seed after one float draw, so that the next range draw can be replayed from
		// it.
		int saved = call(1337204329).getNum();
		int n = call(-1160673383, 10).getNum();
		call(-494238498, saved);
		assertEquals(n, call(-1160673383, 10).getNum());
		call(-494238498, 42);
		// Reseeding with 42 replays the very first float.
		assertEquals(f, call(-1160673384).getDec(), 0f);
		assertTrue(f >= 0 && f < 1 && n >= 0 && n < 10);
		int min = 9, max = 0;
		// 200 draws between 5 and 7 must reach both ends, so both bounds are inclusive.
		for (int i = 0; i < 200; i++) {
			int r = call(-1160673382, 5, 7).getNum();
			min = Math.min(min, r);
			max = Math.max(max, r);
		}
		assertEquals(5, min);
		assertEquals(7, max);
	}

	@Test
	public void deviceInfoUniqueIdAndOpenUrl() {
		Platform.deviceInfo.put("devid", "D1");
		Platform.deviceInfo.put("model", "M_35");
		assertEquals("D1", call(-834077524).getStr());
		assertEquals("M_35", call(-1242912794, "model").getStr());
		assertEquals(0, call(-1242912794, "none").type());
		// the unique id lives in its own Record; the script's selection and data stay
		Record.select("mine");
		Record.set("k", new ScriptObj(5));
		// The id is 36 characters long and is the same on the next call.
		String id = call(491580797).getStr();
		assertEquals(36, id.length());
		assertEquals(id, call(491580797).getStr());
		assertEquals("mine", Record.fileName);
		assertEquals(5, Record.get("k").getNum());
		// An empty extra argument leaves the URL as it is; a string argument is appended with &
		// because the URL already has a query.
		call(1536059893, "http://h/p", new ScriptObj());
		assertEquals("http://h/p", shadowOf(activity).getNextStartedActivity().getDataString());
		call(1536059893, "http://h/p?x=1", "a=1");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://h/p?x=1&a=1", intent.getDataString());
	}

	@Test
	public void aesSocketRoundTrip() throws Exception {
		String key = "0123456789abcdef";
		ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// A one-connection peer: it reads a length-prefixed frame, decrypts and re-encrypts it
		// with the same key, sends it back length-prefixed, then blocks on read until the client
		// closes.
		Thread echo = new Thread(() -> {
			try (Socket s = peer.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				byte[] reply = aes(Cipher.ENCRYPT_MODE, key, aes(Cipher.DECRYPT_MODE, key, frame));
				out.writeInt(reply.length);
				out.write(reply);
				in.read();
			} catch (Exception e) {
			}
		});
		echo.start();
		// Starts with an empty key; after the connect call, status 1 marks the link as up.
		call(1984459652, "");
		call(-622382837, "127.0.0.1", peer.getLocalPort(), 5, 60);
		waitFor(() -> call(-1374247522).getNum() == 1);
		HashMap map = new HashMap();
		map.put(new ScriptObj("msg"), new ScriptObj("say \"hi\"\n"));
		// without a key the packet is dropped, and the link stays up
		assertTrue(call(-1986620138, new ScriptObj(map)).getBol());
		Thread.sleep(100);
		assertEquals(1, call(-1374247522).getNum());
		call(1984459652, key);
		// With the real key set, the same packet goes through and the peer's echo comes back.
		assertTrue(call(-1986620138, new ScriptObj(map)).getBol());
		ScriptObj[] reply = new ScriptObj[1];
		// Polls the receive native until it yields a value of type 8, then reads its msg.
		waitFor(() -> (reply[0] = call(-402955486)).type() == 8);
		assertEquals("say \"hi\"\n", get(reply[0], "msg").getStr());
		call(1702809959);
		// After the close call, the status reads -1.
		assertEquals(-1, call(-1374247522).getNum());
		peer.close();
	}

	@Test
	public void transportDownloadsDecryptsAndUnzips() throws Exception {
		routes.put("/plain", "hello".getBytes());
		routes.put("/enc", aes(Cipher.ENCRYPT_MODE, "fedcba9876543210", "secret".getBytes()));
		// Stored under the encoded path, because the handler looks up the raw path.
		routes.put("/a%20b", "spaced".getBytes());
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("e.txt"));
			z.write("entry".getBytes());
		}
		routes.put("/z", zip.toByteArray());
		call(1058396277, base + "/plain", "", false);
		// Status 0 marks a finished download; the data, its two lengths of 5 and a save to
		// dl/x.txt are then checked.
		waitFor(() -> call(-1181677964).getNum() == 0);
		assertEquals("hello", call(2075267072).getStr());
		assertEquals(5, call(1288590582).getNum());
		assertEquals(5, call(860937255).getNum());
		assertTrue(call(-703292104, "dl/x.txt").getBol());
		assertEquals("hello", new String(Files.readAllBytes(new File(dir.getRoot(), "dl/x.txt").toPath())));
		call(1058396277, base + "/enc", "fedcba9876543210", false);
		waitFor(() -> call(-1181677964).getNum() == 0);
		assertEquals("secret", call(2075267072).getStr());
		// The true flag makes the request for /a b reach the /a%20b route, so the URL is sent
		// encoded.
		call(1058396277, base + "/a b", "", true);
		waitFor(() -> call(-1181677964).getNum() == 0);
		assertEquals("spaced", call(2075267072).getStr());
		call(1058396277, base + "/z", "", false);
		waitFor(() -> call(-1181677964).getNum() == 0);
		// The zip download is read by entry name, then unpacked into unz.
		assertEquals("entry", call(-540668115, "e.txt").getStr());
		assertTrue(call(583347698, "unz").getBol());
		assertTrue(new File(dir.getRoot(), "unz/e.txt").exists());
		call(1058396277, base + "/missing", "", false);
		// The 404 route ends with status -1.
		waitFor(() -> call(-1181677964).getNum() == -1);
		// a failed request has no data: an empty value, not a throw
		assertEquals(0, call(2075267072).type());
	}

	@Test
	public void loginTokenFetchedOrFailed() throws Exception {
		routes.put("/token", "tok".getBytes());
		call(375104363, base + "/token");
		// Status 2 follows a fetched token, which the list native then holds; after a failed fetch
		// the status is 3.
		waitFor(() -> call(-2124248795).getNum() == 2);
		assertEquals("tok", ((ScriptObj) call(-1851145297).getAry().get(0)).getStr());
		call(375104363, base + "/none");
		// Right after the new request the token list is already empty, before the failure is
		// reported.
		assertEquals(0, call(-1851145297).getAry().size());
		waitFor(() -> call(-2124248795).getNum() == 3);
	}

	@Test
	public void binaryObjectRoundTrip() throws Exception {
		ObjVector list = new ObjVector();
		list.append(new ScriptObj(1));
		list.append(new ScriptObj(2.5f));
		list.append(new ScriptObj("s"));
		list.append(new ScriptObj(true));
		HashMap map = new HashMap();
		map.put(new ScriptObj("a"), new ScriptObj(list));
		// Encodes the map as Base64 text; its decoded bytes are served and downloaded, so the
		// decode native reads them back from the transfer.
		String encoded = call(-1812552559, new ScriptObj(map)).getStr();
		routes.put("/bin", Base64.getDecoder().decode(encoded));
		call(1058396277, base + "/bin", "", false);
		waitFor(() -> call(-1181677964).getNum() == 0);
		ObjVector back = get(call(-713906488), "a").getAry();
		assertEquals(1, ((ScriptObj) back.get(0)).getNum());
		assertEquals(2.5f, ((ScriptObj) back.get(1)).getDec(), 0f);
		assertEquals("s", ((ScriptObj) back.get(2)).getStr());
		assertTrue(((ScriptObj) back.get(3)).getBol());
	}

	@Test
	public void desAndTimestampCodec() {
		String cipher = call(568745496, "明文 text", "k3y").getStr();
		assertEquals("明文 text", call(-571663376, cipher, "k3y").getStr());
		long before = System.currentTimeMillis();
		// The result is the current time in milliseconds, a colon, then the payload encrypted with
		// that time string as the DES key.
		String stamped = call(1102532303, "payload").getStr();
		int colon = stamped.indexOf(':');
		long time = Long.parseLong(stamped.substring(0, colon));
		assertTrue(time >= before && time <= System.currentTimeMillis());
		assertEquals("payload", DES.decryptDES(stamped.substring(colon + 1), stamped.substring(0, colon)));
	}

	@Test
	public void callbackServerTakesOneWebSocketMessage() throws Exception {
		assertEquals("{\"code\":\"ok\"}", webSocketMessage("{\"code\":\"ok\"}"));
		// over 1 KB: the 2-byte length form, and a frame that comes in more than one read
		String text = "x".repeat(1100);
		assertEquals(text, webSocketMessage(text));
	}

	/** Starts the callback server, sends it one masked text frame, and gives back the message it stored. */
	private String webSocketMessage(String message) throws Exception {
		// Starts the callback server, which opens the given URL with its port in the rmiport query
		// parameter.
		call(1435107528, "http://127.0.0.1/cb", new ScriptObj());
		Intent[] opened = new Intent[1];
		waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
		String url = opened[0].getDataString();
		assertTrue(url.startsWith("http://127.0.0.1/cb?rmiport="));
		try (Socket ws = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(url.substring(url.indexOf('=') + 1)))) {
			// the handshake, then, once the 101 answer is in, one masked frame
			OutputStream out = ws.getOutputStream();
			out.write(("GET / HTTP/1.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").getBytes());
			DataInputStream in = new DataInputStream(ws.getInputStream());
			String headers = "";
			for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) headers += line + "\n";
			// The accept value is the standard WebSocket digest of the key sent in the handshake.
			assertTrue(headers, headers.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="));
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			byte[] text = message.getBytes(), mask = {1, 2, 3, 4};
			// 0x81 marks the final fragment of a text frame.
			frame.write(0x81);
			// Lengths up to 125 fit in the second byte beside the mask bit; longer ones put 126
			// there and the length in two big-endian bytes, 1100 being 0x04 0x4C.
			if (text.length < 126) {
				frame.write(0x80 | text.length);
			} else {
				frame.write(0x80 | 126);
				frame.write(text.length >> 8);
				frame.write(text.length & 0xFF);
			}
			frame.write(mask);
			// Client payloads are XORed with the 4-byte mask, as the protocol requires.
			for (int i = 0; i < text.length; i++) frame.write(text[i] ^ mask[i % 4]);
			out.write(frame.toByteArray());
			assertEquals(0x81, in.readUnsignedByte());
			// The server's reply is an unmasked text frame, so its single length byte is read
			// directly.
			byte[] reply = new byte[in.readUnsignedByte()];
			in.readFully(reply);
			assertEquals("{\"ret\":200, \"success\"}", new String(reply));
		}
		// Status 0 once the server has stored the message, which is then read back.
		waitFor(() -> call(-1176816696).getNum() == 0);
		return call(868413996).getStr();
	}

	@Test
	public void quickSortWithNonStrictScriptComparator() throws Exception {
		// sort.cs: Le_2(a, b) returns a <= b (assembled with shared/tools/gsasm.py)
		File script = new File(dir.getRoot(), "patch/sort.cs");
		script.getParentFile().mkdirs();
		Files.write(script.toPath(), HexFormat.of().parseHex("000000283431343478556b023431343034313430343134303431343034313436b406b426b435b415b483b43e"));
		GsVM vm = GsVM.create(new ScriptBridge(null, null), 0, 0, 0, "sort.cs", false);
		// Many equal 5s, so a comparator that returns true for equal items must not break the
		// sort.
		int[] values = {5, 3, 5, 5, 1, 5, 5, 2, 5, 5, 4};
		ObjVector items = new ObjVector();
		for (int v : values) items.append(new ScriptObj(v));
		ScriptObj[] args = {new ScriptObj(items), new ScriptObj("Le_2")};
		// The VM is passed so that the native can call the script's Le_2 comparator.
		assertTrue(ext.invokeFunction(vm, name(181943838), args, new ScriptObj()));
		// The list is sorted in place and must match Java's ascending sort of the same numbers.
		Arrays.sort(values);
		assertEquals(values.length, items.size());
		for (int i = 0; i < values.length; i++) assertEquals(values[i], ((ScriptObj) items.get(i)).getNum());
	}
}
