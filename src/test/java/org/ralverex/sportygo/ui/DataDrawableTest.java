/*
 * Sets values on DataDrawable and compares, in drawing order, the texts WatchHost.drawnTexts
 * collects; numbers are split into a whole part and a fraction where the expectations show it.
 */
package org.ralverex.sportygo.ui;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.sportygo.WatchHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the phone's Data screen writes the watch's values: pace as minutes and seconds, "--" for none. */
@RunWith(RobolectricTestRunner.class)
public class DataDrawableTest {
    private final DataDrawable mDrawable = new DataDrawable(RuntimeEnvironment.getApplication());

    @Test
    public void valuesInTheirUnits() {
        mDrawable.setHR(141, "Strap");
        // 2.5 m/s as pace per mile: 1609.344 / 2.5 = 643.7 s, shown as 10:44.
        mDrawable.setPace(2.5f, "", "min/mi");
        // 1609.344 m is exactly one mile, drawn as "1" and ".000".
        mDrawable.setDistance(1609.344f, "", "mi");
        mDrawable.setPower(212.5f, "");
        assertEquals(List.of("141", "bpm", "10:44", "min/mi", "1", ".000", "mi", "212", ".5", "W"),
                WatchHost.drawnTexts(mDrawable));
    }

    @Test
    public void missingValuesAreDashes() {
        // A heart rate of -1 and NaN for the rest give dashes, except distance, which is drawn as
        // 0 and .000.
        mDrawable.setHR(-1, "");
        mDrawable.setPace(Float.NaN, "", "min/km");
        mDrawable.setDistance(Float.NaN, "", "km");
        mDrawable.setPower(Float.NaN, "");
        assertEquals(List.of("--", "bpm", "--:--", "min/km", "0", ".000", "km", "--", "W"), WatchHost.drawnTexts(mDrawable));
        // A negative value in a speed unit also gives "--"; only the pace text and its unit, items
        // 2 and 3, are checked.
        mDrawable.setPace(-1, "", "km/h");
        assertEquals(List.of("--", "km/h"), WatchHost.drawnTexts(mDrawable).subList(2, 4));
    }
}
