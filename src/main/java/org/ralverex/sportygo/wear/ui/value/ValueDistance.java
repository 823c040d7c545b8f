/*
 * Shows distance covered, converted into the user's distance unit read in init. onChanged tracks
 * WorkoutData.distance and its device; update converts through UnitConvert.convertDistance and
 * prints two decimals.
 */
package org.ralverex.sportygo.wear.ui.value;

import android.content.Context;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.ui.UnitConvert;
import org.ralverex.sportygo.wear.ui.ValueDrawer;

public class ValueDistance extends Value {
    public static Value distance() { return new ValueDistance(); }

    private float distance = Float.NaN;

    public void init(Context context) {
        name = context.getString(R.string.pref_data_distance);
        // Read once here; a changed unit preference shows only after init runs again.
        unit = Preferences.getDistanceUnit(context);
        unit_normed = unit;
        changed = true;
    }

    public void onChanged(WorkoutData workoutData) {
        // update values
        if(distance != workoutData.distance) {
            distance = workoutData.distance;
            device = workoutData.distanceDevice;
            changed = true;
        }
    }

    public void updateColor(Context context) {
    }

    public void update(Context context, ValueDrawer drawer, boolean force) {
        if(changed || force) {
            drawer.setUnit(unit);
            drawer.setDevice(device);
            drawer.setColor(color);
            // Math.abs drops any sign from the conversion, so a negative result prints as
            // positive.
            drawer.setNumber("%.2f", Math.abs(UnitConvert.convertDistance(distance, unit_normed)));
            changed = false;
        }
    }
}
