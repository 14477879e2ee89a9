package npc.sdk.crasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;

import com.sdk.npc.game.GameRunner;
import com.zenravio.game.CrashHandlerActivity;
import com.zenravio.library.R;

import engine.GsVM;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;

import npc.sdk.crasher.db.CrashDB;
import platform.ExitTrap;
import platform.LoopbackServer;
import platform.Platform;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
	private LoopbackServer server;

	@Before
	public void setUp() throws Exception {
		server = new LoopbackServer();
		// A device always holds the battery state.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(before);
		server.close();
	}

	private static void awaitHandler() throws InterruptedException {
		for (int i = 0; i < 500 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler); i++) {
			Thread.sleep(10);
		}
	}

	/** Starts the reporter as a new process would, and waits until it handles crashes. */
	private void start() throws Exception {
		Field handler = CrashExceptionHandler.class.getDeclaredField("handler_");
		handler.setAccessible(true);
		handler.set(null, null);
		GlobalValue.getInstance().setAppInfo(null);
		CrashReporterApi.init(app, "668", "500", server.url(), true, new String[] { "devid", "d1" });
		awaitHandler();
	}

	private void crash() throws Exception {
		crash("boom", "com.sdk.agent.SplashActivity");
	}

	/** A thread dies of an uncaught exception; the handler starts restarted and ends the process. */
	private void crash(String message, String restarted) throws Exception {
		ExitTrap.install();
		try {
			Thread thread = new Thread(() -> {
				throw new IllegalStateException(message);
			});
			thread.start();
			thread.join(20000);
		} finally {
			ExitTrap.uninstall();
		}
		assertEquals(1, ExitTrap.lastStatus);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(restarted, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The crash of an upload's body: URL-encoded Base64 of a JSON array of submits. */
	private static JSONObject crashIn(String body) throws Exception {
		return crashIn(body, "IllegalStateException: boom");
	}

	private static JSONObject crashIn(String body, String trace) throws Exception {
		JSONObject submit = new JSONArray(new String(Base64.decode(URLDecoder.decode(body, "UTF-8"), Base64.DEFAULT), "UTF-8"))
				.getJSONObject(0);
		assertEquals("submit", submit.getString("action"));
		JSONObject crash = new JSONObject(submit.getString("data"));
		assertTrue(crash.getString("et"), crash.getString("et").contains(trace));
		assertEquals("668", crash.getString("appkey"));
		return crash;
	}

	/** Upload type 0: the crash goes to the server at once. */
	@Test
	public void crashIsUploadedAtOnce() throws Exception {
		start();
		crash();
		JSONObject crash = crashIn(server.take("/cpi/crashlog", "").body);
		assertEquals("d1", crash.getJSONObject("app").getString("devid"));
		assertTrue(new CrashDB(app).getAll().isEmpty());
	}

	/** Upload type 1: the crash is stored, and the next start uploads it and clears the store. */
	@Test
	public void crashIsStoredThenUploaded() throws Exception {
		app.getSharedPreferences("crash_reporter", Context.MODE_PRIVATE).edit().putInt("upload_type", 1).commit();
		start();
		crash();
		start();
		crashIn(server.take("/cpi/crash", "submore=").body.substring("submore=".length()));
		for (int i = 0; i < 500 && !new CrashDB(app).getAll().isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertTrue(new CrashDB(app).getAll().isEmpty());
		for (LoopbackServer.Request r : server.requests) {
			assertTrue(!r.path.equals("/cpi/crashlog"));
		}
	}

	/**
	 * Two reporter starts overlapping: an uploader started after another was made still uploads the
	 * stored crash.
	 */
	@Test
	public void anOlderUploaderStillUploads() throws Exception {
		app.getSharedPreferences("crash_reporter", Context.MODE_PRIVATE).edit().putInt("upload_type", 1).commit();
		start();
		// the start's own uploader has made its pass before the crash is stored
		for (int i = 0; i < 1000 && ShadowLog.getLogsForTag("CacheUploader").stream().noneMatch(l -> l.msg.equals("CacheUploader stopped")); i++) {
			Thread.sleep(10);
		}
		crash();
		assertFalse(new CrashDB(app).getAll().isEmpty());
		CacheUploader first = CacheUploader.getUploader(app);
		CacheUploader.getUploader(app);
		first.start();
		LoopbackServer.Request upload = server.take("/cpi/crash", "submore=");
		assertNotNull(upload);
		crashIn(upload.body.substring("submore=".length()));
	}

	/** A server that takes the post but never answers gives "" after the timeout. */
	@Test
	public void anUnansweredPostGivesEmpty() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			assertEquals("", HttpHandler.urlPost("http://127.0.0.1:" + silent.getLocalPort() + "/", "a=b", 300));
		}
	}

	/** Another upload type sends and stores nothing, and the crash still ends in the restart. */
	@Test
	public void unknownUploadTypeStillRestarts() throws Exception {
		app.getSharedPreferences("crash_reporter", Context.MODE_PRIVATE).edit().putInt("upload_type", 2).commit();
		start();
		crash();
		assertTrue(new CrashDB(app).getAll().isEmpty());
	}

	/**
	 * A game's script crashes the engine in mode 0, as on a phone: the crash is counted in the game
	 * folder, at openCrashAlertView's number the restart opens CrashHandlerActivity, and the stored
	 * record, with the script's trace, is uploaded at the next start.
	 */
	@Test
	public void engineCrashFromAScriptIsCountedAndOpensTheCrashHandler() throws Exception {
		app.getSharedPreferences("crash_reporter", Context.MODE_PRIVATE).edit().putInt("upload_type", 1).commit();
		server.close();
		server = new LoopbackServer(Uri.parse(app.getString(R.string.URL_listenCrash)).getPort()); // the settings' crash URL
		GameRunner game = new GameRunner(0, null, null, "example", "src/test/resources/games/crash");
		try {
			awaitHandler();
			game.until(() -> GsVM.getVar("Sign") != null);
			ExitTrap.install();
			game.tap(10, 10);
			for (int i = 0; i < 2000 && ExitTrap.lastStatus != 1; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertEquals(1, ExitTrap.lastStatus);
			assertEquals("1", new String(Files.readAllBytes(new File(Platform._this.gameBaseDir, "crashNum").toPath())).trim());
			Intent restart = shadowOf(app).getNextStartedActivity();
			assertEquals(CrashHandlerActivity.class.getName(), restart.getComponent().getClassName());
			Robolectric.buildActivity(CrashHandlerActivity.class, restart).setup();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			String sha1 = java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(GameRunner.CERTIFICATE));
			assertEquals(URLEncoder.encode(sha1, "UTF-8"), GsVM.getVar("Sign").getStr());

			start();
			crashIn(server.take("/cpi/crash", "submore=").body.substring("submore=".length()), "engine.EngineException: Invalid function :Missing_0");
		} finally {
			try {
				game.stop(); // mode 0 ends the process
			} catch (ExitTrap.Exit e) {
			} finally {
				ExitTrap.uninstall();
			}
		}
	}
}
