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
    ValueElevation(int pref) { pref_name=pref; }
    private final int pref_name;

    private float value = Float.NaN;

    public void init(Context context) {
        name = context.getString(pref_name);
        unit = Preferences.getShortDistanceUnit(context);
        unit_normed = unit;
        changed = true;
    }

    public void onChanged(WorkoutData workO) {
        // update values
        if(pref_name == R.string.pref_data_altitude && value != workO.altitudeFiltered) {
            value = workO.altitudeFiltered;
            changed = true;
        }else if (pref_name == R.string.pref_data_elevation && value != workO.elevationGain){
            value = workO.elevationGain;
            changed = true;
        }
    }

    public void updateColor(Context context) {
    }

    public void update(Context context, ValueDrawer drawable, boolean force) {
        if(changed || force) {
            drawable.setUnit(unit);
            drawable.setDevice(device);
            drawable.setColor(color);
            drawable.setNumber("%.1f", UnitConvert.convertDistance(value, unit_normed));
            changed = false;
        }
    }
}
