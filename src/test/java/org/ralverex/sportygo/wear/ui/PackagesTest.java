/*
 * Tests the laps and announcer packages: their Settings entries open a check activity offering to
 * buy the package or try it for 60 minutes, the trial's countdown and the wait before the next
 * trial, and what each package does to a recorded workout. Setup forces the watch's own GPS,
 * starts the host and keeps the text-to-speech shadow, so spoken announcements can be read back.
 * run() feeds one position a second northwards, and results are read from the spoken text, the
 * drawn screen texts, the activity's screen list and the saved compressed TCX, where laps are
 * counted by splitting on "<Lap ".
 */
package org.ralverex.sportygo.wear.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.sportygo.R;
import org.ralverex.sportygo.WatchHost;
import org.ralverex.sportygo.wear.general.Preferences;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The laps and announcer packages: locked until bought or tried, their trial, and what they do. */
@RunWith(RobolectricTestRunner.class)
public class PackagesTest {
    /**
     * One hour in milliseconds, the trial's length as the expected summaries show.
     */
    private static final long HOUR = 3_600_000;
    private WatchHost mHost;
    private ShadowTextToSpeech mSpeech;
    /**
     * Grows with every position, so consecutive run calls in one test continue the same track.
     */
    private double mLat = 48.0;

    @Before
    public void startWatch() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_force_watch_gps", true).commit();
        mHost = WatchHost.started();
        mSpeech = WatchHost.speechEngine();
    }

    private Preference settingsEntry(int key) {
        // Preference keys are string resources, resolved through the activity.
        return Settings.myFragment.findPreference(mHost.activity.getString(key));
    }

    private void openSettings() {
        mHost.tapMenu(R.id.menu_settings);
        mHost.open(Settings.class);
    }

    /** Opens a package's check from its Settings entry, as a tap on the entry does. */
    private UserDialog openCheck(int key, Class<? extends Activity> check) {
        settingsEntry(key).performClick(Settings.myFragment.getPreferenceScreen());
        Activity opened = mHost.open(check);
        // A check that finishes at once shows no dialog and yields null; otherwise the latest
        // dialog is the check's UserDialog.
        return opened.isFinishing() ? null : (UserDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(UserDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
    }

    /** Settings → the package's entry → Try, and back to the watch's screens. */
    private void tryPackage(int key, Class<? extends Activity> check) {
        openSettings();
        // R.id.third is the Try button in the check's dialog.
        openCheck(key, check).findViewById(R.id.third).performClick();
        mHost.back();
        mHost.back();
    }

    /** Runs the given distance at 10 m/s, a GPS fix a second. */
    private void run(int metres) {
        for (int m = 0; m < metres; m += 10) {
            // A degree of latitude is about 111 320 m, so each step moves 10 m north; at one step
            // per 1000 ms that is 10 m/s, e.g. 1100 m takes 110 steps.
            WatchHost.fix(mLat += 10 / 111_320.0, 11.0, 10);
            mHost.run(1000);
        }
    }

    private String savedTcx() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "sportygo");
        File gz = dir.listFiles((d, name) -> name.endsWith(".tcx.gz"))[0];
        return new String(new GZIPInputStream(new FileInputStream(gz)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void tryStartsTheTrialAndTheNextWaitsTwoDays() {
        openSettings();
        // Before any trial the entry offers the 60 minute trial and the dialog can be dismissed.
        assertEquals("Try it for 60 minutes", settingsEntry(R.string.pref_laps_package).getSummary());
        UserDialog dialog = openCheck(R.string.pref_laps_package, LapsPackageCheck.class);
        assertEquals("Laps: buy the package, or try it for 60 minutes.", text(dialog));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dismiss).getVisibility());
        dialog.findViewById(R.id.third).performClick();
        mHost.back();

        assertTrue(Preferences.packageEnabled(Preferences.IAP_LAPS_PACKAGE));
        mHost.run(1000);
        // One second into the trial 59:59 remain, and the buy/try entry is gone from Settings.
        assertEquals("Trial: 59:59 left", settingsEntry(R.string.pref_laps_settings).getSummary());
        assertNull(settingsEntry(R.string.pref_laps_package));

        // After the full hour the trial has ended; the next one is two days after it began, so
        // 48:00:00 minus 1:00:01 gives a summary starting "46:59:".
        mHost.run(HOUR);
        mHost.back();
        openSettings();
        assertFalse(Preferences.packageEnabled(Preferences.IAP_LAPS_PACKAGE));
        assertTrue(settingsEntry(R.string.pref_laps_package).getSummary().toString().startsWith("Next trial in 46:59:"));
        dialog = openCheck(R.string.pref_laps_package, LapsPackageCheck.class);
        assertEquals("Laps: buy the package.", text(dialog));
        // During the wait only buying is offered: the Try button is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.third).getVisibility());
    }

    @Test
    public void lockedPackagesDoNothing() throws Exception {
        mHost.tapMenu(R.id.menu_workout_start);
        run(1100);
        mHost.tapMenu(R.id.menu_workout_stop);

        assertEquals(List.of(), mSpeech.getSpokenTextList());
        // Splitting on "<Lap " gives one more piece than there are laps, so 1 means a single lap.
        assertEquals(1, savedTcx().split("<Lap ").length - 1);
        assertEquals(3, mHost.activity.mScreens.size());
    }

    @Test
    public void lapsEndAtEachKilometreAndAreSpoken() throws Exception {
        tryPackage(R.string.pref_laps_package, LapsPackageCheck.class);
        // The trial adds a fourth screen, "Laps", at index 3.
        assertEquals("Laps", mHost.activity.mScreens.get(3).mName);

        mHost.tapMenu(R.id.menu_workout_start);
        // 2500 m closes laps at 1 km and 2 km and leaves a third lap open; at 10 m/s the second
        // lap takes exactly 100 s, i.e. 1 minute 40 seconds.
        run(2500);
        mHost.activity.switchToScreen(ScreenLaps.ID);
        List<String> lapsScreen = mHost.screenTexts();
        mHost.tapMenu(R.id.menu_workout_stop);

        List<String> spoken = mSpeech.getSpokenTextList();
        assertEquals(2, spoken.size());
        assertTrue(spoken.get(0).startsWith("lap 1: 1.00 kilometer in 1 minutes 4"));
        assertEquals("lap 2: 1.00 kilometer in 1 minutes 40 seconds", spoken.get(1));
        assertTrue(lapsScreen.toString(), lapsScreen.containsAll(List.of("3", "0.48 km", "2", "1.00 km", "1:40.0", "1")));
        String[] laps = savedTcx().split("<Lap ");
        // Four pieces, so three laps: two of 1000 m and the open one.
        assertEquals(4, laps.length);
        assertTrue(laps[1].contains("<DistanceMeters>1000.0</DistanceMeters>"));
        assertTrue(laps[2].contains("<DistanceMeters>1000.0</DistanceMeters>"));
        assertTrue(laps[3], laps[3].contains("<DistanceMeters>4"));
    }

    @Test
    public void manualLapEndsTheCurrentLap() throws Exception {
        tryPackage(R.string.pref_laps_package, LapsPackageCheck.class);
        mHost.tapMenu(R.id.menu_workout_start);
        run(300);
        // The manual lap is spoken like an automatic one, and the workout continues in lap 2,
        // giving two laps in the TCX.
        mHost.tapMenu(R.id.menu_next_lap);
        run(100);
        mHost.tapMenu(R.id.menu_workout_stop);

        assertEquals(List.of("lap 1: 0.28 kilometer in 0 minutes 30 seconds"), mSpeech.getSpokenTextList());
        assertEquals("Lap #2", mHost.workout.getWorkoutData().currentLap);
        assertEquals(2, savedTcx().split("<Lap ").length - 1);
    }

    @Test
    public void endOfTrialStopsTheLaps() throws Exception {
        tryPackage(R.string.pref_laps_package, LapsPackageCheck.class);
        mHost.tapMenu(R.id.menu_workout_start);
        // The hour passes inside the workout before any distance is run, so the trial ends before
        // the first kilometre: nothing is spoken and one lap is saved.
        mHost.run(HOUR);
        run(1100);
        mHost.tapMenu(R.id.menu_workout_stop);

        assertEquals(List.of(), mSpeech.getSpokenTextList());
        assertEquals(1, savedTcx().split("<Lap ").length - 1);
    }

    @Test
    public void announcerSpeaksEachInterval() {
        openSettings();
        openCheck(R.string.pref_announcer_package, AnnouncerPackageCheck.class).findViewById(R.id.third).performClick();
        mHost.back();
        ListPreference interval = (ListPreference) settingsEntry(R.string.pref_announcer_interval);
        // The listener decides whether the pick is kept; only then is the value set, as the list
        // dialog would.
        if (interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "1")) {
            interval.setValue("1");  // as the list's dialog does with the user's pick
        }
        mHost.back();

        mHost.tapMenu(R.id.menu_workout_start);
        // 1500 m at 10 m/s takes 150 s, so announcements come at one and two minutes only.
        run(1500);
        mHost.tapMenu(R.id.menu_workout_stop);

        assertEquals(List.of("time: 1 minute, ", "time: 2 minutes, "), mSpeech.getSpokenTextList());
    }
}
