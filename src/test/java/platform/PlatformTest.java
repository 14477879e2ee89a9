package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mellerel.presenter.RecordingApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Platform flags as scripts call them: doAction, then getState/getResult. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	static final int DOING = Platform.State_Doing, SUCCESS = Platform.State_Success, FAIL = Platform.State_Fail;
	Activity activity;
	Platform platform;
	RecordingApi sdk;
	final List<Object[]> engine = new ArrayList<>();

	@Before
	public void setUp() {
		sdk = RecordingApi.install();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		platform = new Platform(activity, engine::add);
	}

	@After
	public void tearDown() {
		platform.handler.removeCallbacksAndMessages(null);
	}

	int call(String flag, String... args) {
		platform.doAction(flag, args);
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
		List<String> config = Arrays.asList((String[]) engine.get(0));
		assertEquals("InitializeConfig", config.get(0));
		int agent = config.indexOf("Agent"), channel = config.indexOf("Channel");
		assertEquals("500", config.get(agent + 2));
		assertEquals("1", config.get(channel + 2)); // assets/agent "500,1" wins over the resources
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
		assertArrayEquals(new Object[]{"1"}, platform.getResult());
		assertEquals(SUCCESS, call("SdkUid"));
		assertEquals(uid, result(0));
		assertEquals(SUCCESS, call("SwitchAccount"));
		assertEquals("RestartGame", engine.get(engine.size() - 1)[0]);
		assertEquals(FAIL, call("SelectServer", "S1", "1"));
		assertEquals(SUCCESS, call("Login", ""));
		engine.clear();
		assertEquals(SUCCESS, call("Logout"));
		assertEquals("RestartGame", engine.get(0)[0]);
	}

	/** submitGameInfo, CreateRole (flag and DataTracking event), Level_up and the other role reports. */
	@Test
	public void roleReportsReachTheSdk() throws Exception {
		call("Login", "");
		assertEquals(SUCCESS, call("SelectServer", "S7", "7"));
		assertEquals(SUCCESS, call("submitGameInfo", "r1", "Ann", "3", "7", "S7", "club", "-", "50", "acc", "2", "100", "900"));
		assertEquals(SUCCESS, call("CreateRole", "uid", "r1", "Ann", "7"));
		assertEquals(SUCCESS, call("CreateRole", "u")); // short: ignored
		assertEquals(SUCCESS, call("Level_up", "4"));
		call("DataTracking", "CreateRole", "false", "uid", "u", "role_id", "r2", "role_name", "Bob", "server_id", "8");
		for (String flag : new String[]{"Register", "NameChange", "GuidEnd", "SetPlatfromExtra"}) {
			assertEquals(flag, SUCCESS, call(flag, "x"));
		}
		assertEquals(3, sdk.infos.size());
		assertEquals("enterserver", sdk.infos.get(0).getRole_type());
		assertEquals("900", RecordingApi.field(sdk.infos.get(0), "power_value")); // 12th entry
		assertEquals("levelup", sdk.infos.get(1).getRole_type());
		assertEquals("4", RecordingApi.field(sdk.infos.get(1), "role_level"));
		assertEquals("createrole", sdk.infos.get(2).getRole_type());
		assertEquals("8", RecordingApi.field(sdk.infos.get(2), "service_id"));
		assertEquals("S7", RecordingApi.field(sdk.infos.get(2), "service_name"));
		assertEquals("Bob", RecordingApi.field(sdk.infos.get(2), "role_name"));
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
		assertEquals("S7", RecordingApi.field(sdk.lastPay, "service_name"));
		assertEquals("6", RecordingApi.field(sdk.lastPay, "money"));
		assertEquals("o1", RecordingApi.field(sdk.lastPay, "game_order_sn"));
	}
}
