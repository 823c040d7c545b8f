/*
 * Checks what the TCX and JSON summary writers put on disk. recordTcx creates a TcxFile for the
 * shared WorkoutData and writes one trackpoint without a fix and one with position, heart rate,
 * distance and speed. It then closes the file and returns the decompressed text of the .gz file,
 * after checking that the plain .tcx is gone. The summary tests create, rewrite, read and delete a
 * JSON summary, and check both its fields and the text built from it in the distance unit that is
 * set.
 */
package org.ralverex.sportygo.wear.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.sportygo.wear.cloud.SummaryFile;
import org.ralverex.sportygo.wear.cloud.TcxFile;
import org.ralverex.sportygo.wear.general.TimeStamp;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a recorded workout's files hold: the TCX track and the JSON summary. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutFilesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final WorkoutData mData = new WorkoutData();

    private String recordTcx(String type, long start) throws Exception {
        mData.type = type;
        mData.startTime = start;
        TcxFile tcx = new TcxFile();
        tcx.Create(mApp, mData);
        tcx.WriteTrackpoint(mData);
        mData.locationValid = true;
        mData.lat = 48.1;
        mData.lon = 11.2;
        mData.hr = 130;
        mData.distance = 12.34f;
        mData.speed = 3;
        tcx.WriteTrackpoint(mData);
        tcx.Close(mData);
        // The file name comes from the start time, so each recording within one test needs its own
        // start time.
        String name = "track_" + new TimeStamp(start).getFileName() + ".tcx";
        assertFalse(new File(mApp.getFilesDir(), name).exists());
        return new String(new GZIPInputStream(new FileInputStream(new File(mApp.getFilesDir(), name + ".gz"))).readAllBytes(),
                StandardCharsets.UTF_8);
    }

    @Test
    public void tcxHoldsOneLapWithTheTrackpointsAndUtcTimes() throws Exception {
        String tcx = recordTcx("Walking", 1_700_000_000_000L);
        // The Id is the start time in UTC, and a "Walking" workout is exported with Sport
        // "Running".
        assertTrue(tcx.contains("<Activity Sport=\"Running\"><Id>2023-11-14T22:13:20Z</Id>"));
        // Splitting on "<Lap " gives one more piece than there are laps.
        assertEquals(1, tcx.split("<Lap ").length - 1);
        String[] points = tcx.split("<Trackpoint>");
        // Three pieces mean exactly two trackpoints.
        assertEquals(3, points.length);
        // The first point, written before any fix, has a comment right after its time instead of
        // position data.
        assertTrue(points[1].startsWith("<Time>1970-01-01T00:00:00Z</Time><!--"));
        // Coordinates carry six decimals and distance carries one (12.34 becomes 12.3), and speed
        // goes into the TPX extension.
        assertTrue(points[2].startsWith("<Time>1970-01-01T00:00:00Z</Time><Position><LatitudeDegrees>48.100000</LatitudeDegrees>"
                + "<LongitudeDegrees>11.200000</LongitudeDegrees></Position><DistanceMeters>12.3</DistanceMeters>"
                + "<HeartRateBpm xsi:type=\"HeartRateInBeatsPerMinute_t\"><Value>130</Value></HeartRateBpm>"
                + "<SensorState>Present</SensorState><Extensions><TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">"
                + "<Speed>3.0</Speed></TPX></Extensions>"));
        assertTrue(tcx.endsWith("</Activity></Activities></TrainingCenterDatabase>\r\n"));
    }

    @Test
    public void tcxSportFollowsTheWorkoutType() throws Exception {
        // Distinct start times keep the three files apart.
        assertTrue(recordTcx("Spinbike", 1_000_000L).contains("<Activity Sport=\"Biking\">"));
        assertTrue(recordTcx("Nordic Ski", 2_000_000L).contains("<Activity Sport=\"Running\">"));
        assertTrue(recordTcx("Rowing", 3_000_000L).contains("<Activity Sport=\"Other\">"));
    }

    @Test
    public void summaryJsonHoldsTheWorkoutsFigures() throws Exception {
        mData.type = "Hiking";
        mData.startTime = 1_700_000_000_000L;
        // These figures are stored cut, not rounded: 61 999 ms becomes 61 secs and 42.7 s becomes
        // 42 activesecs.
        mData.milliSeconds = 61_999;
        mData.activeSeconds = 42.7f;
        SummaryFile summary = new SummaryFile();
        summary.Create(mApp, mData);
        File file = new File(summary.trackPath);
        assertEquals("track_" + new TimeStamp(mData.startTime).getFileName() + ".json", file.getName());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(1_700_000_000_000L, json.getLong("start"));
        assertEquals(61, json.getInt("secs"));
        assertEquals(42, json.getInt("activesecs"));
        assertEquals("Hiking", json.getString("sport"));
        // Before a distance is set, the summary has no distance key.
        assertFalse(json.has("distance"));

        mData.distance = 1234.5f;
        // Write rewrites the same file at trackPath with the current figures.
        summary.Write(mData);
        json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(1234.5, json.getDouble("distance"), 0.01);
        // Trash deletes the file at trackPath.
        summary.Trash();
        assertFalse(file.exists());
    }

    @Test
    public void summaryIsDescribedInTheDistanceUnitSet() throws Exception {
        File file = new File(mApp.getFilesDir(), "track_test.json");
        // The summary is written directly, so the text checks depend on Read alone.
        Files.write(file.toPath(), "{\"start\":0,\"secs\":3725,\"activesecs\":3600,\"distance\":10000,\"elevation\":100,\"calories\":500}".getBytes());
        SummaryFile summary = new SummaryFile();
        summary.Read(file.getPath());
        // 3725 s shows as 62:05, with minutes not rolled into hours, and 10000 m gives 10.0km in
        // the default unit.
        assertEquals("duration: 62:05\nactive: 60:00\ndist: 10.0km\nelevation: 100.0m\nkcal: 500.0\n", summary.getDesc(mApp));
        assertEquals("62:05  10.0km", summary.getShortDesc(mApp));
        assertEquals("62:05", summary.getTimeDesc());

        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("pref_distance_unit", "mi").commit();
        // With miles set, 10000 m / 1609.344 ≈ 6.21 gives 6.2mi and 100 m / 0.3048 ≈ 328.08 gives
        // 328.1ft. Duration, active time and kcal do not change.
        assertEquals("duration: 62:05\nactive: 60:00\ndist: 6.2mi\nelevation: 328.1ft\nkcal: 500.0\n", summary.getDesc(mApp));
        assertEquals("62:05  6.2mi", summary.getShortDesc(mApp));
    }
}
