/*
 * Turns workout timing data into text for one of four time read-outs: overall duration, active
 * time, the most recent lap and the current lap. The string resource id passed to a factory picks
 * the mode, and every method switches on it. The expected order is init, which sets the name, unit
 * and color, then onChanged with each new WorkoutData to store whole seconds, then update, which
 * draws only when the value changed or a redraw is forced. Lap modes show minutes:seconds with the
 * lap label as the unit. Duration modes show hours:minutes:seconds.
 */
package org.ralverex.sportygo.wear.ui.value;

import android.content.Context;

import java.util.Locale;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.wear.ui.ValueDrawer;

public class ValueTime extends Value {

    /**
     * Last whole-second value taken from the data. In lap modes it is -1 when the lap time is NaN,
     * and update then shows dashes.
     */
    private int secs;
    /**
     * Whole minutes derived from secs, updated only by the duration branches. Lap formatting
     * computes minutes from secs directly instead.
     */
    private int mm;
    /**
     * String resource id that selects the mode in every switch and also gives the display name in
     * init.
     */
    private final int pref_name;
    /**
     * Set by init for the two lap modes, and chooses the minutes:seconds layout in update.
     */
    private boolean lap_time_format;

    static public Value overallTime() {
        return new ValueTime(R.string.pref_data_overalltime);
    }

    static public Value activeTime() {
        return new ValueTime(R.string.pref_data_activetime);
    }

    static public Value recentLapTime() {
        return new ValueTime(R.string.pref_data_recent_lap);
    }

    static public Value currentLapTime() {
        return new ValueTime(R.string.pref_data_current_lap);
    }

    /**
     * Private, so instances come only from the four factories above. Each factory passes an id
     * that matches a case in every switch.
     */
    private ValueTime(int pref_name) {
        secs = 0;
        mm = 0;
        lap_time_format = false;
        this.pref_name = pref_name;
    }

    @Override
    public void init(Context context) {
        // Color is assigned here only for the two duration modes. Lap modes set the mm:ss format,
        // and their unit is later replaced by the lap label in onChanged.
        switch (pref_name) {
            case R.string.pref_data_overalltime:
                unit = "duration";
                unit_normed = "h:mm:ss";
                color = Preferences.getColor(context, R.color.sportyBlueBright, R.color.sportyBlueContrast);
                break;
            case R.string.pref_data_activetime:
                unit = "active";
                unit_normed = "h:mm:ss";
                color = Preferences.getColor(context, R.color.sportyBlueBright, R.color.sportyBlueContrast);
                break;
            case R.string.pref_data_recent_lap:
            case R.string.pref_data_current_lap:
                unit = "Lap";
                unit_normed = "mm:ss";
                lap_time_format = true;
                break;
        }
        name = context.getString(pref_name);
        // Marks the value dirty so the first update call draws it even without force.
        changed = true;
    }

    @Override
    public void updateColor(Context context) {
        // Only the duration modes refresh their color. Lap modes keep whatever color they already
        // have.
        switch (pref_name) {
            case R.string.pref_data_activetime:
                color = Preferences.getColor(context, R.color.sportyBlueBright, R.color.sportyBlueContrast);
                changed = true;
                break;
            case R.string.pref_data_overalltime:
                color = Preferences.getColor(context, R.color.sportyBlueBright, R.color.sportyBlueContrast);
                changed = true;
                break;
        }
    }

    @Override
    public void onChanged(WorkoutData data) {
        switch (pref_name) {
            case R.string.pref_data_overalltime:
                // Milliseconds are truncated to whole seconds, so 61999 ms becomes 61. A redraw
                // happens only when that second changes, not on every sub-second update.
                int total_seconds = (int)(data.milliSeconds / 1000);
                if (secs != total_seconds) {
                    secs = total_seconds;
                    mm = secs / 60;
                    changed = true;
                }
                break;
            case R.string.pref_data_activetime:
                int active_seconds = (int)data.activeSeconds;
                if (secs != active_seconds) {
                    secs = active_seconds;
                    mm = secs / 60;
                    changed = true;
                }
                break;
            case R.string.pref_data_recent_lap:
                // A NaN lap time maps to the -1 sentinel. Otherwise the cast truncates, so 83.9
                // becomes 83.
                int recent_seconds = (int)(Float.isNaN(data.recentLapTime) ? -1.0f : data.recentLapTime);
                // A redraw is also triggered when the lap label changes, because unit holds that
                // label. The null check comes first so equals is never called on null.
                if (secs != recent_seconds || unit==null || !unit.equals(data.recentLap))
                {
                    secs = recent_seconds;
                    unit = data.recentLap;
                    changed = true;
                }
                break;
            case R.string.pref_data_current_lap:
                int current_seconds = (int)(Float.isNaN(data.currentLapTime) ? -1.0f : data.currentLapTime);
                if (secs != current_seconds || unit==null || !unit.equals(data.currentLap))
                {
                    secs = current_seconds;
                    unit = data.currentLap;
                    changed = true;
                }
                break;
        }
    }

    @Override
    public void update(Context context, ValueDrawer drawer, boolean force) {
        // With force set, the value is drawn again even if nothing changed since the last draw.
        if (changed || force) {
            drawer.setColor(color);

            if (lap_time_format) {
                drawer.setUnit((unit == null) ? "Lap" : unit);
                // With secs 125 this gives "2" and ":05". With secs -1 it gives "-" and "--".
                String before_dot = (secs < 0) ? "-" : String.format(Locale.ENGLISH, "%d", secs / 60);
                String after_dot = (secs < 0) ? "--" : String.format(Locale.ENGLISH, ":%02d", secs % 60);
                drawer.setText(before_dot, after_dot);
            } else {
                // Hours appear only from 60 minutes up. For example, secs 3725 gives mm 62, so the
                // text is "1:02" and ":05". With secs 125 it is "2" and ":05".
                String before_dot = (mm >= 60) ?
                        String.format(Locale.ENGLISH, "%d:%02d", mm / 60, mm % 60) :
                        String.format(Locale.ENGLISH, "%d", mm % 60);
                String after_dot = String.format(Locale.ENGLISH, ":%02d", secs % 60);
                drawer.setText(before_dot, after_dot);

                drawer.setUnit(unit);
            }

            // Cleared only after drawing, so a skipped update keeps the pending change for the
            // next call.
            changed = false;
        }
    }
}
