package com.sdk.npc.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.zenravio.library.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import shadows.ShadowGLES20;

/**
 * Runs a game through GameActivity as the start command does: runtime mode 1, the files of the
 * given folders (scripts, data) in the patch folder of the base directory, the surface created and
 * sized as Android would, frames counted by the GL stand-in's swaps. Used by StartGame and tests.
 * The phone holds what every phone does: the battery state and the package's signing certificate.
 */
public class GameRunner {
	/** The package's signing certificate. */
	public static final byte[] CERTIFICATE = "game runner certificate".getBytes();
	public final File base;
	public final ActivityController<GameActivity> controller;
	public final GameActivity activity;
	public final ShadowSurfaceView.FakeSurfaceHolder holder;

	public GameRunner(File base, String... gameFolders) throws Exception {
		this(base, null, gameFolders);
	}

	/** As above, GameActivity started by the given Intent (from {@link #launch()}) instead of directly. */
	public GameRunner(File base, Intent start, String... gameFolders) throws Exception {
		this(1, base, start, gameFolders);
	}

	/**
	 * As above in the given runtime mode. In mode 0, the manifest's default, the engine takes its
	 * base directory from the app's name (base is null here), an exception on its threads is left
	 * uncaught as on a phone, and onDestroy ends the process.
	 */
	public GameRunner(int mode, File base, Intent start, String... gameFolders) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		this.base = mode == 0 ? app.getExternalFilesDir(app.getString(R.string.app_name_en)) : base;
		install(this.base, gameFolders);
		ShadowGLES20.listen();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature(CERTIFICATE) };
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		// Mode 1: the files come from the extras, and onDestroy keeps the JVM (mode 0 exits).
		ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, GameActivity.class), PackageManager.GET_META_DATA);
		if (mode != 0) {
			info.metaData = new Bundle();
			info.metaData.putInt("runtime.mode", mode);
			shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		}
		Intent intent = (start != null ? start : new Intent(app, GameActivity.class)).putExtra("assetPath", "").putExtra("patchDirectory", this.base.getPath());
		controller = Robolectric.buildActivity(GameActivity.class, intent);
		activity = controller.get();
		activity.setRequestedOrientation(info.screenOrientation); // as Android takes it from the manifest
		controller.setup();
		holder = ((ShadowSurfaceView) Shadow.extract(activity.getAdaContext())).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
	}

	/**
	 * Starts the launcher from the manifest as Android would and follows each activity it starts
	 * (Robolectric starts none by itself): accepts the privacy dialog, lets the splash run, grants
	 * the permissions asked for. Returns the Intent that starts GameActivity.
	 */
	public static Intent launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (String step = "launcher: "; ; step = "-> ") {
			String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
			System.out.println(step + name.substring(name.lastIndexOf('.') + 1));
			if (name.equals(GameActivity.class.getName())) {
				return intent;
			}
			Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
			Dialog privacy = ShadowDialog.getLatestDialog();
			if (privacy != null && privacy.isShowing()) {
				privacy.findViewById(app.getResources().getIdentifier("privacy_agreement", "id", app.getPackageName())).performClick();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the splash images
			ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
			if (asked != null) {
				shadowOf(app).getNextStartedActivity(); // the system's permission screen
				shadowOf(app).grantPermissions(asked.requestedPermissions);
				int[] granted = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
				activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
			}
			intent = shadowOf(app).getNextStartedActivity();
		}
	}

	/** Copies the files of the game folders into the patch folder of a base directory. */
	public static void install(File base, String... gameFolders) throws Exception {
		File patch = new File(base, "patch");
		patch.mkdirs();
		for (String folder : gameFolders) {
			for (File f : new File(folder).listFiles(File::isFile)) {
				Files.copy(f.toPath(), new File(patch, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Waits for n more drawn frames, running what the engine posts to the UI thread meanwhile. */
	public void frames(int n) throws InterruptedException {
		int end = ShadowGLES20.frameCount() + n;
		long deadline = System.currentTimeMillis() + 20000;
		while (ShadowGLES20.frameCount() < end) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("no frame drawn in 20 s");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(2);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws frames until done holds, 20 s at most. */
	public void until(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("not done in 20 s");
			}
			frames(1);
		}
	}

	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		activity.getAdaContext().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	public void stop() {
		controller.pause().stop().destroy();
	}
}
