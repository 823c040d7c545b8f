/*
 * Shows three running-dynamics figures: ground contact time, vertical oscillation and leg spring
 * stiffness. The constructor fixes unit and number format per id, so these hold before init runs;
 * init adds the label and a color read straight from resources rather than Preferences, which is
 * why updateColor does nothing. onChanged copies the matching WorkoutData field, dividing
 * oscillation by 10.
 */
package org.ralverex.sportygo.wear.ui.value;

import android.content.Context;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.ui.ValueDrawer;

public class ValueStryd extends Value {
    public static Value strydGroundTime() { return new ValueStryd(R.string.pref_data_ground_time); }
    public static Value strydVerticalOscillation() { return new ValueStryd(R.string.pref_data_vertical_oscillation); }
    public static Value strydSpringStiffness() { return new ValueStryd(R.string.pref_data_spring_stiffness); }

    private ValueStryd(int pref) {
        pref_value = pref;
        switch(pref_value) {
            case R.string.pref_data_ground_time: unit="ms"; unit_normed="ms"; formatting="%.0f"; break;
            case R.string.pref_data_vertical_oscillation: unit="cm"; unit_normed="cm"; formatting="%.1f"; break;
            // The default branch covers spring stiffness and any other id.
            default: unit="kN/m"; unit_normed="kN/m"; formatting="%.1f";
        }
    }
    private final int pref_value;
    private final String formatting;

    /**
     * Starts at 0 rather than NaN, so a first reading of 0 sets no change, but changed is already
     * true from init, so it is still drawn.
     */
    float value = 0.0f;

    public void init(Context context) {
        name = context.getString(pref_value);
        color = context.getResources().getColor(R.color.sportyOrangeWhite, context.getTheme());
        changed = true;
    }

    public void onChanged(WorkoutData workoutData) {
        switch(pref_value) {
            case R.string.pref_data_ground_time:
                if (value != workoutData.groundContactTime) {
                    value = workoutData.groundContactTime;
                    changed = true;
                }
                return;
            case R.string.pref_data_spring_stiffness:
                if (value != workoutData.legSpringStiffness) {
                    value = workoutData.legSpringStiffness;
                    changed = true;
                }
                return;
            case R.string.pref_data_vertical_oscillation:
                // shown in cm
                float nValue = workoutData.verticalOscillation / 10;
                if (value != nValue) {
                    value = nValue;
                    changed = true;
                }
                return;
        }
    }

    public void updateColor(Context context) {
    }

    public void update(Context context, ValueDrawer drawer, boolean force) {
        if(changed || force) {
            // No device is passed to the drawer here, unlike the other values.
            drawer.setColor(color);
            drawer.setUnit(unit);
            drawer.setNumber(formatting, value);
            changed = false;
        }
    }
}
