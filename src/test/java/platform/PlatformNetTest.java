/*
 * Drives Platform's network flags against an HttpServer bound to a free loopback port. The handler
 * picks its answer by path: /echo returns the query, the X-K header and the body as JSON; /xml
 * wraps the body in an element; /text returns non-JSON text; /patch/<name> returns the name in
 * upper case. Any other path, and any path ending in missing.txt, gets a 404 with no body. Each
 * test goes through await, which calls doAction and then pumps the main looper until the state
 * leaves Doing.
 */
package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Flags that talk to servers, pointed at a loopback server started here. */
@RunWith(RobolectricTestRunner.class)
public class PlatformNetTest {
	Platform platform;
	HttpServer server;
	String url;
	/**
	 * This handler is captured when the test object is built, before setUp creates the Platform,
	 * so it is the one in place before the crash reporter starts.
	 */
	final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes());
			String answer = null;
			if (path.equals("/echo")) {
				answer = "{\"query\":\"" + exchange.getRequestURI().getQuery() + "\",\"key\":\""
						+ exchange.getRequestHeaders().getFirst("X-K") + "\",\"body\":\"" + body + "\"}";
			} else if (path.equals("/xml")) {
				answer = "<a>" + body + "</a>";
			} else if (path.equals("/text")) {
				answer = "plain";
			} else if (path.startsWith("/patch/") && !path.endsWith("missing.txt")) {
				// substring(7) drops "/patch/", so /patch/a.txt answers "A.TXT". The update test
				// reads that text back from disk.
				answer = path.substring(7).toUpperCase();
			}
			byte[] out = answer == null ? new byte[0] : answer.getBytes();
			// A length of -1 tells HttpServer that no body follows, so the 404 is empty. A 200
			// declares the exact byte count.
			exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		platform = new Platform(activity, action -> { });
	}

	@After
	public void tearDown() throws InterruptedException {
		platform.handler.removeCallbacksAndMessages(null);
		server.stop(0);
		// Waits for the crash reporter's handler to appear, then puts back the handler saved
		// above.
		PlatformTest.restoreCrashHandler(before);
	}

	int await(String flag, String... args) throws InterruptedException {
		platform.doAction(flag, args);
		// Gives up after 1000 rounds of 10 ms, about 10 s, and then returns Doing. Each round runs
		// the work posted to the main looper, so results handed back there can land.
		for (int i = 0; i < 1000 && platform.getState() == Platform.State_Doing; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return platform.getState();
	}

	/** [url, body, type, timeout, count, key, value, ...]; json and xml answers must parse. */
	@Test
	public void requestFlags() throws Exception {
		// Count 2 covers one key and its value, so the header X-K: v reaches /echo and comes back
		// in the JSON answer.
		assertEquals(Platform.State_Success, await("requestGetData", url + "/echo", "a=1", "json", "3000", "2", "X-K", "v"));
		assertEquals("{\"query\":\"a=1\",\"key\":\"v\",\"body\":\"\"}", platform.getResult()[0]);
		// "plain" is not JSON, so a json request fails even though the status is 200.
		assertEquals(Platform.State_Fail, await("requestGetData", url + "/text", "", "json"));
		assertEquals(Platform.State_Success, await("requestPostData", url + "/xml", "<b/>", "xml", "3000"));
		assertEquals("<a><b/></a>", platform.getResult()[0]);
		assertEquals(Platform.State_Fail, await("requestPostData", url + "/text", "x", "xml", "3000"));
		// /none gets a 404, so the request fails whatever answer type is asked for.
		assertEquals(Platform.State_Fail, await("requestPostData", url + "/none", "x", "text", "3000"));
	}

	/** The count covers key and value slots; a count past the end gives no headers at all. */
	@Test
	public void headerArgs() {
		// Count 4 covers two pairs, a=1 and b=2. The TreeMap sorts the keys, so the string
		// comparison does not depend on hash order.
		Map<String, String> headers = Platform.reqDatatoMap(new Object[]{"u", "", "json", "1", "4", "a", "1", "b", "2"});
		assertEquals("{a=1, b=2}", new java.util.TreeMap<>(headers).toString());
		// With no count entry at all, the map is empty rather than null.
		assertEquals(0, Platform.reqDatatoMap(new Object[]{"u", "", "json", "1"}).size());
		// Count 4 with only two entries after it gives null, not an empty map.
		assertNull(Platform.reqDatatoMap(new Object[]{"u", "", "json", "1", "4", "a", "1"}));
	}

	@Test
	public void isNetAddressableProbesTheGivenServer() throws Exception {
		assertEquals(Platform.State_Success, await("isNetAddressable", url));
		assertEquals("true", platform.getResult()[0]);
		server.stop(0);
		// With the server stopped, the probe still ends in Success; the answer it carries is the
		// string "false".
		assertEquals(Platform.State_Success, await("isNetAddressable", url));
		assertEquals("false", platform.getResult()[0]);
	}

	/** [base URL, folder, 3 timeouts, files...]: each file is fetched, an old copy replaced. */
	@Test
	public void microFileUpdateDownloadsEachFile() throws Exception {
		File dir = new File(platform.gameBaseDir + "upd");
		dir.mkdirs();
		// Seeds a.txt with old content, so the update must overwrite an existing copy.
		Files.write(new File(dir, "a.txt").toPath(), "old".getBytes());
		// The three timeouts of 5 follow the folder name. a.txt and b.txt are fetched from
		// /patch/a.txt and /patch/b.txt, whose answers are their own names in upper case.
		assertEquals(Platform.State_Success, await("MicroFileUpdate", url + "/patch", "upd", "5", "5", "5", "a.txt", "b.txt"));
		assertEquals("true", platform.getResult()[0]);
		assertEquals("A.TXT", new String(Files.readAllBytes(new File(dir, "a.txt").toPath())));
		assertEquals("B.TXT", new String(Files.readAllBytes(new File(dir, "b.txt").toPath())));
		// missing.txt gets a 404, so the whole update reports Fail.
		assertEquals(Platform.State_Fail, await("MicroFileUpdate", url + "/patch", "upd", "5", "5", "5", "missing.txt"));
	}
}
