/*
 * Records workouts from the watch's screens and checks the saved JSON summary and compressed TCX
 * in the app's storage folder. Setup forces the watch's own GPS, sets the main screen's value
 * index to 7 and registers a heart-rate sensor before the host starts. ride() feeds one position
 * and one heart-rate reading per second; saved() finds the file with a given ending and fails
 * unless exactly one exists. Tests cover stopping, a repeated start, an unwritable compressed
 * file, pausing, trashing and choosing a sport.
 */
package org.ralverex.sportygo.wear.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.sportygo.R;
import org.ralverex.sportygo.WatchHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recording a workout from the watch's screens: sport, start, data, pause, stop and trash. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final File mStorage = new File(Environment.getExternalStorageDirectory(), "sportygo");
    private WatchHost mHost;
    private Sensor mHeartRate;
    private double mLat = 48.0;

    @Before
    public void startWatch() {
        // The watch's own GPS (no Google Play services here); the main screen shows heart rate, distance and power.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_force_watch_gps", true).putInt("pref_value_index", 7).commit();
        // The sensor is added before the host starts.
        mHeartRate = WatchHost.addSensor(Sensor.TYPE_HEART_RATE);
        mHost = WatchHost.started();
    }

    /** One GPS fix a second, 8 m apart, and the heart rate. */
    private void ride(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // 8 / 111 320 degrees of latitude is about 8 m, so 60 seconds cover roughly 480 m; the
            // summary expects 472 m within 10.
            WatchHost.fix(mLat += 8 / 111_320.0, 11.0, 8);
            // i % 11 runs 0 to 10, so heart rate cycles through 120 to 130.
            WatchHost.sense(mHeartRate, 120 + i % 11);
            mHost.run(1000);
        }
    }

    private File saved(String ending) {
        File[] files = mStorage.listFiles((dir, name) -> name.endsWith(ending));
        assertEquals(1, files.length);
        return files[0];
    }

    private JSONObject summary() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(saved(".json").toPath()), StandardCharsets.UTF_8));
    }

    private String tcx() throws Exception {
        return new String(new GZIPInputStream(new FileInputStream(saved(".tcx.gz"))).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void stoppedWorkoutIsSavedAsSummaryAndTcx() throws Exception {
        mHost.tapMenu(R.id.menu_workout_start);
        ride(60);
        List<String> drawn = mHost.screenTexts();
        mHost.tapMenu(R.id.menu_workout_stop);

        // Read before stopping: one minute elapsed, and the distance drawn in km with ".46" as its
        // fraction.
        assertTrue(drawn.toString(), drawn.contains("0:01:00") && drawn.contains("km") && drawn.contains(".46"));
        JSONObject summary = summary();
        assertEquals(60, summary.getInt("secs"));
        assertEquals(472, summary.getDouble("distance"), 10);
        String tcx = tcx();
        // One trackpoint is expected at 1970-01-01T00:01:00Z, sixty seconds into the host's clock,
        // with the latitude already past 48.004.
        assertTrue(tcx.contains("<Trackpoint><Time>1970-01-01T00:01:00Z</Time><Position><LatitudeDegrees>48.004"));
        assertTrue(tcx.contains("<HeartRateBpm xsi:type=\"HeartRateInBeatsPerMinute_t\"><Value>12"));
        // The TCX ends with the closing tags followed by CRLF.
        assertTrue(tcx.endsWith("</Activity></Activities></TrainingCenterDatabase>\r\n"));
    }

    @Test
    public void startWhileRecordingKeepsOneTrackpointASecond() throws Exception {
        mHost.tapMenu(R.id.menu_workout_start);
        // A second start while recording must not add extra trackpoints: 10 seconds give 10 within
        // 1.
        mHost.activity.callWorkout("start");  // a button set to start, pressed while recording
        ride(10);
        mHost.tapMenu(R.id.menu_workout_stop);
        assertEquals(10, tcx().split("<Trackpoint>").length - 1, 1);
    }

    @Test
    public void workoutIsKeptWhenItsCompressedFileCantBeWritten() {
        mHost.tapMenu(R.id.menu_workout_start);
        ride(10);
        // While recording, an uncompressed .tcx exists in storage.
        File tcx = saved(".tcx");
        assertTrue(new File(tcx + ".gz").mkdir());  // a folder in the way: the .tcx.gz can't be written
        mHost.tapMenu(R.id.menu_workout_stop);
        // When the .tcx.gz cannot be written, the uncompressed .tcx is kept with its data.
        assertTrue(tcx.length() > 0);
    }

    @Test
    public void pausedTimeIsNotRecorded() throws Exception {
        mHost.tapMenu(R.id.menu_workout_start);
        ride(60);
        mHost.tapMenu(R.id.menu_workout_pause);
        mHost.run(10_000);
        mHost.tapMenu(R.id.menu_workout_start);
        ride(30);
        mHost.tapMenu(R.id.menu_workout_stop);

        JSONObject summary = summary();
        // The 10 paused seconds are left out: 60 + 30 gives 90 seconds.
        assertEquals(90, summary.getInt("secs"));
        assertEquals(90, summary.getInt("activesecs"), 1);
    }

    @Test
    public void trashedWorkoutLeavesNoFiles() {
        mHost.tapMenu(R.id.menu_workout_start);
        ride(10);
        assertEquals(3, mStorage.list().length);  // summary, TCX and the current lap's track
        mHost.tapMenu(R.id.menu_workout_pause);
        mHost.tapMenu(R.id.menu_workout_trash);
        // Trashing a paused workout deletes all three files.
        assertEquals(0, mStorage.list().length);
    }

    @Test
    public void sportChosenInWorkoutSelectionIsRecorded() throws Exception {
        // A touch at the centre of the landing screen opens WorkoutSelection.
        mHost.touch(0.5f, 0.5f, 100);
        mHost.open(WorkoutSelection.class).findViewById(R.id.button_cycling).performClick();
        mHost.run(0);
        mHost.tapMenu(R.id.menu_workout_start);
        ride(5);
        mHost.tapMenu(R.id.menu_workout_stop);

        assertEquals("Cycling", summary().getString("sport"));
        String tcx = tcx();
        // Cycling is written to the TCX as the sport "Biking".
        assertTrue(tcx.contains("<Activity Sport=\"Biking\">"));
    }
}
