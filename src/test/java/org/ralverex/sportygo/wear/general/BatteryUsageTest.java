/*
 * Checks BatteryUsage. After Start it takes battery broadcasts, works out a usage per hour from
 * the time between level drops, and logs it together with an averaged figure, keeping the last
 * level.
 */
package org.ralverex.sportygo.wear.general;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The battery usage the watch logs while recording. */
@RunWith(RobolectricTestRunner.class)
public class BatteryUsageTest {
    @Test
    public void usageIsMeasuredBetweenDropsAndAveraged() {
        Application app = RuntimeEnvironment.getApplication();
        BatteryUsage usage = new BatteryUsage();
        usage.Start(app);
        // Four broadcasts step the level from 100 down to 97 % while discharging, 36 s apart.
        for (int level = 100; level >= 97; level--) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
            // Idling the main looper delivers each broadcast to the registered receiver before the
            // clock moves on.
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(36_000); // 1% in 36 s is 100%/h
        }
        usage.Stop();

        assertEquals(97, usage.mPercent);
        // There are three 1 % drops 36 s apart, and 3600 / 36 = 100 %/h, both for the recent and
        // the averaged figure.
        assertEquals(100, usage.mUsageRecent, 0.01);
        // The last log line under the app's tag is the latest report.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Sporty Go! Wear App");
        assertEquals("Battery 97%:\n\trecent usage=100.00%/h, averaged=100.00%/h", logs.get(logs.size() - 1).msg);
    }
}
