/*
 * Shows pace as minutes and seconds per distance unit, derived from a speed in WorkoutData:
 * current, average, or recent or current lap, chosen by the factory's resource id. init reads the
 * pace unit preference into unit_normed, which both labels the value and tells
 * UnitConvert.convertPace what to convert to. The lap modes rebuild unit with the lap number in
 * front on each change. update draws text in two parts instead of a number.
 */
package org.ralverex.sportygo.wear.ui.value;

import android.content.Context;

import java.util.Locale;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.ui.UnitConvert;
import org.ralverex.sportygo.wear.ui.ValueDrawer;

public class ValuePace extends Value {
    public static Value pace() { return new ValuePace(R.string.pref_data_pace); }
    public static Value avgPace() { return new ValuePace(R.string.pref_data_avg_pace); }
    public static Value recentLapPace() {return new ValuePace(R.string.pref_data_recent_lap_pace);}
    public static Value currentLapPace() {return new ValuePace(R.string.pref_data_current_lap_pace);}
    private ValuePace(int pref) { pref_name = pref; }
    private final int pref_name;

    private float speed = Float.NaN;

    public void init(Context context) {
        name = context.getString(pref_name);
        unit_normed = Preferences.getPaceUnit(context);
        unit = (pref_name == R.string.pref_data_avg_pace ? "\u2300" : "") + unit_normed;
        changed = true;
    }

    public void onChanged(WorkoutData workoutData) {
        // update values
        switch (pref_name) {
            // Any other id matches no case, so speed stays NaN and update shows "--".
            case R.string.pref_data_pace:
                if(speed != workoutData.speed) {
                    speed = workoutData.speed;
                    device = workoutData.speedDevice;
                    changed = true;
                }
                break;
            case R.string.pref_data_avg_pace:
                if(speed != workoutData.speedAverage) {
                    speed = workoutData.speedAverage;
                    device = workoutData.speedDevice;
                    changed = true;
                }
                break;
            case R.string.pref_data_recent_lap_pace:
                if(speed != workoutData.recentLapSpeed) {
                    speed = workoutData.recentLapSpeed;
                    device = workoutData.speedDevice;
                    // unit_normed stays unprefixed so the lap number can be put in front, e.g. lap
                    // 2 gives "2 " followed by the pace unit.
                    unit = workoutData.recentLap + " " + unit_normed;
                    changed = true;
                }
                break;
            case R.string.pref_data_current_lap_pace:
                if(speed != workoutData.currentLapSpeed) {
                    speed = workoutData.currentLapSpeed;
                    device = workoutData.speedDevice;
                    unit = workoutData.currentLap + " " + unit_normed;
                    changed = true;
                }
                break;
        }
    }

    public void updateColor(Context context) {}

    public void update(Context context, ValueDrawer drawer, boolean force) {
        if(changed || force) {
            drawer.setUnit(unit);
            drawer.setDevice(device);
            drawer.setColor(color);
            String min, sec;
            // NaN, zero or negative speed shows "--" with empty seconds instead of converting a
            // speed with no pace.
            if (Float.isNaN(speed) || speed <= 0) {
                min = "--";
                sec = "";
            } else {
                // The converted pace is truncated to whole seconds, e.g. 325.7 becomes 325, which
                // splits into 325/60 = 5 and 325%60 = 25, drawn as "5'" and "25\"".
                int s = (int)UnitConvert.convertPace(speed, unit_normed);
                // Locale.ENGLISH keeps ASCII digits whatever the device locale is.
                min = String.format(Locale.ENGLISH,"%d'", s/60);
                sec = String.format(Locale.ENGLISH,"%02d\"", s%60);
            }
            drawer.setText(min, sec);
            changed = false;
        }
    }
}
