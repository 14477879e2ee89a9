package engine;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import platform.Platform;

/**
 * Haptic feedback: vibrates for the given milliseconds at an amplitude of 1..255 (-1 is the
 * device default).
 */
public final class Feedback {
    public static void play(int milliseconds, int amplitude) {
        Vibrator vibrator = (Vibrator) Platform.activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
    }
}
