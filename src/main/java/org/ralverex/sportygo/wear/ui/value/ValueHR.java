/*
 * Shows heart-rate readings: current, current with a min–max range, maximum, average, relative,
 * and the recent or current lap average, chosen by the string resource id the factory passes. init
 * sets the label and a starting unit; onChanged picks the WorkoutData field by that id and, for
 * some modes, rewrites unit on each change to carry the range, a percent sign or the lap number.
 * Every mode shares the single int hr, which update prints with no decimals, or as NaN when it is
 * not positive.
 */
package org.ralverex.sportygo.wear.ui.value;

import android.content.Context;
import android.util.Log;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.wear.ui.ValueDrawer;

/**
 * Value that displays Heart rate data
 */
public class ValueHR extends Value {

    public static Value hr() { return new ValueHR(R.string.pref_data_hr); }
    public static Value hrRanged() { return new ValueHR(R.string.pref_data_hr_ranged); }
    public static Value maxHR() { return new ValueHR(R.string.pref_data_max_hr); }
    public static Value hrRel() {return new ValueHR(R.string.pref_data_hr_rel); }
    public static Value hrAvg() {return new ValueHR(R.string.pref_data_avg_hr);}

    public static Value recentLapHR() {return new ValueHR(R.string.pref_data_recent_lap_hr);}
    public static Value currentLapHR() {return new ValueHR(R.string.pref_data_current_lap_hr);}

    ValueHR(int pref) {
        pref_name = pref;
    }

    private final int pref_name;
    /**
     * -2 differs from the -1 the lap modes use for a missing lap average, so the first onChanged
     * in those modes still marks a change.
     */
    private int hr = -2;

    public void init(Context context) {
        name = context.getString(pref_name);
        if(pref_name == R.string.pref_data_max_hr)
            unit = "bpm max.";
        else if (pref_name == R.string.pref_data_avg_hr)
            unit = "\u2300bpm";
        else
            unit = "bpm";
        // Stays "bpm" even while unit shows "bpm max.", a range or a lap label.
        unit_normed = "bpm";
        color = Preferences.getColor(context, R.color.sportyOrangeBright, R.color.sportyOrangeContrast);
        changed = true;
    }

    public void updateColor(Context context) {
        // Logged at error level on every color refresh.
        Log.e("WARN", "HR new color!");
        color = Preferences.getColor(context, R.color.sportyOrangeBright, R.color.sportyOrangeContrast);
        changed = true;
    }

    public void onChanged(WorkoutData workoutData) {
        // update values
        switch (pref_name) {
            case R.string.pref_data_hr:
                if(hr != workoutData.hr) {
                    hr = workoutData.hr;
                    device = workoutData.hrDevice;
                    changed = true;
                }
                break;
            case R.string.pref_data_hr_ranged:
                if(hr != workoutData.hr) {
                    hr = workoutData.hr;
                    // The range label is refreshed only when hr itself changes; a new hrMin or
                    // hrMax with the same hr leaves the old range showing.
                    unit = workoutData.hrMin + " - " + workoutData.hrMax;
                    device = workoutData.hrDevice;
                    changed = true;
                }
                break;
            case R.string.pref_data_max_hr:
                if (hr != workoutData.hrMax){
                    hr = workoutData.hrMax;
                    device = workoutData.hrDevice;
                    changed = true;
                }
                break;
            case R.string.pref_data_avg_hr:
                // The cast truncates, e.g. 142.8 becomes 142, so average changes within the same
                // whole number do not redraw.
                if (hr != (int)workoutData.hrAverage){
                    hr = (int)workoutData.hrAverage;
                    device = workoutData.hrDevice;
                    changed = true;
                }
                break;
            case R.string.pref_data_hr_rel:
                if(hr != workoutData.hrRel) {
                    hr = (int)workoutData.hrRel;
                    // Overrides the "bpm" set in init once a relative value arrives.
                    unit = "bpm %";
                    device = workoutData.hrDevice;
                    changed = true;
                }
                break;
            case R.string.pref_data_recent_lap_hr:
                // A NaN lap average maps to -1, which update turns into NaN because it is not
                // positive.
                int newHr = Float.isNaN(workoutData.recentLapHR) ? -1 : (int)workoutData.recentLapHR;
                if (hr != newHr) {
                    hr = newHr;
                    // Prefixes the lap number, e.g. lap 3 gives "3 bpm".
                    unit = workoutData.recentLap + " bpm";
                    device = workoutData.hrDevice;
                    changed = true;
                }
                break;
            case R.string.pref_data_current_lap_hr:
                int newHr2 = Float.isNaN(workoutData.currentLapHR) ? -1 : (int)workoutData.currentLapHR;
                if (hr != newHr2){
                    hr = newHr2;
                    unit = workoutData.currentLap +" bpm";
                    device = workoutData.hrDevice;
                    changed = true;
                }
                break;
        }
    }

    public void update(Context context, ValueDrawer drawer, boolean force) {
        if(changed || force) {
            drawer.setUnit(unit);
            drawer.setDevice(device);
            drawer.setColor(color);
            // Zero, negative readings and the -1/-2 markers are all drawn as NaN.
            drawer.setNumber("%.0f", hr > 0 ? hr : Float.NaN);
            changed = false;
        }
    }
}
