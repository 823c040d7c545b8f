/*
 * Checks AvgFloat's span modes. OVERALL averages every sample, a positive span keeps samples
 * within that many milliseconds, and a negative span keeps samples within that many metres of the
 * distance passed as set's second argument. A NaN sample leaves no average.
 */
package org.ralverex.sportygo.wear.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The averages of heart rate, speed and power: overall, over a time span and over a distance. */
@RunWith(RobolectricTestRunner.class)
public class AvgFloatTest {
    @Test
    public void overallAverageCountsEverySampleButZeros() {
        AvgFloat avg = new AvgFloat();
        avg.setAverageSpan(AvgFloat.OVERALL);
        avg.set(100, 0);
        assertEquals(100, avg.average, 0.001);
        avg.set(200, 0);
        assertEquals(150, avg.average, 0.001);
        // The zero is skipped, so the mean is (100 + 200 + 300) / 3 = 200.
        avg.set(0, 0);
        avg.set(300, 0);
        assertEquals(200, avg.average, 0.001);
    }

    @Test
    public void timeSpanAverageDropsOlderSamples() {
        AvgFloat avg = new AvgFloat();
        avg.setAverageSpan(3000);
        avg.set(10, 0);
        SystemClock.sleep(2000);
        avg.set(20, 0);
        SystemClock.sleep(2000);
        // At 4 s the sample from 0 s is older than the 3 s span and drops out, giving (20 + 30) /
        // 2 = 25.
        avg.set(30, 0);
        assertEquals(25, avg.average, 0.001);
    }

    @Test
    public void distanceSpanAverageDropsFartherSamples() {
        AvgFloat avg = new AvgFloat();
        avg.setAverageSpan(-100);
        avg.set(10, 0);
        avg.set(20, 50);
        // At 120 m the sample from 0 m lies more than 100 m back, giving (20 + 30) / 2 = 25.
        avg.set(30, 120);
        assertEquals(25, avg.average, 0.001);
        avg.reset();  // a new session: its distance starts from zero again
        avg.set(40, 0);
        assertEquals(40, avg.average, 0.001);
    }

    @Test
    public void missingValueHasNoAverage() {
        AvgFloat avg = new AvgFloat();
        avg.set(10, 0);
        avg.set(Float.NaN, 0);
        assertTrue(Float.isNaN(avg.average));
    }
}
