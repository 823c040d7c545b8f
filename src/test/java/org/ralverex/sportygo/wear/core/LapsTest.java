/*
 * Checks how Laps ends a lap, either by interpolating the lap mark between two updates or by a
 * manual call. Setup starts the laps package's trial, collects each completed lap through the
 * listener and resets Laps. The update helper fills the shared WorkoutData with a valid fix that
 * changes only in latitude and passes it on.
 */
package org.ralverex.sportygo.wear.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.sportygo.WatchHost;
import org.ralverex.sportygo.wear.general.Preferences;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where and when a lap ends between two updates, with the laps package in its trial. */
@RunWith(RobolectricTestRunner.class)
public class LapsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final WorkoutData mData = new WorkoutData();
    private final Laps mLaps = new Laps();
    private final List<Lap> mCompleted = new ArrayList<>();

    @Before
    public void lapsInTrial() {
        WatchHost.newProcess();
        Preferences.initTrials(mApp, timer -> { });
        assertTrue(Preferences.packageStartTrial(Preferences.IAP_LAPS_PACKAGE, mApp));
        mLaps.addOnLapCompletedListener((laps, lap) -> mCompleted.add(lap));
        mLaps.reset(mApp);
    }

    private void update(float distance, long ms, double lat) {
        mData.distance = distance;
        mData.milliSeconds = ms;
        mData.locationValid = true;
        mData.lat = lat;
        mData.lon = 11.0;
        mData.altitudeFiltered = 500;
        mData.locationTimestamp = ms + 1;
        mLaps.update(mData);
    }

    @Test
    public void lapEndIsInterpolatedBetweenUpdates() {
        update(900, 90_000, 48.000);
        // The 1000 m mark lies halfway between 900 m and 1100 m. The lap end is interpolated to
        // that same point: 100 s and latitude 48.001.
        update(1100, 110_000, 48.002);

        assertEquals(1, mCompleted.size());
        Lap lap = mCompleted.get(0);
        assertEquals(1, lap.number);
        assertEquals(1000, lap.distance, 0.01);
        assertEquals(100, lap.duration, 0.01);
        assertEquals(1000, lap.endDistance, 0.01);
        assertEquals(48.001, lap.endLat, 1e-6);
        assertEquals("Lap #2", mLaps.lapName);
    }

    @Test
    public void overshootUnderAQuarterCountsAsOneLapLength() {
        update(0, 0, 48.0);
        // This is 200 m past the 1000 m mark, which is under a quarter of the lap, so the last lap
        // end is set at 1000 m.
        update(1200, 120_000, 48.01);
        assertEquals(1000, mLaps.lastLapDistance, 0.01);
        // This update lies 600 m past the 2000 m mark, more than a quarter, and the last lap end
        // is taken at the update's own 2600 m.
        update(2600, 240_000, 48.02);
        assertEquals(2, mCompleted.size());
        assertEquals(2600, mLaps.lastLapDistance, 0.01);
    }

    @Test
    public void manualLapTakesTheDistanceSinceTheLastLap() {
        update(300, 60_000, 48.0);
        // The manual lap closes at the current 300 m and 60 s, and 30 s later the current lap time
        // counts from that end.
        mLaps.endLap(mData);
        update(450, 90_000, 48.0);

        assertEquals(1, mCompleted.size());
        assertEquals(300, mCompleted.get(0).distance, 0.01);
        assertEquals(60, mCompleted.get(0).duration, 0.01);
        assertEquals("Lap #2", mData.currentLap);
        assertEquals(30, mData.currentLapTime, 0.01);
    }
}
