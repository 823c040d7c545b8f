/*
 * Starts a local CloudServices server that records the requests and uploads it gets, signs Strava,
 * TrainingPeaks and FinalSurge in against it, then uploads gzipped TCX files and checks what each
 * service received. Sign-in and uploads finish later than the calls, so each test waits with
 * WatchHost.await until the expected count or tokens arrive. The server is stopped after each
 * test.
 */
package org.ralverex.sportygo.wear.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.sportygo.WatchHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServices;

/** What each service is sent: the sport as it names it, and the request bodies. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {
    private static final String TCX = "<TrainingCenterDatabase><Activities/></TrainingCenterDatabase>";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private CloudServices mCloud;

    @Before
    public void signIn() throws Exception {
        WatchHost.newProcess();
        mCloud = new CloudServices("target/cloud.p12", "changeit", 443);
        Strava.Init(mApp, "id", "secret");
        TrainingPeaks.Init(mApp, "id", "secret");
        FinalSurge.Init(mApp, "id", "secret");
        Strava.LogIn(mApp, null);
        TrainingPeaks.LogIn(mApp, null);
        FinalSurge.LogIn(mApp, null);
        // Tests start only once all three services hold a token.
        assertTrue(WatchHost.await(() -> Strava.hasToken() && TrainingPeaks.hasToken() && FinalSurge.hasToken()));
    }

    @After
    public void stopCloud() {
        mCloud.stop();
    }

    /**
     * The same TCX text, gzip-compressed, in the app's files folder; the name part carries the
     * sport's index.
     */
    private File tcxGz(String name) throws Exception {
        File file = new File(mApp.getFilesDir(), "track_" + name + ".tcx.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(TCX.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void eachServiceNamesTheSportItsWay() throws Exception {
        String[] sports = {"Running", "Cycling", "Hiking", "Walking", "Swimming", "Alpine Ski", "Nordic Ski", "Snowboard",
                "Rowing", "Indoor", "Treadmill", "Spinbike", "Unknown"};
        for (int i = 0; i < sports.length; i++) {
            File file = tcxGz(String.valueOf(i));
            Strava.Upload(mApp, file, sports[i], null);
            TrainingPeaks.Upload(mApp, file, sports[i], null);
        }
        // Each of the 13 sports goes once to Strava and once to TrainingPeaks, so 26 uploads.
        assertTrue(WatchHost.await(() -> mCloud.uploads.size() == 2 * sports.length));
        Map<String, String> named = new HashMap<>();
        for (CloudServices.Upload upload : mCloud.uploads) {
            // Uploads may arrive in any order, so the sport is found from the digits in the file
            // name; "track_" and ".tcx" hold none, leaving only the index.
            String sport = sports[Integer.parseInt(upload.fileName.replaceAll("\\D", ""))];
            // Key "service sport", value the sport as sent, with " trainer" added when the trainer
            // flag is set.
            named.put(upload.service + " " + sport, upload.sport + (upload.trainer ? " trainer" : ""));
        }
        // Strava sends Indoor, Treadmill and Spinbike as trainer workouts of workout, run and
        // ride; TrainingPeaks maps them to other, run and bike.
        String[] strava = {"run", "ride", "hike", "walk", "swim", "alpineski", "nordicski", "snowboard", "rowing",
                "workout trainer", "run trainer", "ride trainer", "workout"};
        String[] trainingPeaks = {"run", "bike", "walk", "walk", "swim", "xc-ski", "xc-ski", "xc-ski", "rowing", "other", "run", "bike", "other"};
        for (int i = 0; i < sports.length; i++) {
            assertEquals(sports[i], strava[i], named.get("strava " + sports[i]));
            assertEquals(sports[i], trainingPeaks[i], named.get("trainingpeaks " + sports[i]));
        }
    }

    @Test
    public void bodiesAreMultipartOrJsonWithTheFile() throws Exception {
        File file = tcxGz("7");
        Strava.Upload(mApp, file, "Cycling", null);
        TrainingPeaks.Upload(mApp, file, "Cycling", null);
        FinalSurge.Upload(mApp, file, "Cycling", null);
        assertTrue(WatchHost.await(() -> mCloud.uploads.size() == 3));

        Map<String, CloudServices.Upload> byService = new HashMap<>();
        for (CloudServices.Upload upload : mCloud.uploads) {
            byService.put(upload.service, upload);
            // Each service gets the same TCX text once decompressed.
            assertEquals(TCX, new String(upload.tcx, StandardCharsets.UTF_8));
        }
        // Strava and FinalSurge get the name without ".gz", TrainingPeaks keeps it; Strava's
        // description names the sport.
        assertEquals("track_7.tcx", byService.get("strava").fileName);
        assertEquals("Cycling with Sporty Go!", byService.get("strava").description);
        assertEquals("track_7.tcx.gz", byService.get("trainingpeaks").fileName);
        assertEquals("track_7.tcx", byService.get("finalsurge").fileName);
        // No request was refused by the server.
        assertEquals(List.of(), mCloud.refused);
    }

    @Test
    public void missingFileIsToldAndNotSent() throws Exception {
        File json = new File(mApp.getFilesDir(), "track_9.json");
        // A summary with a start and a sport, and no track file beside it.
        Files.write(json.toPath(), "{\"start\":0,\"sport\":\"Running\"}".getBytes(StandardCharsets.UTF_8));
        SummaryFile summary = new SummaryFile();
        summary.Read(json.getPath());
        // Counted before, so the last check shows Upload sent no request.
        int requests = mCloud.requests.size();
        summary.Upload(mApp);
        // Advances the main looper by a second so posted toasts are shown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("The workout file is missing", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, mCloud.requests.size());
    }
}
