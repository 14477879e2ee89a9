/*
 * Tests the engine's host layer by starting a GameRunner on the example game plus one script
 * folder and then driving it with touches, keys, sensor events, lifecycle calls, loopback HTTP and
 * TCP peers and Robolectric shadows. Each test polls with until or frames until the script has
 * written its answer into EngineConfig or a GsVM variable, then asserts on those values and on
 * files under the temporary folder that serves as the base directory. Values the scripts read at
 * start are set before the runner is built. The game and server fields are torn down after every
 * test.
 */
package com.sdk.npc.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.AdaHTTP;
import adapter.AdaIO;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import common.ScriptObj;
import common.Toolkit;

import engine.EngineConfig;
import engine.GsManager;
import engine.GsVM;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;

import platform.Platform;

/** Each job of the engine's host layer, run from a small game's scripts (src/test/resources/games). */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {
	/**
	 * EXAMPLE is copied into the patch folder first and the per-test folder after it, so a file of
	 * the same name in the later folder replaces the example's copy.
	 */
	static final String EXAMPLE = "example", GAMES = "src/test/resources/games/";
	/**
	 * Gives each test an empty base directory, removed when the test ends.
	 */
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * Left null by tests that do not need them, which is why stop checks both before use.
	 */
	GameRunner game;
	HttpServer server;

	/**
	 * Runs even when a test fails, so no activity or HTTP server from one test carries into the
	 * next.
	 */
	@After
	public void stop() {
		if (game != null) game.stop();
		// A delay of 0 closes the server at once, without waiting for open exchanges.
		if (server != null) server.stop(0);
	}

	/**
	 * Paths are relative to the temporary root, and missing parent folders are created, so calls
	 * such as write("patch/0001.we", ...) work before the runner has made patch.
	 */
	File write(String path, byte[] data) throws Exception {
		File f = new File(dir.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	// A .we file: rate, size, then IMA-ADPCM: predictor 1000 (little-endian) and codes 7,7 per byte.
	static byte[] we() throws Exception {
		// The two ints are written big-endian by DataOutputStream, while the predictor bytes are
		// written by hand in little-endian order.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(22050);
		// 40 is the length of the whole array: 8 header bytes, 2 predictor bytes and 30 code
		// bytes.
		data.writeInt(40);
		data.write(new byte[] {(byte) 0xe8, 0x03});
		for (int i = 0; i < 30; i++) data.write(0x77);
		return out.toByteArray();
	}

	// The first samples the AudioTrack gets: 1000 + 11, then + 30 with the next step.
	static void assertDecoded(byte[] pcm) {
		// Each 16-bit sample is rebuilt from two bytes, low byte first; masking the low byte stops
		// its sign from spreading, so 1011 (0x03F3) comes from pcm[0] 0xF3 and pcm[1] 0x03.
		assertEquals(1011, (short) ((pcm[0] & 0xff) | pcm[1] << 8));
		assertEquals(1041, (short) ((pcm[2] & 0xff) | pcm[3] << 8));
	}

	@Test
	public void touchBackKeyAccelerometerAndOrientationReachTheGame() throws Exception {
		game = new GameRunner(dir.getRoot(), EXAMPLE, GAMES + "input");
		game.touch(MotionEvent.ACTION_DOWN, 100, 100);
		// until draws frames between checks, which gives the script time to read the touch and
		// store its state.
		game.until(() -> EngineConfig.readInt("Touch") == 1);
		// The move to x 140 is what the script must report as TouchX, proving the move's
		// coordinates arrive and not only the down event's.
		game.touch(MotionEvent.ACTION_MOVE, 140, 100);
		game.until(() -> EngineConfig.readInt("Touch") == 2);
		assertEquals(140, EngineConfig.readInt("TouchX"));
		game.touch(MotionEvent.ACTION_UP, 140, 100);
		game.until(() -> EngineConfig.readInt("Touch") == 0);

		Platform._this.gameKeyDown = true; // as once the game has submitted its player
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.until(() -> EngineConfig.readBool("Back"));
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		game.until(() -> !EngineConfig.readBool("Back"));

		SensorManager sensors = (SensorManager) game.activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {1.25f, 0, 9.8f}).build());
		// The script stores its own integer reading of the x value 1.25, and that integer is what
		// is checked.
		game.until(() -> EngineConfig.readInt("AccelX") == 12);

		// a reading held past 500 ms turns the screen over
		game.activity.orientationListener.onOrientationChanged(90);
		// The 600 ms sleep goes past the 500 ms hold, so the second identical reading is the one
		// that turns the screen; a single call would leave the orientation as it was.
		Thread.sleep(600);
		game.activity.orientationListener.onOrientationChanged(90);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.activity.getRequestedOrientation());

		// without NeedKeyEvent, Back asks whether to leave
		game.activity.putAction(new Object[] {"InitializeConfig", "NeedKeyEvent", "Boolean", "false", "AppWillCheckExit", "Boolean", "false"});
		// Waiting here makes sure the config action has been applied before Back is sent; sent
		// earlier, the key could still go to the script.
		game.until(() -> !game.activity.canHandleBack());
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void musicPlaysThroughAudioTrackAndPausesWithTheActivity() throws Exception {
		// Written before the runner is built, so the sound file is already in the patch folder
		// when the scripts start.
		write("patch/0001.we", we());
		AtomicInteger writes = new AtomicInteger();
		AtomicReference<byte[]> first = new AtomicReference<>();
		// Only the first buffer is kept, copied as it was at that write; every write is counted,
		// so the pause check can compare counts.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, pcm, format) -> {
			first.compareAndSet(null, pcm.clone());
			writes.incrementAndGet();
		};
		// The listener list belongs to ShadowAudioTrack rather than to this test, so the finally
		// block must remove it or later tests would keep calling it.
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			game = new GameRunner(dir.getRoot(), EXAMPLE, GAMES + "sound");
			game.until(() -> first.get() != null);
			assertDecoded(first.get());

			game.controller.pause();
			// The first sleep lets writes already under way finish; the count taken after it must
			// then stay flat for the next 300 ms.
			Thread.sleep(200);
			int paused = writes.get();
			Thread.sleep(300);
			assertEquals(paused, writes.get());
			game.controller.resume();
			// Resuming must bring new writes, showing playback was paused and not stopped.
			game.until(() -> writes.get() > paused);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void outlinedMusicIsDownloadedFromResourceUrlThenPlayed() throws Exception {
		List<String> asked = new CopyOnWriteArrayList<>();
		byte[] full = we();
		// Port 0 lets the system pick a free port, read back through getAddress when building the
		// URL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Every path asked for is recorded, so the test can check that exactly one download
			// was made.
			asked.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(200, full.length);
			exchange.getResponseBody().write(full);
			exchange.close();
		});
		server.start();
		// version.json points resource.out at a newer copy, whose outline holds only the header
		write("version.json", "{\"1001\":[\"resource.out\"]}".getBytes());
		ByteArrayOutputStream outline = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(outline);
		// One entry, keyed by the String.hashCode of the file name and ending with the rate and
		// the full length (40), so the file's size is known before its body is fetched.
		out.writeInt(1);
		out.writeInt("0001.we".hashCode());
		out.writeInt(0);
		out.writeInt(8);
		out.writeInt(22050);
		out.writeInt(full.length);
		write("out/1001/resource.out", outline.toByteArray());
		// Set before the runner starts; the trailing slash makes the requested path begin directly
		// with comm/.
		EngineConfig.setString("ResourceURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		AtomicReference<byte[]> first = new AtomicReference<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, pcm, format) -> first.compareAndSet(null, pcm.clone());
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			game = new GameRunner(dir.getRoot(), EXAMPLE, GAMES + "sound");
			game.until(() -> first.get() != null);
			assertDecoded(first.get());
			// A single request shows the file was fetched once and then played from the saved
			// copy.
			assertEquals(List.of("/comm/1000/0001.we"), asked);
			// The downloaded file is kept under the same relative path in the base directory.
			assertTrue(new File(dir.getRoot(), "comm/1000/0001.we").exists());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void aDownloadedPlainFileIsOnlySaved() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Every path gets the same three bytes, "a,b", a plain CSV body.
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write("a,b".getBytes());
			exchange.close();
		});
		server.start();
		EngineConfig.setString("ResourceURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Standard output is captured with autoflush so the engine's log reaches the buffer; the
		// finally block restores it even if the wait fails.
		System.setOut(new PrintStream(log, true));
		try {
			game = new GameRunner(dir.getRoot(), EXAMPLE, GAMES + "download");
			File saved = new File(dir.getRoot(), "comm/1000/table.csv");
			// Waiting for downloading to clear as well as for the file makes sure the engine has
			// finished handling the download before the log is checked.
			game.until(() -> saved.exists() && !Toolkit.downloading);
		} finally {
			System.setOut(out);
		}
		// The captured log is the failure message, so a failing run shows what the engine printed.
		assertFalse(log.toString(), log.toString().contains("Don't load skeleton"));
	}

	@Test
	public void textWebAndVideoPanelsAnswerTheScript() throws Exception {
		write("patch/clip.mp4", new byte[] {1, 2, 3});
		game = new GameRunner(dir.getRoot(), EXAMPLE, GAMES + "panels");
		GameActivity app = game.activity;
		// The script opens the text panel with "hello" already filled in, and the test answers it
		// as a user would.
		game.until(() -> app.activeView == app.textInputPanel);
		assertEquals("hello", app.textInputPanel.editText.getText().toString());
		app.textInputPanel.editText.setText("typed");
		app.textInputPanel.confirmButton.performClick();
		game.until(() -> "typed".equals(EngineConfig.readString("Text")));

		game.until(() -> app.webPanel != null);
		assertEquals("https://example.org/form", shadowOf(app.webPanel.webView).getLastLoadedUrl());
		// The callback scheme must be taken over by the client (true); the script then receives
		// the URL with %20 decoded to a space.
		assertTrue(shadowOf(app.webPanel.webView).getWebViewClient().shouldOverrideUrlLoading(app.webPanel.webView, "gscallback:ok%20done"));
		game.until(() -> "gscallback:ok done".equals(EngineConfig.readString("Web")));

		game.until(() -> app.videoPanel != null && app.activeView == app.videoPanel);
		// played from the base directory, where it was copied out of the resources
		assertEquals(new File(dir.getRoot(), "clip.mp4").getPath(), shadowOf(app.videoPanel).getVideoPath());
		// The completion callback is called by hand to end the clip, after which the script sets
		// Video to the empty string.
		shadowOf(app.videoPanel).getOnCompletionListener().onCompletion(null);
		game.until(() -> "".equals(EngineConfig.readString("Video")));

		// a URL opened in a viewer, then the last text panel dismissed at once
		game.until(() -> EngineConfig.readBool("Opened"));
		// The next started activity is the viewer the script asked for, carrying the help URL as
		// its data.
		Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("https://example.org/help", viewer.getDataString());
		// Two frames give the script time to dismiss the last panel before the views are checked.
		game.frames(2);
		assertNull(app.activeView);
		assertEquals(View.GONE, app.textInputPanel.getVisibility());
		assertNull(app.webPanel);
	}

	@Test
	public void screenshotOfTheNextFrameIsSavedAsPng() throws Exception {
		game = new GameRunner(dir.getRoot(), EXAMPLE, GAMES + "shot");
		File shot = new File(dir.getRoot(), "shot.png");
		game.until(() -> shot.length() > 0);
		BufferedImage png = ImageIO.read(shot);
		// The size matches the 800 by 480 surface that GameRunner reports to the engine.
		assertEquals(800, png.getWidth());
		assertEquals(480, png.getHeight());
		assertEquals(0xff000000, png.getRGB(400, 240)); // the stand-in's pixels: the clear colour, opaque
	}

	@Test
	public void screenShotFlagSavesTheScreenAsJpeg() throws Exception {
		game = new GameRunner(dir.getRoot(), EXAMPLE, GAMES + "capture");
		// The capture flag makes the activity ask for a result first; the test waits for that
		// request to appear.
		game.until(() -> shadowOf(game.activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult asked = shadowOf(game.activity).getNextStartedActivityForResult();
		assertEquals(22, asked.requestCode);
		// Request code 22 is answered with RESULT_OK, which lets the capture go ahead.
		shadowOf(game.activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()); // capture granted
		// Idling the main looper for 100 ms runs the posted work that writes the JPEG.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		BufferedImage jpeg = ImageIO.read(new File(Platform._this.gameBaseDir, "capture.jpg"));
		DisplayMetrics screen = game.activity.getResources().getDisplayMetrics();
		// The JPEG takes the display's size, not the 800 by 480 surface, since it captures the
		// screen.
		assertEquals(screen.widthPixels, jpeg.getWidth());
		assertEquals(screen.heightPixels, jpeg.getHeight());
	}

	@Test
	public void filesAndSaveDataGoToTheBaseDirectory() throws Exception {
		game = new GameRunner(dir.getRoot(), EXAMPLE, GAMES + "files");
		// The other flags are read only after Resource exists, so the script is expected to set
		// them first.
		game.until(() -> GsVM.getVar("Resource") != null);
		assertTrue(EngineConfig.readBool("Written"));
		assertTrue(EngineConfig.readBool("Deleted"));
		assertTrue(EngineConfig.readBool("Cleared"));
		assertTrue(EngineConfig.readBool("Resource"));
		assertFalse(new File(dir.getRoot(), "notes/a.txt").exists());
		// The cache folder must still exist but hold no files once the script has cleared it.
		assertEquals(0, new File(dir.getRoot(), "cache").list().length);
		// save.dat holds an entry count, then each key as modified UTF-8, a type tag byte (2 here)
		// and the int value 42.
		try (DataInputStream save = new DataInputStream(new FileInputStream(new File(dir.getRoot(), "save.dat")))) {
			assertEquals(1, save.readInt());
			assertEquals("Score", save.readUTF());
			assertEquals(2, save.readByte());
			assertEquals(42, save.readInt());
		}
	}

	@Test
	public void httpRequestsAnswerAsTextJsonFileAndZip() throws Exception {
		List<String> asked = new CopyOnWriteArrayList<>();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream entries = new ZipOutputStream(zip)) {
			entries.putNextEntry(new ZipEntry("a.txt"));
			entries.write("zipped".getBytes());
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			asked.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes()));
			// /post answers with JSON, /zip with the archive built above, and any other path with
			// "hello".
			byte[] body = path.equals("/post") ? "{\"n\":3}".getBytes() : path.equals("/zip") ? zip.toByteArray() : "hello".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		EngineConfig.setString("Server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		game = new GameRunner(dir.getRoot(), EXAMPLE, GAMES + "http");
		// Five requests are expected, so the wait ends only after the last one, /notify, has
		// arrived.
		game.until(() -> asked.size() == 5);

		// Each entry is method, URI with query and body; only the POST carries a body, and "/zip?"
		// shows an empty query is kept.
		assertEquals(List.of("GET /get?a=1 ", "GET /get?b=2 ", "POST /post c=3", "GET /zip? ", "GET /notify "), asked);
		assertEquals("hello", EngineConfig.readString("Text"));
		assertEquals("hello", EngineConfig.readString("Text2"));
		assertEquals(3, GsVM.getVar("Json").getMVal(new ScriptObj("n")).getNum());
		// Size is 7, the byte length of {"n":3}.
		assertEquals(7, EngineConfig.readInt("Size"));
		assertEquals("{\"n\":3}", new String(Files.readAllBytes(new File(dir.getRoot(), "dl/answer.json").toPath())));
		assertTrue(EngineConfig.readBool("Unzipped"));
		assertEquals("zipped", new String(Files.readAllBytes(new File(dir.getRoot(), "unz/a.txt").toPath())));
		assertEquals(5, AdaHTTP.timeout);
	}

	@Test
	public void tcpPacketsGoBothWays() throws Exception {
		AtomicReference<byte[]> got = new AtomicReference<>();
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket socket = listener.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					// The peer reads exactly 16 bytes: an 8-byte header of type and body length,
					// then the 8-byte body.
					byte[] packet = new byte[8 + 8];
					in.readFully(packet);
					got.set(packet);
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					out.writeInt(9); // type
					// Body length 5 is the tag byte plus the 4-byte int.
					out.writeInt(5); // body: the int 42, tagged
					out.writeByte(2);
					out.writeInt(42);
					out.flush();
					// The sleep keeps the socket open after the reply, so the game reads the reply
					// before the connection closes.
					Thread.sleep(5000);
				} catch (Exception e) {
				}
			});
			// As a daemon the peer cannot keep the JVM alive if it is still sleeping when the test
			// ends.
			peer.setDaemon(true);
			peer.start();
			EngineConfig.setString("Host", "127.0.0.1");
			EngineConfig.setInt("Port", listener.getLocalPort());
			game = new GameRunner(dir.getRoot(), EXAMPLE, GAMES + "tcp");
			// The listener is closed once Status is set, which is after the exchange in both
			// directions.
			game.until(() -> GsVM.getVar("Status") != null);
		}
		// type 7, body length 8, "hello" tagged as a string
		assertArrayEquals(new byte[] {0, 0, 0, 7, 0, 0, 0, 8, 3, 0, 5, 'h', 'e', 'l', 'l', 'o'}, got.get());
		ScriptObj reply = GsVM.getVar("Reply");
		assertEquals(9, reply.getAVal(0).getNum());
		assertEquals(42, reply.getAVal(1).getNum());
		assertEquals(-1, EngineConfig.readInt("Status"));
	}

	@Test
	public void restartSwitchRootConfigAndThreadsFollowTheGame() throws Exception {
		File other = dir.newFolder("other");
		// The same scripts are installed under the other root, so the game still finds them after
		// it switches there.
		GameRunner.install(other, EXAMPLE, GAMES + "restart");
		// Starts counts the script's runs from 0, and Other tells the script which root to switch
		// to.
		EngineConfig.setInt("Starts", 0);
		EngineConfig.setString("Other", other.getPath());
		game = new GameRunner(new File(dir.getRoot(), "first"), EXAMPLE, GAMES + "restart");
		// start 1 restarts, start 2 switches to the other root, start 3 runs from there
		game.until(() -> EngineConfig.readInt("Starts") == 3);
		// The base directory is reported with a trailing slash.
		assertEquals(other.getPath() + "/", AdaIO.getBaseDirectory());
		// A restart from the platform side must run the scripts once more, from the root they
		// switched to.
		game.activity.platform.restartGame();
		game.until(() -> EngineConfig.readInt("Starts") == 4);

		// the platform's own settings came in at start; these come the same way
		assertTrue(EngineConfig.readBool("AppWillCheckExit"));
		game.activity.putAction(new Object[] {"InitializeConfig", "Level", "Number", "7", "Name", "String", "x"});
		game.until(() -> EngineConfig.readInt("Level") == 7);
		assertEquals("x", EngineConfig.readString("Name"));

		// a stopped activity parks the update thread until it starts again
		game.controller.pause().stop();
		// The 200 ms lets an update already under way finish before the tick is sampled; it must
		// then stay the same for 300 ms.
		Thread.sleep(200);
		int tick = GsManager.getFrameTick();
		Thread.sleep(300);
		assertEquals(tick, GsManager.getFrameTick());
		game.controller.start().resume();
		// Starting and resuming must let the tick move again.
		game.until(() -> GsManager.getFrameTick() > tick);
	}

	@Test
	public void loginFromTheScriptGoesThroughDoingToTheSignedInUser() throws Exception {
		game = new GameRunner(dir.getRoot(), EXAMPLE, GAMES + "bridge");
		// the main looper, where the SDK signs in, is held until the script has polled once
		long deadline = System.currentTimeMillis() + 20000;
		while (GsVM.getVar("States") == null || EngineConfig.readString("States").isEmpty()) {
			assertTrue("no poll in 20 s", System.currentTimeMillis() < deadline);
			Thread.sleep(2);
		}
		// The first recorded state is 1, meaning the poll ran before sign-in finished.
		assertTrue(EngineConfig.readString("States"), EngineConfig.readString("States").startsWith("1"));
		game.until(() -> GsVM.getVar("Uid") != null);
		// After sign-in the states are one or more 1s followed by a single 2.
		assertTrue(EngineConfig.readString("States"), EngineConfig.readString("States").matches("1+2"));
		// The signed-in user id is read from the app's shared preferences and must match what the
		// script stored as Uid.
		String uid = RuntimeEnvironment.getApplication().getSharedPreferences("super_user", Context.MODE_PRIVATE).getString("super_user_id", "");
		assertFalse(uid.isEmpty());
		assertEquals(uid, EngineConfig.readString("Uid"));
	}

	@Test
	public void updatesKeepToFramesPerSecond() throws Exception {
		// Only the example folder is installed, so its config.cs is what the first frame waits
		// for.
		game = new GameRunner(dir.getRoot(), EXAMPLE);
		game.frames(1); // config.cs has run
		game.activity.putAction(new Object[] {"InitializeConfig", "FramesPerSecond", "Number", "10"});
		game.until(() -> EngineConfig.readInt("FramesPerSecond") == 10);
		int tick = GsManager.getFrameTick();
		Thread.sleep(1000);
		int updates = GsManager.getFrameTick() - tick;
		// At 10 per second about 10 updates fit in the second; the range 1 to 11 allows for timing
		// slack in the test run.
		assertTrue(updates + " updates", updates >= 1 && updates <= 11);
	}
}
