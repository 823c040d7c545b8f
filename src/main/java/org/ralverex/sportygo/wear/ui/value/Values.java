/*
 * Maps a stored preference string to a new display value by comparing it with the text of each
 * known data-field string resource in turn. The first match returns a fresh instance from that
 * type's factory, and an unrecognised string yields null. Each call creates a new object, so
 * callers do not share Value instances.
 */
package org.ralverex.sportygo.wear.ui.value;

import android.content.Context;

import org.ralverex.sportygo.R;

public class Values {
    /**
     * The pref argument must be non-null, since equals is called on it directly. Each branch reads
     * its resource string through the context on every call. If two resources had equal text, only
     * the earlier branch could ever be chosen. For example, passing the text of
     * pref_data_overalltime falls through the earlier checks and returns ValueTime.overallTime().
     */
    static public Value createValue(Context context, String pref) {
        if (pref.equals(context.getString(R.string.pref_data_activetime)))
            return ValueTime.activeTime();
        else if (pref.equals(context.getString(R.string.pref_data_altitude)))
            return ValueElevation.altitude();
        else if (pref.equals(context.getString(R.string.pref_data_runcadence)))
            return ValueCadence.runCadence();
        else if (pref.equals(context.getString(R.string.pref_data_wheelcadence)))
            return ValueCadence.wheelCadence();
        else if (pref.equals(context.getString(R.string.pref_data_crankcadence)))
            return ValueCadence.crankCadence();
        else if (pref.equals(context.getString(R.string.pref_data_calories)))
            return ValueCalories.calories();
        else if (pref.equals(context.getString(R.string.pref_data_distance)))
            return ValueDistance.distance();
        else if (pref.equals(context.getString(R.string.pref_data_elevation)))
            return ValueElevation.elevation();
        else if (pref.equals(context.getString(R.string.pref_data_hr)))
            return ValueHR.hr();
        else if (pref.equals(context.getString(R.string.pref_data_max_hr)))
            return ValueHR.maxHR();
        else if (pref.equals(context.getString(R.string.pref_data_hr_ranged)))
            return ValueHR.hrRanged();
        else if (pref.equals(context.getString(R.string.pref_data_hr_rel)))
            return ValueHR.hrRel();
        else if (pref.equals(context.getString(R.string.pref_data_avg_hr)))
            return ValueHR.hrAvg();
        else if (pref.equals(context.getString(R.string.pref_data_overalltime)))
            return ValueTime.overallTime();
        else if (pref.equals(context.getString(R.string.pref_data_pace)))
            return ValuePace.pace();
        else if (pref.equals(context.getString(R.string.pref_data_avg_pace)))
            return ValuePace.avgPace();
        else if (pref.equals(context.getString(R.string.pref_data_power)))
            return ValuePower.power();
        else if (pref.equals(context.getString(R.string.pref_data_avg_power)))
            return ValuePower.avgPower();
        else if (pref.equals(context.getString(R.string.pref_data_speed)))
            return ValueSpeed.speed();
        else if (pref.equals(context.getString(R.string.pref_data_avg_speed)))
            return ValueSpeed.avgSpeed();
        else if (pref.equals(context.getString(R.string.pref_data_form_power)))
            return ValuePower.formPower();
        else if (pref.equals(context.getString(R.string.pref_data_ground_time)))
            return ValueStryd.strydGroundTime();
        else if (pref.equals(context.getString(R.string.pref_data_vertical_oscillation)))
            return ValueStryd.strydVerticalOscillation();
        else if (pref.equals(context.getString(R.string.pref_data_spring_stiffness)))
            return ValueStryd.strydSpringStiffness();

        else if (pref.equals(context.getString(R.string.pref_data_recent_lap)))
            return ValueTime.recentLapTime();
        else if (pref.equals(context.getString(R.string.pref_data_recent_lap_pace)))
            return ValuePace.recentLapPace();
        else if (pref.equals(context.getString(R.string.pref_data_recent_lap_hr)))
            return ValueHR.recentLapHR();
        else if (pref.equals(context.getString(R.string.pref_data_recent_lap_power)))
            return ValuePower.recentLapPower();

        else if (pref.equals(context.getString(R.string.pref_data_current_lap)))
            return ValueTime.currentLapTime();
        else if (pref.equals(context.getString(R.string.pref_data_current_lap_pace)))
            return ValuePace.currentLapPace();
        else if (pref.equals(context.getString(R.string.pref_data_current_lap_hr)))
            return ValueHR.currentLapHR();
        else if (pref.equals(context.getString(R.string.pref_data_current_lap_power)))
            return ValuePower.currentLapPower();

        // Reached for any preference string that matches no branch, so callers must handle a null
        // result before calling init or update on it.
        return null;
    }
}
