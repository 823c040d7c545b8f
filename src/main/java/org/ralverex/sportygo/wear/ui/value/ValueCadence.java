/*
 * Shows one of three cadence readings, running, bike wheel or crank, chosen by the factory method.
 * Two flags fixed at construction select the label string, the unit ("spm" or "rpm") and which
 * WorkoutData field and device onChanged copies. update draws the stored cadence with one decimal.
 */
package org.ralverex.sportygo.wear.ui.value;

import android.content.Context;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.ui.ValueDrawer;

public class ValueCadence extends Value {
    public static ValueCadence runCadence() { return new ValueCadence(true, false); }
    public static ValueCadence wheelCadence() { return new ValueCadence(false, true); }
    public static ValueCadence crankCadence() { return new ValueCadence(false, false); }

    /**
     * running wins over wheel: (true,false) is running, (false,true) wheel, and (false,false)
     * crank; wheel is read only when running is false.
     */
    private ValueCadence(boolean running, boolean wheel) { this.running = running; onWheel = wheel; }
    private final boolean running;
    private final boolean onWheel;

    /**
     * Starts as NaN, and NaN compares unequal to everything, so while the source also reports NaN
     * each onChanged sets changed and the value is redrawn on every update.
     */
    private float cadence = Float.NaN;

    public void init(Context context) {
        if (running) {// Running
            name = context.getString(R.string.pref_data_runcadence);
            unit = "spm";
            unit_normed = unit;
        } else {    // Biking
            name = context.getString(onWheel ? R.string.pref_data_wheelcadence : R.string.pref_data_crankcadence);
            unit = "rpm";
            unit_normed = unit;
        }
        changed = true;
    }

    public void onChanged(WorkoutData workoutData) {
        float s;
        if (running) {    // Running
            s=workoutData.runcadence;
            // update values
            if (cadence != s) {
                cadence = workoutData.runcadence;
                device = workoutData.runcadenceDevice;
                changed = true;
            }
        } else if(onWheel){
            s=workoutData.wheelcadence;
            // update values
            if (cadence != s) {
                cadence = workoutData.wheelcadence;
                device = workoutData.wheelcadenceDevice;
                changed = true;
            }
        } else {
            s=workoutData.crankcadence;
            // update values
            if (cadence != s) {
                cadence = workoutData.crankcadence;
                device = workoutData.crankcadenceDevice;
                changed = true;
            }
        }

    }

    /**
     * No preference color here; color keeps the base default of white.
     */
    public void updateColor(Context context) {
    }

    public void update(Context context, ValueDrawer drawer, boolean force) {
        if (changed || force) {
            drawer.setUnit(unit);
            drawer.setDevice(device);
            drawer.setColor(color);
            // One decimal, e.g. 84.96 prints as "85.0".
            drawer.setNumber("%.1f", cadence);
            changed = false;
        }
    }
}
