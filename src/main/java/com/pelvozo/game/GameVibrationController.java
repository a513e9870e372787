/*
 * Vibrates the device once for the given duration, checking first that a vibrator exists, and
 * picks the API by platform version.
 */
package com.pelvozo.game;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public abstract class GameVibrationController {
    public static void vibrate(Context context, long durationInMilliseconds, int amplitude) {
        // not setInterruptionFilter all
        // not check permission android.permission.ACCESS_NOTIFICATION_POLICY
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator != null && vibrator.hasVibrator()) {
            // From API 26 the amplitude is honored; createOneShot rejects a duration of zero or
            // less, so such calls do nothing. Amplitude must be 1 to 255 or
            // VibrationEffect.DEFAULT_AMPLITUDE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (durationInMilliseconds > 0) {
                    vibrator.vibrate(VibrationEffect.createOneShot(durationInMilliseconds, amplitude));
                }
            } else {
                // Older versions ignore the amplitude argument.
                vibrator.vibrate(durationInMilliseconds);
            }
        }
    }
}
