/*
 * Checks that choices made in Settings reach the main data screen, and that the diary lists saved
 * workouts newest first, shows their details and trashes them. Setup forces the watch's own GPS
 * before starting the host. record() starts a workout and feeds one position a second, 8 m apart,
 * leaving the workout running for the caller to stop; choose() applies a list preference pick the
 * way its dialog would. Files in the storage folder are counted to confirm what trashing removes.
 */
package org.ralverex.sportygo.wear.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.sportygo.R;
import org.ralverex.sportygo.WatchHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings reaching the workout, and the diary of saved workouts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndDiaryTest {
    private final File mStorage = new File(Environment.getExternalStorageDirectory(), "sportygo");
    private WatchHost mHost;
    private double mLat = 48.0;

    @Before
    public void startWatch() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_force_watch_gps", true).commit();
        mHost = WatchHost.started();
    }

    /** Records a workout of the given seconds at 8 m/s. */
    private void record(int seconds) {
        // The workout is left running; callers stop it or read the screen mid-workout.
        mHost.tapMenu(R.id.menu_workout_start);
        for (int i = 0; i < seconds; i++) {
            WatchHost.fix(mLat += 8 / 111_320.0, 11.0, 8);
            mHost.run(1000);
        }
    }

    /** What a list preference's dialog does with the user's pick. */
    private static void choose(ListPreference preference, String value) {
        // The value is set only if the change listener accepts it; a rejected pick leaves the
        // preference unchanged.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setValue(value);
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void changedUnitsReachTheMainDataScreen() {
        mHost.tapMenu(R.id.menu_settings);
        mHost.open(Settings.class);
        ListPreference distance = (ListPreference) Settings.myFragment.findPreference("pref_distance_unit");
        ListPreference speed = (ListPreference) Settings.myFragment.findPreference("pref_speed_unit");
        assertEquals("km", distance.getSummary());
        // The stand-in watch has an upper and a lower button, and no back button to set
        assertEquals("Pause / resume", Settings.myFragment.findPreference("pref_upper_button_single").getSummary());
        assertEquals("Next screen", Settings.myFragment.findPreference("pref_lower_button_single").getSummary());
        assertNull(Settings.myFragment.findPreference("pref_back_button_single"));
        choose(distance, "mi");
        choose(speed, "mph");
        assertEquals("mi", distance.getSummary());
        assertEquals("mph", speed.getSummary());
        // The main data screen: speed, then distance (the values between are switched off)
        for (String value : new String[]{"avg_speed", "pace", "avg_pace", "runcadence", "wheelcadence", "crankcadence", "hr"}) {
            SwitchPreference shown = (SwitchPreference) Settings.myFragment.findPreference("pref_data_" + value);
            // Each click toggles the switch, so the assertion requires every one of these to have
            // been on before.
            shown.performClick(Settings.myFragment.getPreferenceScreen());
            assertFalse(shown.isChecked());
        }
        mHost.back();

        record(60);
        List<String> drawn = mHost.screenTexts();
        // 8 m/s is 8 × 3600 / 1609.344 ≈ 17.9 mph, and about 472 m in 60 s is 0.29 mi.
        assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("17", ".9", "mph", "0", ".29", "mi")));
    }

    @Test
    public void diaryListsWorkoutsNewestFirstAndTrashesThem() {
        // Miles are set before either workout is recorded, so the diary detail shows distances in
        // mi.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_distance_unit", "mi").commit();
        record(60);
        mHost.tapMenu(R.id.menu_workout_stop);
        mHost.run(5000);
        record(30);
        mHost.tapMenu(R.id.menu_workout_stop);
        mHost.activity.onItemSelected(0);  // the landing screen, picked in the navigation drawer
        // The landing screen shows the latest workout's duration.
        assertTrue(mHost.screenTexts().contains("0:30"));

        mHost.touch(0.2f, 0.6f, 100);  // the diary button
        Diary diary = mHost.open(Diary.class);
        ListView list = diary.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());  // a space, the two workouts, a space
        View newest = list.getAdapter().getView(1, null, list), older = list.getAdapter().getView(2, null, list);
        assertTrue(text(newest, R.id.desc).startsWith("0:30 "));
        assertTrue(text(older, R.id.desc).startsWith("1:00 "));

        // Position 2 is the older, one-minute workout.
        list.performItemClick(older, 2, 2);
        DiaryDetail detail = mHost.open(DiaryDetail.class);
        String desc = text(detail.getWindow().getDecorView(), R.id.desc);
        // About 480 m rounds to 0.3 mi at one decimal.
        assertTrue(desc, desc.startsWith("duration: 1:00\nactive: 1:00\n") && desc.contains("dist: 0.3mi\n"));
        assertEquals(text(older, R.id.title), text(detail.getWindow().getDecorView(), R.id.title));
        detail.findViewById(R.id.trash).performClick();
        mHost.back();
        // The older workout's two files are gone, and the list loses one row.
        assertEquals(2, mStorage.list().length);  // the newest: its summary and TCX
        assertEquals(3, list.getAdapter().getCount());

        // A long press on the newest row shows the diary's trash button.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals(View.VISIBLE, diary.findViewById(R.id.trash).getVisibility());
        diary.findViewById(R.id.trash).performClick();
        assertEquals(0, mStorage.list().length);
        // With no workouts left, the row between the spaces shows the empty-diary text.
        assertEquals("No workouts yet", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
    }
}
