/*
 * Checks UnitConvert's static conversions against worked numbers, each within its own tolerance,
 * and that NaN input gives 0.
 */
package org.ralverex.sportygo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Metres and metres per second in the units the user sets. */
public class UnitConvertTest {
    @Test
    public void distanceFromMetres() {
        assertEquals(5.0f, UnitConvert.convertDistance(5000, "km"), 1e-4);
        assertEquals(3.107f, UnitConvert.convertDistance(5000, "mi"), 1e-3);
        assertEquals(328.084f, UnitConvert.convertDistance(100, "ft"), 1e-3);
        assertEquals(100f, UnitConvert.convertDistance(100, "m"), 0);
        assertEquals(0f, UnitConvert.convertDistance(Float.NaN, "km"), 0);
    }

    @Test
    public void speedAndPaceFromMetresPerSecond() {
        // 10 m/s × 3.6 = 36 km/h; "mph" and "mi/h" both give 22.3694.
        assertEquals(36f, UnitConvert.convertSpeed(10, "km/h"), 1e-4);
        assertEquals(22.3694f, UnitConvert.convertSpeed(10, "mph"), 1e-4);
        assertEquals(22.3694f, UnitConvert.convertSpeed(10, "mi/h"), 1e-4);
        assertEquals(0f, UnitConvert.convertSpeed(Float.NaN, "km/h"), 0);
        // Pace is seconds per unit: 1000 / 4 = 250 s per km, and 1609.344 / 4 = 402.836 s per
        // mile.
        assertEquals(250f, UnitConvert.convertPace(4, "min/km"), 1e-4);
        assertEquals(402.836f, UnitConvert.convertPace(4, "min/mi"), 1e-3);
        assertTrue(UnitConvert.isPace("min/mi"));
        assertFalse(UnitConvert.isPace("km/h"));
    }
}
