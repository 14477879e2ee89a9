/*
 * Drives MySplashActivity3 under Robolectric in landscape through the privacy dialog, the splash
 * images and the phone-state permission request to the start of GameActivity. Agreement is kept as
 * privacy_type in the "user" shared preferences, and that value decides whether the dialog appears
 * at all. The splash advances only when the main looper is idled for five seconds. Started
 * activities are taken one at a time from the application shadow, so each test checks both what
 * was launched and that nothing else was.
 */
package com.mellerel.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import platform.ExitTrap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LauncherTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private int res(String type, String name) {
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}

	/**
	 * Returns the resource id that the splash ImageView's drawable was created from, which shows
	 * which splash image is on screen.
	 */
	private int shownSplash(MySplashActivity3 activity) {
		return shadowOf(activity.imageView.getDrawable()).getCreatedFromResId();
	}

	/** The main intent reaches SplashActivity through the manifest, which hands on to GameActivity. */
	private void assertReachesGame(Intent main) throws Exception {
		assertEquals("com.super.sdk.MAIN", main.getAction());
		// The intent is resolved through the manifest rather than by naming a class, so an intent
		// filter that stops matching com.super.sdk.MAIN fails here. setup then takes the resolved
		// activity through create, start and resume before the next started activity is read.
		ResolveInfo splash = app.getPackageManager().resolveActivity(main, 0);
		Robolectric.buildActivity(Class.forName(splash.activityInfo.name).asSubclass(Activity.class), main).setup();
		assertEquals("com.sdk.npc.game.GameActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** Agreeing stores the answer, shows each splash image, then starts the game's main screen. */
	@Test
	public void acceptedPrivacyLeadsThroughSplashToGame() throws Exception {
		// Because the permission is already granted, the flow goes from the splash straight to the
		// game with no permission request in between.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MySplashActivity3 activity = Robolectric.buildActivity(MySplashActivity3.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());

		dialog.findViewById(res("id", "privacy_agreement")).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(app.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("privacy_type", false));
		assertEquals(res("drawable", "super_splash_h_0"), shownSplash(activity));
		// Only the first image shows right after agreeing. The second image and the game need the
		// five seconds idled below.
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		assertEquals(res("drawable", "super_splash_h_1"), shownSplash(activity));
		assertTrue(activity.isFinishing());
		assertReachesGame(shadowOf(app).getNextStartedActivity());
	}

	/** Declining ends the process and nothing is started. */
	@Test
	public void declinedPrivacyExits() {
		Robolectric.buildActivity(MySplashActivity3.class).setup();
		// Between install and uninstall, the exit made by the disagree button arrives as
		// ExitTrap.Exit carrying its status. fail runs only if the click returns normally.
		ExitTrap.install();
		try {
			ShadowDialog.getLatestDialog().findViewById(res("id", "privacy_disagree")).performClick();
			fail("no exit");
		} catch (ExitTrap.Exit e) {
			assertEquals(0, e.status);
		} finally {
			ExitTrap.uninstall();
		}
		assertFalse(app.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("privacy_type", false));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Once agreed, the splash runs at once; the phone permission is asked for before the game starts. */
	@Test
	public void agreedBeforeSkipsDialogAndAsksPermission() throws Exception {
		// commit writes synchronously, so the preference is stored before the activity reads it.
		app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("privacy_type", true).commit();
		MySplashActivity3 activity = Robolectric.buildActivity(MySplashActivity3.class).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
		// Robolectric records a permission request as a started activity with
		// ACTION_REQUEST_PERMISSIONS, so that entry is taken off the queue first. The null that
		// follows shows the game has not started yet.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Answering with the same request code and a grant is what lets the splash hand on to the
		// game.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertReachesGame(shadowOf(app).getNextStartedActivity());
	}

	/** The splash ends while the app is in the background; coming back asks for the phone permission. */
	@Test
	public void splashEndedInBackgroundAsksOnReturn() throws Exception {
		ActivityController<MySplashActivity3> controller = Robolectric.buildActivity(MySplashActivity3.class).setup();
		MySplashActivity3 activity = controller.get();
		ShadowDialog.getLatestDialog().findViewById(res("id", "privacy_agreement")).performClick();
		assertEquals(res("drawable", "super_splash_h_0"), shownSplash(activity));
		// Pausing before idling makes the splash finish while the activity is not resumed. No
		// request is made at that point, only on resume.
		controller.pause(); // away while the splash runs
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(res("drawable", "super_splash_h_1"), shownSplash(activity));
		assertNull(shadowOf(activity).getLastRequestedPermission());

		controller.resume();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertNotNull(asked);
		assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
	}
}
