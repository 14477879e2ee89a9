package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import npc.sdk.crasher.CrashExceptionHandler;
import platform.datatracking.MD5Util;
import platform.datatracking.NewDataTracking;
import platform.sdk.FileRecord;

/** Data tracking as the Platform starts it: activation, event reports, resending failures. */
@RunWith(RobolectricTestRunner.class)
public class DataTrackingTest {
	private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
	private LoopbackServer server;
	private Activity activity;
	private Platform platform;

	/** A new process starts the Platform; the server answers reports with reply. */
	private void start(String reply) throws Exception {
		server = new LoopbackServer();
		server.reply = reply;
		NewDataTracking.hadFaildRecord = true;
		NewDataTracking.ActiveUrl = server.url() + "/log/active";
		NewDataTracking.ActionUrl = server.url() + "/log/common";
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		platform = new Platform(activity, action -> { });
		// The Platform also starts the crash reporter, whose handler is put back after the test.
		for (int i = 0; i < 500 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler); i++) {
			Thread.sleep(10);
		}
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(before);
		platform.handler.removeCallbacksAndMessages(null);
		server.close();
	}

	/** The signature is the MD5 of the query and the key, sent as the token header. */
	private static String signedQuery(LoopbackServer.Request request) throws Exception {
		assertNotNull(request);
		assertEquals(MD5Util.MD5(request.query + NewDataTracking.md5Key), request.token);
		return URLDecoder.decode(request.query, "UTF-8");
	}

	/** The first start sends the activation, and an event from the script follows with its fields. */
	@Test
	public void activationAndEventArriveSigned() throws Exception {
		start("{\"ret\":0}");
		String active = signedQuery(server.take("/log/active", ""));
		assertTrue(active, active.contains("logkey=active") && active.contains("agent=500") && active.contains("channel=1"));

		platform.doAction("DataTracking", new Object[] { "LevelUp", "false", "level", "3" });
		String event = signedQuery(server.take("/log/common", ""));
		assertTrue(event, event.contains("logkey=LevelUp") && event.contains("level=3"));
	}

	/** Another class written into the record file, whose reading leaves a mark. */
	static class Stranger implements Serializable {
		static boolean read;

		private void readObject(ObjectInputStream in) {
			read = true;
		}
	}

	/** The record file holds only a map of strings: another class in it is not read, and the activation is sent. */
	@Test
	public void aRecordOfAnotherClassIsNotRead() throws Exception {
		File record = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "data/fr_500.bin");
		record.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(record)) {
			out.write(FileRecord.objectToString(new Stranger()).getBytes());
		}
		start("{\"ret\":0}");
		assertNotNull(server.take("/log/active", ""));
		assertFalse(Stranger.read);
	}

	/** A refused report is kept with its token and sent again by the 10-minute check. */
	@Test
	public void failedReportIsSavedAndResent() throws Exception {
		start("{\"ret\":1}");
		LoopbackServer.Request failed = server.take("/log/active", "");
		for (int i = 0; i < 500 && SharedPreferencesUtil.find(activity, "comm", "token") == null; i++) {
			Thread.sleep(10);
		}
		server.reply = "{\"ret\":0}";
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		LoopbackServer.Request resent = server.take("/log/active", "");
		assertEquals(failed.query, resent.query);
		assertEquals(failed.token, resent.token);
	}
}
