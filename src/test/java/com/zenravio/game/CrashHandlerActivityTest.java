/*
 * Builds the crash activity under Robolectric and fills its external game folder with nested patch
 * folders, version.json and res.pak. It then clicks the confirm button of the latest dialog with
 * ExitTrap installed, so the exit it requests surfaces as an ExitTrap.Exit carrying the status.
 * Only after that does it check which entries were deleted and that the activity is finishing.
 */
package com.zenravio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.zenravio.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import platform.ExitTrap;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerActivityTest {

	/** Confirm wipes the patch folders and files it names, keeps the rest of the game folder and exits. */
	@Test
	public void confirmWipesPatchesAndExits() throws Exception {
		// setup() drives the activity through its start-up, so by the time
		// ShadowDialog.getLatestDialog() is called the crash dialog has been shown.
		Activity activity = Robolectric.buildActivity(CrashHandlerActivity.class).setup().get();
		File base = activity.getExternalFilesDir(activity.getString(R.string.app_name_en));
		String[] patches = { "version", "out", "astc", "common", "plist" };
		for (String dir : patches) {
			// Each patch folder holds a nested folder and file, so only a recursive delete passes;
			// the assertTrue calls make sure the fixture exists, otherwise the later assertFalse
			// checks would pass on nothing.
			assertTrue(new File(base, dir + "/a").mkdirs());
			assertTrue(new File(base, dir + "/a/b.png").createNewFile());
		}
		assertTrue(new File(base, "version.json").createNewFile());
		assertTrue(new File(base, "res.pak").createNewFile());

		ExitTrap.install();
		try {
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
			// Reached only if the click returns without exiting.
			fail("no exit");
		} catch (ExitTrap.Exit e) {
			assertEquals(0, e.status);
		} finally {
			// Uninstalling in finally happens whether the click exits, falls through to fail or
			// throws something else.
			ExitTrap.uninstall();
		}
		for (String dir : patches) {
			assertFalse(dir, new File(base, dir).exists());
		}
		assertFalse(new File(base, "version.json").exists());
		// res.pak lives in the same folder but survives, showing the wipe removes named entries
		// rather than the whole folder.
		assertTrue(new File(base, "res.pak").exists());
		assertTrue(activity.isFinishing());
	}
}
