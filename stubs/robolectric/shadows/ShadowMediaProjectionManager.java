package shadows;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Screen capture stand-in (Robolectric shadow of MediaProjectionManager; Robolectric has no screen
 * capture): a granted capture request (RESULT_OK with its Intent) hands out a projection, whose
 * virtual display is the stand-in ShadowMediaProjection's.
 */
@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
	@Implementation
	protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
		if (resultCode != Activity.RESULT_OK || resultData == null) return null;
		return new MediaProjection(RuntimeEnvironment.getApplication(), new IMediaProjection.Default());
	}
}
