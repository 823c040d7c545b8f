/*
 * Lets the user pick one workout type from a set of image buttons. onCreate tags each button with
 * its workout string and gives every button the same click listener. A click stores the tag as the
 * workout type preference, sends a "pref_changed" command to the Workout service, recolors the
 * buttons and closes the activity. UpdateButtons shows the button whose tag equals the stored
 * preference in blue and every other button in gray.
 */
package org.ralverex.sportygo.wear.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.Workout;
import org.ralverex.sportygo.wear.general.Preferences;

/**
 * Simple Activity for specifying the type of workout started.
 * Stores the selection and notifies the Workout service about the changed preference.
 */
public class WorkoutSelection extends WearableActivity {

    /**
     * Holds only the views that passed the ImageButton check in ConfigureButton; UpdateButtons
     * recolors exactly these.
     */
    List<ImageButton> mButtons = new ArrayList<>();
    View.OnClickListener mButtonClicked = view -> {
        // The tag is the workout string that ConfigureButton attached, e.g. "Alpine Ski", and it
        // is stored as is.
        String workoutString = (String)view.getTag();

        Preferences.setWorkoutType(WorkoutSelection.this, workoutString);

        // The service is started with a "command" extra rather than bound, so it learns of the new
        // preference through its start intent.
        Intent intent = new Intent(getApplicationContext(), Workout.class);
        intent.putExtra("command", "pref_changed");
        startService(intent);
        UpdateButtons();

        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workout_selection);
        setAmbientEnabled();

        // Tags must match what Preferences.getWorkoutType returns character for character, because
        // UpdateButtons compares them with equals.
        ConfigureButton(findViewById(R.id.button_running),   "Running");
        ConfigureButton(findViewById(R.id.button_cycling),   "Cycling");
        ConfigureButton(findViewById(R.id.button_hiking),    "Hiking");
        ConfigureButton(findViewById(R.id.button_indoor),    "Indoor");
        ConfigureButton(findViewById(R.id.button_walking),   "Walking");
        ConfigureButton(findViewById(R.id.button_swimming),  "Swimming");
        ConfigureButton(findViewById(R.id.button_alpine_ski),"Alpine Ski");
        ConfigureButton(findViewById(R.id.button_nordic_ski),"Nordic Ski");
        ConfigureButton(findViewById(R.id.button_snowboard), "Snowboard");
        ConfigureButton(findViewById(R.id.button_unknown),   "Unknown");
        ConfigureButton(findViewById(R.id.button_treadmill), "Treadmill");
        ConfigureButton(findViewById(R.id.button_spinbike),  "Spinbike");
        ConfigureButton(findViewById(R.id.button_rowing),    "Rowing");

        // Runs after all buttons are registered, since it only walks mButtons.
        UpdateButtons();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * A view that is not an ImageButton, or a null from findViewById, fails instanceof and is
     * skipped, so it gets no listener and no highlight.
     */
    void ConfigureButton(View button, String pref) {
        if (button instanceof ImageButton) {
            button.setOnClickListener(mButtonClicked);
            button.setTag(pref);

            mButtons.add((ImageButton) button);
        }
    }

    void UpdateButtons() {
        String current_key = Preferences.getWorkoutType(WorkoutSelection.this);

        for (ImageButton b : mButtons) {
            // If no workout type is stored (null), equals returns false for every tag and all
            // buttons turn gray.
            int drawable = ((String)b.getTag()).equals(current_key) ? R.drawable.ic_button_blue : R.drawable.ic_button_gray;
            b.setBackgroundResource(drawable);
        }
    }
}
