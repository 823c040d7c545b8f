/*
 * One class for two readings chosen by the factory: filtered altitude or accumulated elevation
 * gain. The string resource id passed in is both the label and the selector that onChanged tests.
 * Values use the short distance unit and are converted by UnitConvert.convertDistance in update,
 * printed with one decimal.
 */
package org.ralverex.sportygo.wear.ui.value;

import android.content.Context;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.ui.UnitConvert;
import org.ralverex.sportygo.wear.ui.ValueDrawer;

public class ValueElevation extends Value {
    public static Value altitude() { return new ValueElevation(R.string.pref_data_altitude); }
    public static Value elevation() { return new ValueElevation(R.string.pref_data_elevation); }
    /**
     * Package-private, so same-package code may pass another id; onChanged then matches neither
     * branch and value stays NaN.
     */
    ValueElevation(int pref) { pref_name=pref; }
    private final int pref_name;

    private float value = Float.NaN;

    public void init(Context context) {
        name = context.getString(pref_name);
        unit = Preferences.getShortDistanceUnit(context);
        unit_normed = unit;
        changed = true;
    }

    public void onChanged(WorkoutData workoutData) {
        // update values
        if(pref_name == R.string.pref_data_altitude && value != workoutData.altitudeFiltered) {
            value = workoutData.altitudeFiltered;
            changed = true;
        }else if (pref_name == R.string.pref_data_elevation && value != workoutData.elevationGain){
            value = workoutData.elevationGain;
            changed = true;
        }
    }

    public void updateColor(Context context) {
    }

    public void update(Context context, ValueDrawer drawer, boolean force) {
        if(changed || force) {
            drawer.setUnit(unit);
            // This class never assigns device, so it passes whatever that field holds, initially
            // empty.
            drawer.setDevice(device);
            drawer.setColor(color);
            drawer.setNumber("%.1f", UnitConvert.convertDistance(value, unit_normed));
            changed = false;
        }
    }
}
