/*
 * Shows current or average speed, chosen by a flag, converted from WorkoutData into the user's
 * speed unit and printed with one decimal. Both modes take their device from
 * WorkoutData.speedDevice.
 */
package org.ralverex.sportygo.wear.ui.value;

import android.content.Context;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.ui.UnitConvert;
import org.ralverex.sportygo.wear.ui.ValueDrawer;

public class ValueSpeed extends Value {
    public static Value speed() { return new ValueSpeed(false); }
    public static Value avgSpeed() { return new ValueSpeed(true); }
    private ValueSpeed(boolean average) { this.average = average; }
    private final boolean average;

    private float speed = Float.NaN;

    public void init(Context context) {
        name = context.getString(average ? R.string.pref_data_avg_speed : R.string.pref_data_speed);
        unit_normed = Preferences.getSpeedUnit(context);
        // The prefix goes only into the label; unit_normed stays plain because update hands it to
        // UnitConvert.convertSpeed.
        unit = (average ? "\u2300" : "")+unit_normed;
        changed = true;
    }

    public void onChanged(WorkoutData workoutData) {
        // update values
        float s = average ? workoutData.speedAverage : workoutData.speed;
        if(speed != s) {
            speed = s;
            device = workoutData.speedDevice;
            changed = true;
        }
    }

    public void updateColor(Context context) {}

    public void update(Context context, ValueDrawer drawer, boolean force) {
        if(changed || force) {
            drawer.setUnit(unit);
            drawer.setDevice(device);
            drawer.setColor(color);
            drawer.setNumber("%.1f", UnitConvert.convertSpeed(speed, unit_normed));
            changed = false;
        }
    }
}
