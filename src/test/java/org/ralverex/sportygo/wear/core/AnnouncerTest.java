/*
 * Checks what the announcer says and how often, in metric and in imperial units. Setup starts the
 * announcer package's trial and fixes the workout figures at 2500 m, 2.5 m/s and 150 bpm. The
 * announce helper writes the interval, the items to announce and the units to the default shared
 * preferences. It then builds and resets a fresh Announcer and feeds it updates at the given
 * elapsed times, collecting every spoken text in the shared list.
 */
package org.ralverex.sportygo.wear.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.sportygo.WatchHost;
import org.ralverex.sportygo.wear.general.Preferences;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the announcer says, in the units set, with the announcer package in its trial. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final WorkoutData mData = new WorkoutData();
    private final List<String> mSpoken = new ArrayList<>();

    @Before
    public void announcerInTrial() {
        WatchHost.newProcess();
        Preferences.initTrials(mApp, timer -> { });
        // The start has to succeed before any announcement is expected, and the assertion ends the
        // test here if it does not.
        assertTrue(Preferences.packageStartTrial(Preferences.IAP_ANNOUNCER_PACKAGE, mApp));
        mData.distance = 2500;
        mData.speedAverage = 2.5f;
        mData.hr = 150;
    }

    private List<String> announce(String distance, String speed, String pace, long... ms) {
        // commit() writes synchronously, so these settings are in place before the Announcer is
        // reset with the context; each test calls this helper once, since the returned list is the
        // shared field.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("pref_announcer_interval", "1")
                .putBoolean("pref_announcing_distance", true).putBoolean("pref_announcing_speed", true)
                .putBoolean("pref_announcing_pace", true).putBoolean("pref_announcing_hr", true)
                .putString("pref_distance_unit", distance).putString("pref_speed_unit", speed)
                .putString("pref_pace_unit", pace).commit();
        Announcer announcer = new Announcer();
        announcer.addOnAnnouncerListener(mSpoken::add);
        announcer.reset(mApp);
        for (long time : ms) {
            mData.milliSeconds = time;
            announcer.update(mData);
        }
        return mSpoken;
    }

    @Test
    public void metricAnnouncementOncePerInterval() {
        // Of the updates at 30, 60 and 90 s, only one produces text with the interval set to "1".
        // Speed 2.5 m/s × 3.6 = 9 km/h, and pace is 1000 m / 2.5 m/s = 400 s, spoken as 6 40.
        assertEquals(List.of("time: 1 minute, distance: 2.5 kilometer, speed: 9 kilometer per hour, "
                + "pace: 6 40 per kilometer, heart rate: 150, "), announce("km", "km/h", "min/km", 30_000, 60_000, 90_000));
    }

    @Test
    public void imperialAnnouncement() {
        // 2500 m / 1609.344 ≈ 1.55, said as 1.6 miles, and 2.5 m/s ≈ 5.59 mph, said as 5.6. Pace
        // is 1609.344 / 2.5 ≈ 643.7 s, spoken as 10 43, so the seconds are cut, not rounded.
        assertEquals(List.of("time: 2 minutes, distance: 1.6 miles, speed: 5.6 miles per hour, "
                + "pace: 10 43 per mile, heart rate: 150, "), announce("mi", "mph", "min/mi", 120_000));
    }
}
