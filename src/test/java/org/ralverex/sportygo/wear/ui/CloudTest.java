/*
 * Signs the watch app in to Strava, TrainingPeaks and FinalSurge by tapping their Settings
 * switches, records a short workout, and checks what a local CloudServices instance receives. Each
 * test gets a new CloudServices and a started WatchHost already showing Settings, and stopCloud
 * stops the services afterwards. Assertions read the services' uploads, requests and refused
 * lists, and compare them with the compressed TCX and the JSON summary the app saves in its
 * storage folder. Results that arrive asynchronously are polled with WatchHost.await rather than
 * read at once.
 */
package org.ralverex.sportygo.wear.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.preference.SwitchPreference;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.sportygo.R;
import org.ralverex.sportygo.WatchHost;
import org.ralverex.sportygo.wear.cloud.FinalSurge;
import org.ralverex.sportygo.wear.cloud.Strava;
import org.ralverex.sportygo.wear.cloud.TrainingPeaks;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServices;

/** Signing in to Strava, TrainingPeaks and FinalSurge from Settings, and uploading the workouts there. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * The app's workout folder; summary() and the TCX comparison read their files from here.
     */
    private final File mStorage = new File(Environment.getExternalStorageDirectory(), "sportygo");
    private CloudServices mCloud;
    private WatchHost mHost;

    @Before
    public void startWatchAndCloud() throws Exception {
        // A fresh instance per test, so its uploads, requests and refused lists start empty.
        mCloud = new CloudServices("target/cloud.p12", "changeit", 443);
        mHost = WatchHost.started();
        // Opening Settings here sets Settings.myFragment, which storeSwitch and tap depend on.
        mHost.tapMenu(R.id.menu_settings);
        mHost.open(Settings.class);
    }

    @After
    public void stopCloud() {
        mCloud.stop();
    }

    private SwitchPreference storeSwitch(String service) {
        // Switch keys are "pref_store_" followed by the service name, e.g. "pref_store_strava".
        return (SwitchPreference) Settings.myFragment.findPreference("pref_store_" + service);
    }

    /** Taps the service's switch in Settings. */
    private void tap(String service) {
        storeSwitch(service).performClick(Settings.myFragment.getPreferenceScreen());
    }

    /**
     * Stopping the workout is what makes the app upload to each signed-in service.
     */
    private void recordAndStop() {
        mHost.tapMenu(R.id.menu_workout_start);
        mHost.run(10_000);
        mHost.tapMenu(R.id.menu_workout_stop);
    }

    @Test
    public void signedInServicesGetTheStoppedWorkout() throws Exception {
        tap("strava");
        tap("trainingpeaks");
        tap("finalsurge");
        // Sign-ins finish asynchronously, so all three tokens are awaited before any summary text
        // is read.
        assertTrue(WatchHost.await(() -> Strava.hasToken() && TrainingPeaks.hasToken() && FinalSurge.hasToken()));
        mHost.run(0);
        assertEquals("Logged in, tap to log out", storeSwitch("strava").getSummary());
        mHost.back();

        recordAndStop();
        // One upload per signed-in service, three in all.
        assertTrue(WatchHost.await(() -> mCloud.uploads.size() == 3));
        // The summary may be read while the app is still writing it, so summary() returns an empty
        // object until all three service keys are present.
        assertTrue(WatchHost.await(() -> summary().has("strava") && summary().has("trainingpeaks") && summary().has("finalsurge")));
        JSONObject summary = summary();
        // Decompresses the first .tcx.gz in storage; every upload must carry exactly these bytes.
        byte[] tcx = new GZIPInputStream(new FileInputStream(mStorage.listFiles((d, n) -> n.endsWith(".tcx.gz"))[0])).readAllBytes();
        for (CloudServices.Upload upload : mCloud.uploads) {
            assertArrayEquals(tcx, upload.tcx);
            // Only Strava's and TrainingPeaks' upload ids are compared with the ids stored in the
            // summary.
            if (!upload.service.equals("finalsurge")) {
                assertEquals(String.valueOf(upload.id), summary.getString(upload.service));
            }
        }
        assertEquals("run", mCloud.uploads.stream().filter(u -> u.service.equals("strava")).findFirst().get().sport);
        assertTrue(WatchHost.await(() -> ShadowToast.showedToast("Uploaded to Strava")
                && ShadowToast.showedToast("Uploaded to TrainingPeaks") && ShadowToast.showedToast("Uploaded to FinalSurge")));
        assertEquals(List.of(), mCloud.refused);
    }

    /** The saved workout's summary; empty while the app writes it. */
    private JSONObject summary() {
        try {
            // With no .json file yet, indexing [0] throws, and the catch turns that into an empty
            // object.
            File json = mStorage.listFiles((d, n) -> n.endsWith(".json"))[0];
            return new JSONObject(new String(Files.readAllBytes(json.toPath())));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @Test
    public void signingOutOfStravaStopsItsUploads() {
        tap("strava");
        tap("finalsurge");
        assertTrue(WatchHost.await(() -> Strava.hasToken() && FinalSurge.hasToken()));
        // A second tap on a signed-in service's switch signs it out.
        tap("strava");
        assertTrue(WatchHost.await(() -> !Strava.hasToken()));
        assertEquals("Tap to log in", storeSwitch("strava").getSummary());
        mHost.back();

        recordAndStop();
        assertTrue(WatchHost.await(() -> mCloud.uploads.size() == 1));
        // Gives any late Strava request time to arrive before the requests list is checked.
        mHost.run(1000);
        assertEquals("finalsurge", mCloud.uploads.get(0).service);
        assertFalse(mCloud.requests.contains("POST www.strava.com/api/v3/uploads"));
    }

    @Test
    public void refusedStravaUploadIsToldToTheUser() throws Exception {
        tap("strava");
        assertTrue(WatchHost.await(Strava::hasToken));
        mHost.back();
        // Strava no longer knows the token (revoked on its side): it answers 401
        mCloud.stop();
        // The new instance records only the requests made after sign-in, which the last assertion
        // relies on.
        mCloud = new CloudServices("target/cloud.p12", "changeit", 443);

        recordAndStop();
        assertTrue(WatchHost.await(() -> ShadowToast.showedToast("Upload to Strava failed")));
        // A single request: the upload is tried once, with no token refresh and no retry after the
        // 401.
        assertEquals(List.of("POST www.strava.com/api/v3/uploads"), mCloud.requests);
    }

    @Test
    public void expiredStravaTokenIsRefreshedBeforeTheUpload() {
        tap("strava");
        assertTrue(WatchHost.await(Strava::hasToken));
        mHost.back();
        // Seven hours later on the watch's clock: the six hour token has expired
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 7 * 3_600_000L);

        recordAndStop();
        assertTrue(WatchHost.await(() -> mCloud.uploads.size() == 1));
        List<String> requests = mCloud.requests;
        // The authorize GET and the first token POST come from sign-in; the second token POST is
        // the refresh that must precede the upload.
        assertEquals(List.of("GET www.strava.com/oauth/authorize", "POST www.strava.com/oauth/token",
                "POST www.strava.com/oauth/token", "POST www.strava.com/api/v3/uploads"), requests);
        assertEquals(List.of(), mCloud.refused);
    }
}
