/*
 * Shows energy used in kcal with one decimal, in an orange color looked up through Preferences.
 * onChanged copies WorkoutData.calories; updateColor rereads the color and sets changed so the
 * next update redraws even if calories are unchanged.
 */
package org.ralverex.sportygo.wear.ui.value;

import android.content.Context;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.wear.ui.ValueDrawer;

public class ValueCalories extends Value {
    public static Value calories() { return new ValueCalories(); }

    private float calories = Float.NaN;

    public void init(Context context) {
        name = context.getString(R.string.pref_data_calories);
        unit = "kcal";
        unit_normed = unit;
        // Same lookup as updateColor, so the initial color and a refreshed one come from the same
        // pair of resources.
        color = Preferences.getColor(context, R.color.sportyOrangeWhite, R.color.sportyOrangeContrast);
        changed = true;
    }

    public void updateColor(Context context) {
        color = Preferences.getColor(context, R.color.sportyOrangeWhite, R.color.sportyOrangeContrast);
        changed = true;
    }

    public void onChanged(WorkoutData workoutData) {
        // update values
        if(calories != workoutData.calories) {
            calories = workoutData.calories;
            changed = true;
        }
    }

    public void update(Context context, ValueDrawer drawer, boolean force) {
        if(changed || force) {
            drawer.setUnit(unit);
            drawer.setColor(color);
            drawer.setNumber("%.1f", calories);
            changed = false;
        }
    }
}
