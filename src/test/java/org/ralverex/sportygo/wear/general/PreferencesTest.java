/*
 * Checks how Preferences reads the default shared preferences. Defaults are filled in without
 * overwriting a stored value, and numbers kept as text are parsed into WorkoutData when the
 * Workout service is created. Text that fails to parse gives no value. The test also covers the
 * drawables chosen for styles and sports.
 */
package org.ralverex.sportygo.wear.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.Workout;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings as the app reads them: defaults, numbers kept as text, units. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);

    @Test
    public void defaultsAreStoredOnceAndRead() {
        // Stored before setDefaults, mph must survive it, while the unset keys get the defaults
        // read below.
        mPrefs.edit().putString("pref_speed_unit", "mph").commit();
        Preferences.setDefaults(mApp);
        assertEquals("mph", Preferences.getSpeedUnit(mApp));
        assertEquals("km", Preferences.getDistanceUnit(mApp));
        assertEquals("m", Preferences.getShortDistanceUnit(mApp));
        assertEquals("min/km", Preferences.getPaceUnit(mApp));
        assertEquals(3000, Preferences.getAverageSpan(mApp));
        assertEquals(1000, Preferences.getDataReadingRate(mApp));
        assertEquals(1, Preferences.getScreenID(mApp));
        assertEquals("Running", Preferences.getWorkoutType(mApp));
        // The first call reports a first run and the second does not, so the check itself records
        // the run.
        assertTrue(Preferences.isFirstRun(mApp));
        assertFalse(Preferences.isFirstRun(mApp));
    }

    @Test
    public void numbersAreParsedFromTheirText() {
        mPrefs.edit().putString("pref_personal_weight", "71.5").putString("pref_personal_age", "forty")
                .putString("pref_reading_rate", "2000").putString("pref_average_span", "overall")
                .putString("pref_wheel_diameter", "622").putBoolean("pref_personal_male", false).commit();
        // Creating the Workout service builds its WorkoutData from these preferences.
        WorkoutData data = Robolectric.buildService(Workout.class).create().get().getWorkoutData();

        assertEquals(71.5, data.weight, 0.001);
        // "forty" does not parse, so the age is NaN rather than a default.
        assertTrue(Float.isNaN(data.age));
        // Height and stride correction are not stored, so they come out as 190 and 1.
        assertEquals(190, data.height, 0.001);
        assertEquals(622, data.wheelDiameter, 0.001);
        assertEquals(1, data.strideCorrection, 0.001);
        assertFalse(data.male);
        // "2000" parses to 2000, while the text "overall" reads as a span of 1000.
        assertEquals(2000, Preferences.getDataReadingRate(mApp));
        assertEquals(1000, Preferences.getAverageSpan(mApp));
    }

    @Test
    public void stylesAndSportsHaveTheirArt() {
        // The style "none" yields no background, while null yields one.
        assertNull(Preferences.getStylesBackgroundDrawable(mApp, "none"));
        assertTrue(Preferences.getStylesBackgroundDrawable(mApp, null) != null);
        assertEquals(R.drawable.icon_cycling, Preferences.getActivityIconId("Biking"));
        assertEquals(R.drawable.icon_nordic_ski, Preferences.getActivityIconId("Nordic Ski"));
        // A sport with no icon of its own falls back to icon_unknown, and "Biking" uses the
        // cycling icon.
        assertEquals(R.drawable.icon_unknown, Preferences.getActivityIconId("Snowboard"));
    }
}
