/*
 * Exercises Platform flags the way scripts call them, under Robolectric. A RecordingApi is
 * installed to record what reaches the SDK (role infos, the last pay order, lifecycle calls) and
 * to choose the pay answer. Every array the Platform sends back to the engine callback is kept in
 * a list. Flags that finish at once go through call, which runs the posted main-looper work once.
 * Flags that finish on worker threads go through await, which polls until the state leaves Doing.
 * Helpers at the end build zips, MD5 strings and files under gameBaseDir.
 */
package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.mellerel.presenter.RecordingApi;
import com.zenravio.VideoActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import npc.sdk.crasher.CrashExceptionHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Platform flags as scripts call them: doAction, then getState/getResult. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	static final int DOING = Platform.State_Doing, SUCCESS = Platform.State_Success, FAIL = Platform.State_Fail;
	Activity activity;
	Platform platform;
	RecordingApi sdk;
	/**
	 * Every array the Platform passes to the engine callback, in order. The first one is the
	 * InitializeConfig sent while the Platform is being built.
	 */
	final List<Object[]> engine = new ArrayList<>();
	final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

	@Before
	public void setUp() {
		// Installed before the Platform is built, so the recorder is in place from the first SDK
		// call.
		sdk = RecordingApi.install();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A fixed ANDROID_ID makes the devid answer in deviceAndPackageQueries predictable.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		platform = new Platform(activity, engine::add);
	}

	@After
	public void tearDown() throws InterruptedException {
		platform.handler.removeCallbacksAndMessages(null);
		// Clears the paid answer so that it does not carry into the next test.
		sdk.paid = false;
		restoreCrashHandler(before);
	}

	/** The Platform starts the crash reporter, whose handler would end the test JVM: put it back. */
	static void restoreCrashHandler(Thread.UncaughtExceptionHandler before) throws InterruptedException {
		// Waits up to about 5 s (500 rounds of 10 ms) for the reporter to install its handler.
		// Restoring earlier would be overwritten when the reporter sets its handler afterwards.
		for (int i = 0; i < 500 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler); i++) {
			Thread.sleep(10);
		}
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	int call(String flag, String... args) {
		platform.doAction(flag, args);
		// idle runs only work already due on the main looper, so a flag that finishes on another
		// thread may still show Doing here.
		shadowOf(Looper.getMainLooper()).idle();
		return platform.getState();
	}

	/** For flags that finish on another thread. */
	int await(String flag, String... args) throws InterruptedException {
		platform.doAction(flag, args);
		for (int i = 0; i < 1000 && platform.getState() == DOING; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return platform.getState();
	}

	Object result(int i) {
		return platform.getResult()[i];
	}

	@Test
	public void startHandsTheEngineItsConfig() {
		// The config is a flat list in which each value sits two entries past its key.
		List<String> config = Arrays.asList((String[]) engine.get(0));
		assertEquals("InitializeConfig", config.get(0));
		int agent = config.indexOf("Agent"), channel = config.indexOf("Channel");
		assertEquals("500", config.get(agent + 2));
		assertEquals("1", config.get(channel + 2)); // assets/agent "500,1" wins over the resources
		// Element 0 of getGlobalvar is a key in the config, and element 2 is its expected value.
		String[] globalvar = platform.getGlobalvar();
		assertEquals(globalvar[2], config.get(config.indexOf(globalvar[0]) + 2));
		assertEquals("true", config.get(config.indexOf("AppWillCheckExit") + 2));
	}

	@Test
	public void accountFlagsReachTheSdk() {
		assertEquals(SUCCESS, call("Initialize"));
		assertEquals(FAIL, call("SelectServer", "S1", "1")); // not signed in
		assertEquals(SUCCESS, call("Login", ""));
		String uid = (String) result(0);
		assertEquals("mjjbtyglogin", result(2));
		assertEquals(SUCCESS, call("SelectServer", "S1", "1"));
		// Once signed in, SelectServer answers with just the server id it was given.
		assertArrayEquals(new Object[]{"1"}, platform.getResult());
		assertEquals(SUCCESS, call("SdkUid"));
		assertEquals(uid, result(0));
		// SwitchAccount makes the engine restart and drops the sign-in, so SelectServer fails
		// again until the next Login.
		assertEquals(SUCCESS, call("SwitchAccount"));
		assertEquals("RestartGame", engine.get(engine.size() - 1)[0]);
		assertEquals(FAIL, call("SelectServer", "S1", "1"));
		assertEquals(SUCCESS, call("Login", ""));
		// Cleared so that the check below sees only what Logout sends.
		engine.clear();
		assertEquals(SUCCESS, call("Logout"));
		assertEquals("RestartGame", engine.get(0)[0]);
	}

	/** submitGameInfo, CreateRole (flag and DataTracking event), Level_up and the other role reports. */
	@Test
	public void roleReportsReachTheSdk() throws Exception {
		call("Login", "");
		assertEquals(SUCCESS, call("SelectServer", "S7", "7"));
		// Twelve entries, the last being the power value. This call records the enterserver info.
		assertEquals(SUCCESS, call("submitGameInfo", "r1", "Ann", "3", "7", "S7", "club", "-", "50", "acc", "2", "100", "900"));
		call("submitGameInfo", "r1", "Zed", "3", "7", "S7", "club", "-", "50", "acc", "2", "100"); // short: ignored
		assertEquals(SUCCESS, call("CreateRole", "uid", "r1", "Ann", "7"));
		assertEquals(SUCCESS, call("CreateRole", "u")); // short: ignored
		assertEquals(SUCCESS, call("Level_up", "4"));
		// This event becomes the createrole info. It takes server_id 8 from the event but the
		// server name S7 from SelectServer.
		call("DataTracking", "CreateRole", "false", "uid", "u", "role_id", "r2", "role_name", "Bob", "server_id", "8");
		for (String flag : new String[]{"Register", "NameChange", "GuidEnd", "SetPlatfromExtra"}) {
			assertEquals(flag, SUCCESS, call(flag, "x"));
		}
		// Four infos come from submitGameInfo, the CreateRole flag, Level_up and the DataTracking
		// event. The short calls and the four looped flags add none.
		assertEquals(4, sdk.infos.size());
		assertEquals("enterserver", sdk.infos.get(0).getRole_type());
		assertEquals("900", RecordingApi.field(sdk.infos.get(0), "power_value")); // 12th entry
		assertEquals("Ann", RecordingApi.field(sdk.infos.get(1), "role_name"));
		assertEquals("levelup", sdk.infos.get(2).getRole_type());
		assertEquals("4", RecordingApi.field(sdk.infos.get(2), "role_level"));
		assertEquals("createrole", sdk.infos.get(3).getRole_type());
		assertEquals("8", RecordingApi.field(sdk.infos.get(3), "service_id"));
		assertEquals("S7", RecordingApi.field(sdk.infos.get(3), "service_name"));
		assertEquals("Bob", RecordingApi.field(sdk.infos.get(3), "role_name"));
	}

	/** The store answers unpaid, so Pay fails; only a paid answer gives Success. */
	@Test
	public void payReportsWhatTheStoreAnswers() throws Exception {
		call("Login", "");
		call("SelectServer", "S7", "7");
		call("submitGameInfo", "r1", "Ann", "3", "7", "S7", "club", "-", "50", "acc", "2", "100", "900");
		String[] pay = {"668", "1.0", "m", "7", "r1", "Ann", "gem", "p1", "500", "1", "", "650", "", "1", "", "o1", "x"};
		assertEquals(FAIL, call("Pay", pay));
		assertEquals(FAIL, call("Pay", Arrays.copyOf(pay, 16)));
		sdk.paid = true;
		assertEquals(SUCCESS, call("Pay", pay));
		assertEquals("7", RecordingApi.field(sdk.lastPay, "service_id"));
		// S7 is not among the pay entries, so the order's server name comes from the earlier
		// SelectServer.
		assertEquals("S7", RecordingApi.field(sdk.lastPay, "service_name"));
		assertEquals("6", RecordingApi.field(sdk.lastPay, "money"));
		// The order number is the 16th entry, o1.
		assertEquals("o1", RecordingApi.field(sdk.lastPay, "game_order_sn"));
	}
	/** The SDK asks before the game ends; cancel keeps it running. */
	@Test
	public void exitAsksThroughTheSdk() {
		sdk.activity_creat(activity, null);
		call("Exit");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void lifecycleReachesTheSdk() {
		for (String flag : new String[]{"Start", "Resume", "Pause"}) {
			call(flag);
		}
		assertEquals(SUCCESS, call("ReconnectGame"));
		call("Resume");
		assertEquals(FAIL, call("ReconnectGame"));
		// sdkpaused still answers Success after the Resume; only setSdkpaused false turns it to
		// Fail.
		assertEquals(SUCCESS, call("sdkpaused"));
		call("setSdkpaused", "false");
		assertEquals(FAIL, call("sdkpaused"));
		call("Stop");
		call("Destroy");
		// Each lifecycle flag reaches the recorder once, in call order. ReconnectGame and the
		// sdkpaused flags add nothing to this log.
		assertEquals("start resume pause resume stop destroy", sdk.lifecycle.toString());
	}

	@Test
	public void deviceAndPackageQueries() throws Exception {
		assertEquals(SUCCESS, call("DeviceInfo", "sysversion"));
		assertEquals(Build.VERSION.RELEASE, result(0));
		assertEquals(FAIL, call("DeviceInfo", "nothing"));
		assertEquals(SUCCESS, call("DeviceInfo", "devid")); // the MAC is all zeros: no MAC
		assertEquals("a1b2c3d4", result(0));
		assertEquals(SUCCESS, call("GetPackVersion"));
		assertEquals(2, platform.getResult().length);
		assertEquals(SUCCESS, call("GetPackageName"));
		assertEquals(activity.getPackageName(), result(0));
		assertEquals(SUCCESS, call("getNetState"));
		assertNotNull(result(0));
		byte[] cert = {1, 2, 3};
		// Gives the package a single three-byte certificate, so the expected hash can be computed
		// here.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{new Signature(cert)};
		assertEquals(SUCCESS, call("GetPackageSign"));
		// The expected sign is the Base64 of the certificate's SHA-1, URL-encoded. It sits in
		// result 1, not 0.
		String sha1 = java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert));
		assertEquals(URLEncoder.encode(sha1, "UTF-8"), result(1));
		assertEquals(SUCCESS, call("SystemSetting"));
		assertEquals("android.settings.MANAGE_APPLICATIONS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void clipboardFlags() {
		assertEquals(FAIL, call("GetCopy")); // empty clipboard
		assertEquals(SUCCESS, call("SetCopy", "code 42"));
		assertEquals(SUCCESS, call("GetCopy"));
		assertEquals("code 42", result(0));
		assertEquals(FAIL, call("SetCopy", ""));
		// GetCopy below shows the text is trimmed before it is stored.
		call("SetClipboardTxt", " trimmed ");
		call("GetCopy");
		assertEquals("trimmed", result(0));
	}
	/** upzipPatch (MD5 checked), SetVersionJson (checked), playGC, deleteDir and ResourceRepair. */
	@Test
	public void gameFileFlags() throws Exception {
		String base = platform.gameBaseDir;
		byte[] zip = zip("res/a.txt", "A");
		write(base + "patch/v2/p.zip", zip);
		// A wrong MD5 fails and deletes the zip, which is why the zip is written again before the
		// good try.
		assertEquals(FAIL, await("upzipPatch", "patch/v2/p.zip", "00"));
		assertFalse(new File(base + "patch/v2/p.zip").exists());
		write(base + "patch/v2/p.zip", zip);
		assertEquals(SUCCESS, await("upzipPatch", "patch/v2/p.zip", md5(zip)));
		assertEquals("true", result(0));
		// Entries unpack relative to gameBaseDir, not to the folder that holds the zip.
		assertEquals("A", read(base + "res/a.txt"));

		// SetVersionJson needs "version" as an array. A plain string fails here, a missing
		// "version" fails next, and a second argument climbing out of the base with .. fails too.
		assertEquals(FAIL, call("SetVersionJson", "{\"version\":\"1.0\"}"));
		assertEquals(FAIL, call("SetVersionJson", "{\"1\":[\"a.we\"]}"));
		assertEquals(FAIL, call("SetVersionJson", "{\"version\":[\"1.0\"]}", "../v.json"));
		assertEquals(SUCCESS, call("SetVersionJson", "{\"version\":[\"1.0\"],\"1\":[\"a.we\"],\"2\":\"x\",\"x\":1}"));
		JSONObject version = new JSONObject(read(base + "version.json"));
		assertTrue(version.has("version") && version.has("1"));
		assertEquals(2, version.length()); // "2" (no array) and "x" are dropped

		// AndroidGetVideoData reflects the last playGC: 2 while the file is missing, 1 once it is
		// found.
		call("playGC", "b.we");
		assertEquals(2, platform.AndroidGetVideoData()); // missing
		// playGC looks for the video under comm/1/. Once the file is found it is copied to the
		// base as a.mp4, and VideoActivity is started with that name.
		write(base + "comm/1/a.we", "video".getBytes());
		call("playGC", "a.we");
		assertEquals(1, platform.AndroidGetVideoData());
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("a.mp4", video.getStringExtra("videoName"));
		assertEquals("video", read(base + "a.mp4"));

		// A path climbing out of the base is refused.
		assertEquals(FAIL, call("deleteDir", "../.."));
		assertEquals(SUCCESS, call("deleteDir", "res"));
		assertFalse(new File(base + "res").exists());
		// ResourceRepair removes the base folder itself, not just its contents.
		assertEquals(SUCCESS, call("ResourceRepair"));
		assertFalse(new File(base).exists());
	}

	@Test
	public void recordsStateAndCipher() {
		assertEquals(SUCCESS, call("saveAppRecord", "best", "42"));
		assertEquals(SUCCESS, call("readAppRecord", "best"));
		assertEquals("42", result(0));
		assertEquals(FAIL, call("saveAppRecord", "best"));
		// This is a round trip with the same key. The cipher only has to differ from the text and
		// decode back to it.
		assertEquals(SUCCESS, call("AESEncode", "key12345", "secret text"));
		String cipher = (String) result(0);
		assertNotEquals("secret text", cipher);
		assertEquals(SUCCESS, call("AESDecode", "key12345", cipher));
		assertEquals("secret text", result(0));
		// The state follows SetState's argument: 1 gives Doing, 2 Success and 0 Fail.
		assertEquals(DOING, call("SetState", "1"));
		assertEquals(SUCCESS, call("SetState", "2"));
		assertEquals(FAIL, call("SetState", "0"));
		// An unknown flag ends in Fail.
		assertEquals(FAIL, call("noSuchFlag"));
	}

	/** The SDK's own flags, taken by Agent_impl before the Platform switch. */
	@Test
	public void sdkIdFlags() {
		for (String flag : new String[]{"OaId", "accountid", "AnId", "DistinctId", "ChannelId", "SdkUuid", "VaId", "CurrentChannel", "GameLogin"}) {
			// Each flag starts from Doing, so a Success left by the previous flag cannot pass for
			// this one's.
			platform.setStateDoing();
			assertEquals(flag, SUCCESS, call(flag));
		}
		assertEquals(SUCCESS, call("AaId", "Natural"));
		assertEquals("Natural", result(0));
		assertEquals(SUCCESS, call("SDK_getLogData"));
		List<Object> log = Arrays.asList(platform.getResult());
		// The log data is a flat list of 42 entries in which a value follows its key.
		assertEquals(42, log.size());
		assertEquals(activity.getPackageName(), log.get(log.indexOf("package_name") + 1));
		assertEquals(SUCCESS, call("getLocalLanguageCode"));
		assertEquals("en-US", result(0));
		// An event name is followed by triples of key, type and value. A triple cut short fails.
		assertEquals(SUCCESS, call("thinkdataCusReport", "buy", "gold", "Number", "50", "vip", "Boolean", "true"));
		assertEquals(FAIL, call("thinkdataCusReport", "buy", "gold", "Number"));
		// thinkdataReport takes JSON text, and text that does not parse fails.
		assertEquals(FAIL, call("thinkdataReport", "buy", "{bad"));
	}

	/** args[1] is the pay type; width, height and title flag follow it. */
	@Test
	public void showUrlViewOpensTheWebDialog() {
		// jsnull as the URL is refused.
		assertEquals(FAIL, call("ShowUrlView", "jsnull", "wxpay"));
		assertEquals(SUCCESS, call("ShowUrlView", "http://127.0.0.1:1/pay", "wxpay", "10", "20", "false"));
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Width and height land in a shared static array and the title flag in a static field.
		// showTitile is set back to true so that later tests see a title.
		assertArrayEquals(new float[]{10, 20}, WebDialog.DIMENSIONS_DIFF_LANDSCAPE, 0);
		assertFalse(WebDialog.showTitile);
		WebDialog.showTitile = true;
	}

	static byte[] zip(String name, String text) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(text.getBytes());
		}
		return out.toByteArray();
	}

	static String md5(byte[] data) throws Exception {
		// %032x left-pads with zeros to 32 hex digits when the digest starts with small bytes.
		// BigInteger(1, …) keeps the digest positive.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	static void write(String path, byte[] data) throws IOException {
		// Creates the missing parent folders first, so files under new folders such as patch/v2
		// can be written.
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), data);
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}
}
