package org.ralverex.sportygo.wear.ui.value;

import android.content.Context;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.wear.ui.ValueDrawer;

public class ValuePower extends Value {
    public static Value power() { return new ValuePower(R.string.pref_data_power); }
    public static Value avgPower() {return new ValuePower(R.string.pref_data_avg_power);}
    public static Value formPower() {return new ValuePower(R.string.pref_data_form_power);}
    public static Value recentLapPower() {return new ValuePower(R.string.pref_data_recent_lap_power);}
    public static Value currentLapPower() {return new ValuePower(R.string.pref_data_current_lap_power);}
    private ValuePower(int pref) { pref_name = pref; }
    private final int pref_name;

    private float power = Float.NaN;

    public void init(Context context) {
        name = context.getString(pref_name);
        // Fixed at "W"; update in this class never reads it.
        unit_normed = "W";
        unit = (pref_name == R.string.pref_data_avg_power ? "\u2300" : "")+"Watt";
        color = Preferences.getColor(context, R.color.sportyOrangeWhite, R.color.sportyOrangeContrast);
        changed = true;
    }

    public void updateColor(Context context) {
        color = Preferences.getColor(context, R.color.sportyOrangeWhite, R.color.sportyOrangeContrast);
        changed = true;
    }

    public void onChanged(WorkoutData workoutData) {
        // update values
        switch (pref_name) {
            case R.string.pref_data_power:
                if(power != workoutData.power) {
                    power = workoutData.power;
                    device = workoutData.powerDevice;
                    changed = true;
                }
                break;
            case R.string.pref_data_recent_lap_power:
                if (power != workoutData.recentLapPower){
                    power = workoutData.recentLapPower;
                    device = workoutData.powerDevice;
                    // Once a lap value arrives the unit switches from "Watt" to the short form,
                    // e.g. "4 W" for lap 4.
                    unit = workoutData.recentLap + " W";
                    changed = true;
                }
                break;
            case R.string.pref_data_current_lap_power:
                if (power != workoutData.currentLapPower){
                    power = workoutData.currentLapPower;
                    device = workoutData.powerDevice;
                    unit = workoutData.currentLap +" W";
                    changed = true;
                }
                break;
            case R.string.pref_data_avg_power:
                if(power != workoutData.powerAverage) {
                    power = workoutData.powerAverage;
                    device = workoutData.powerDevice;
                    changed = true;
                }
                break;
            case R.string.pref_data_form_power:
                if(power != workoutData.formPower) {
                    power = workoutData.formPower;
                    device = workoutData.powerDevice;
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
            // No decimals; Java's formatter rounds half up, e.g. 249.6 prints "250" and 249.5 also
            // prints "250".
            drawer.setNumber("%.0f", power);
            changed = false;
        }
    }
}
