/*
 * Converts metres and metres per second into display units chosen by unit strings. NaN input gives
 * 0, and an unrecognised unit returns the value unchanged.
 */
package org.ralverex.sportygo.ui;

public class UnitConvert {
    public static float convertDistance(float meters, String unit) {
        if (Float.isNaN(meters)) {
            return 0.0f;
        }
        switch (unit) {
            case "mi":
                return meters * 0.000621371f;
            case "ft":
                return meters * 3.28084f;
            case "km":
                return meters * 0.001f;
            default:
                return meters;
        }
    }

    public static float convertSpeed(float msp, String unit) {
        if (Float.isNaN(msp)) {
            return 0.0f;
        }
        switch (unit) {
            case "km/h":
                // 1 m/s is 3.6 km/h. "mi/h" and "mph" share one factor.
                return msp * 3.6f;
            case "mi/h":
            case "mph":
                return msp * 2.23694f;
        }
        return msp;
    }

    // Gets pace in seconds per km or mi, for speed in meters per second
    public static float convertPace(float msp, String unit) {
        if (Float.isNaN(msp)) {
            return 0.0f;
        }
        switch (unit) {
            case "min/km":
                // Pace is the reciprocal of speed, so 4 m/s gives 1000 / 4 = 250 per km. Zero
                // speed gives float infinity.
                return 1000.0f / msp;
            case "min/mi":
                return 1609.344f / msp + 0.5f;
        }
        return msp;
    }

    public static boolean isPace(String unit) {
        return unit.equals("min/km") || unit.equals("min/mi");
    }

}
