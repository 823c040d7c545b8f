/*
 * Base for one on-screen workout figure: onChanged copies a reading from WorkoutData and sets
 * changed when it differs, and update pushes unit, device, color and number to a ValueDrawer when
 * changed or forced, then clears changed.
 */
package org.ralverex.sportygo.wear.ui.value;

import android.content.Context;
import android.graphics.Color;

import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.ui.ValueDrawer;

public abstract class Value {
    /**
     * Starts true so the first update draws even before any data arrives.
     */
    public boolean changed = true;
    public boolean enabled = true;
    public int color = Color.WHITE;
    public String name = "";
    public String unit = "";
    public String device = "";
    public String unit_normed = "";

    public abstract void init(Context context);
    public abstract void updateColor(Context context);
    public abstract void onChanged(WorkoutData workoutData);
    public abstract void update(Context context, ValueDrawer drawer, boolean force);
}
