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
    private int hr = -2;

    public void init(Context context) {
        name = context.getString(pref_name);
        if(pref_name == R.string.pref_data_max_hr)
            unit = "bpm max.";
        else if (pref_name == R.string.pref_data_avg_hr)
            unit = "\u2300bpm";
        else
            unit = "bpm";
        unit_normed = "bpm";
        color = Preferences.getColor(context, R.color.sportyOrangeBright, R.color.sportyOrangeContrast);
        changed = true;
    }

    public void updateColor(Context context) {
        Log.e("WARN", "HR new color!");
        color = Preferences.getColor(context, R.color.sportyOrangeBright, R.color.sportyOrangeContrast);
        changed = true;
    }

    public void onChanged(WorkoutData workO) {
        // update values
        switch (pref_name) {
            case R.string.pref_data_hr:
                if(hr != workO.hr) {
                    hr = workO.hr;
                    device = workO.hrDevice;
                    changed = true;
                }
                break;
            case R.string.pref_data_hr_ranged:
                if(hr != workO.hr) {
                    hr = workO.hr;
                    unit = workO.hrMin + " - " + workO.hrMax;
                    device = workO.hrDevice;
                    changed = true;
                }
                break;
            case R.string.pref_data_max_hr:
                if (hr != workO.hrMax){
                    hr = workO.hrMax;
                    device = workO.hrDevice;
                    changed = true;
                }
                break;
            case R.string.pref_data_avg_hr:
                if (hr != (int)workO.hrAverage){
                    hr = (int)workO.hrAverage;
                    device = workO.hrDevice;
                    changed = true;
                }
                break;
            case R.string.pref_data_hr_rel:
                if(hr != workO.hrRel) {
                    hr = (int)workO.hrRel;
                    unit = "bpm %";
                    device = workO.hrDevice;
                    changed = true;
                }
                break;
            case R.string.pref_data_recent_lap_hr:
                int newHr = Float.isNaN(workO.recentLapHR) ? -1 : (int)workO.recentLapHR;
                if (hr != newHr) {
                    hr = newHr;
                    unit = workO.recentLap + " bpm";
                    device = workO.hrDevice;
                    changed = true;
                }
                break;
            case R.string.pref_data_current_lap_hr:
                int newHr2 = Float.isNaN(workO.currentLapHR) ? -1 : (int)workO.currentLapHR;
                if (hr != newHr2){
                    hr = newHr2;
                    unit = workO.currentLap +" bpm";
                    device = workO.hrDevice;
                    changed = true;
                }
                break;
        }
    }

    public void update(Context context, ValueDrawer drawable, boolean force) {
        if(changed || force) {
            drawable.setUnit(unit);
            drawable.setDevice(device);
            drawable.setColor(color);
            drawable.setNumber("%.0f", hr > 0 ? hr : Float.NaN);
            changed = false;
        }
    }
}
