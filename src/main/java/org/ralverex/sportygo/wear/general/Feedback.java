/*
 * Vibration helpers: one general helper that respects do-not-disturb, plus a fixed short tap and a
 * stronger pulse that vibrate regardless of it. On API 26 and later each uses a one-shot effect
 * with the given amplitude and alarm audio attributes; on older versions only the duration
 * applies.
 */
package org.ralverex.sportygo.wear.general;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class Feedback {
    public static void vibrate(Context ctx, int duration, int power) {
        NotificationManager nManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Vibrates only when the interruption filter is ALL or UNKNOWN, the only values not above
        // ALL, so any do-not-disturb mode blocks it.
        if (nManager != null && nManager.getCurrentInterruptionFilter() <= NotificationManager.INTERRUPTION_FILTER_ALL) {
            Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // power becomes the one-shot amplitude, which the platform accepts only from 1 to
                // 255 or as DEFAULT_AMPLITUDE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    //noinspection deprecation
                    vibrator.vibrate(VibrationEffect.createOneShot(duration, power),
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ALARM).build());
                else
                    vibrator.vibrate(duration);
            }
        }
    }

    public static void tapFeedback(Context ctx) {
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // A fixed 30 ms pulse at amplitude 50, with no do-not-disturb check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                //noinspection deprecation
                vibrator.vibrate(VibrationEffect.createOneShot(30, 50),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM).build());
            else
                vibrator.vibrate(30);
        }
    }

    public static void strongFeedback(Context ctx, int duration) {
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // A stronger amplitude than the tap's 50, still below the maximum of 255.
            int power = 100;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                //noinspection deprecation
                vibrator.vibrate(VibrationEffect.createOneShot(duration, power),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM).build());
            else
                vibrator.vibrate(duration);
        }
    }

}
