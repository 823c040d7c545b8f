package org.ralverex.sportygo.wear.core;

import java.util.Locale;

/**
 * A completed lap: its distance, duration and averages, and where and when it ended.
 */
public class Lap {
    public int number = 0;
    public float distance = 0;               // Lap distance, units=meters.
    public float duration = 0;               // Lap duration, units=seconds.
    public float power = Float.NaN;          // Average power, NaN when no data.
    public float hr = Float.NaN;             // Average heart rate, NaN when no data.
    public long endTimeStamp = 0;            // Time when the lap ended, units=epoch ms.
    public float endDistance = 0;            // Workout distance at the lap end, units=meters.
    public double endLat = Double.NaN;
    public double endLon = Double.NaN;
    public float endAlt = Float.NaN;

    /**
     * The sentence spoken when the lap is completed, i.e. "lap 2: 1.00 kilometer in 5 minutes 3 seconds".
     */
    public String generateTextToSpeech() {
        int secs = Math.round(duration);
        StringBuilder text = new StringBuilder(String.format(Locale.ENGLISH,
                "lap %d: %.2f kilometer in %d minutes %d seconds", number, distance / 1000f, secs / 60, secs % 60));
        if (!Float.isNaN(hr)) {
            text.append(String.format(Locale.ENGLISH, ", heart rate: %d", Math.round(hr)));
        }
        if (!Float.isNaN(power)) {
            text.append(String.format(Locale.ENGLISH, ", power: %d watts", Math.round(power)));
        }
        return text.toString();
    }
}
