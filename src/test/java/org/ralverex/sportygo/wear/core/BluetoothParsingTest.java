/*
 * Feeds raw Bluetooth characteristic values to the heart rate, cycling speed and cadence, and
 * Stryd decoders, and checks what each writes into the shared WorkoutData. The csc helper lays out
 * a cycling speed and cadence measurement as a flags byte and a 32-bit wheel revolution count.
 * Then come the 16-bit wheel event time, crank revolution count and crank event time, all
 * little-endian.
 */
package org.ralverex.sportygo.wear.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the sensors' measurements are read. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothParsingTest {
    private final WorkoutData mData = new WorkoutData();

    private static byte[] csc(int flags, int revolutions, int wheelTime, int cranks, int crankTime) {
        return new byte[]{(byte) flags, (byte) revolutions, (byte) (revolutions >> 8), (byte) (revolutions >> 16), (byte) (revolutions >> 24),
                (byte) wheelTime, (byte) (wheelTime >> 8), (byte) cranks, (byte) (cranks >> 8), (byte) crankTime, (byte) (crankTime >> 8)};
    }

    @Test
    public void heartRateIsReadIn8And16BitFormat() {
        BluetoothHR hr = new BluetoothHR(mData);
        // Flags 0x00 selects an 8-bit value in the next byte; flags 0x01 selects a 16-bit
        // little-endian value, here 141 + 0 × 256.
        assertTrue(hr.decodeData("Strap", 1, new byte[]{0x00, (byte) 172}, new StringBuilder()));
        assertEquals(172, mData.hr);
        assertTrue(hr.decodeData("Strap", 1, new byte[]{0x01, (byte) 141, 0x00}, new StringBuilder()));
        assertEquals(141, mData.hr);
        assertEquals("Strap", mData.hrDevice);
    }

    @Test
    public void wheelAndCrankCadenceFromCumulativeCountersAcrossTheirWrap() {
        BluetoothCycling cycling = new BluetoothCycling(mData);
        // Flags 3 marks both wheel and crank data as present.
        cycling.decodeData("Wheel", 1, csc(3, 1000, 65_000, 500, 65_300), new StringBuilder());
        assertTrue(Float.isNaN(mData.wheelcadence));  // the first counts give no time span
        SystemClock.sleep(1000);
        // Event times count in 1/1024 s and wrap at 65536, so 65000 + 1024 becomes 488 and the
        // span must still come out as 1024 ticks. 3 revolutions in 1 s give 180 rpm, and 1 crank
        // turn gives 60 rpm.
        cycling.decodeData("Wheel", 1, csc(3, 1003, (65_000 + 1024) % 65_536, 501, (65_300 + 1024) % 65_536), new StringBuilder());
        assertEquals(180, mData.wheelcadence, 0.01);
        assertEquals(60, mData.crankcadence, 0.01);
        SystemClock.sleep(1000);
        // Flags 1 carries wheel data only, so the zero crank fields are not read. 6 revolutions
        // over 2048 ticks (2 s) again give 180 rpm.
        cycling.decodeData("Wheel", 1, csc(1, 1009, (65_000 + 1024 + 2048) % 65_536, 0, 0), new StringBuilder());
        assertEquals(180, mData.wheelcadence, 0.01);
    }

    @Test
    public void strydFieldsAreGroundTimeOscillationPowerAndStiffness() {
        // From the fifth byte on, four 16-bit little-endian values give 240, 90, 300 (0x2C + 1 ×
        // 256) and 10.
        new BluetoothStryd(mData).decodeData("Stryd", 1, new byte[]{0, 0, 0, 0, (byte) 0xF0, 0, 90, 0, 0x2C, 1, 10, 0}, new StringBuilder());
        assertEquals(240, mData.groundContactTime, 0.001);
        assertEquals(90, mData.verticalOscillation, 0.001);
        assertEquals(300, mData.formPower, 0.001);
        assertEquals(10, mData.legSpringStiffness, 0.001);
        assertTrue(mData.strydInfo.startsWith("STRYD: ground=240ms"));
    }
}
