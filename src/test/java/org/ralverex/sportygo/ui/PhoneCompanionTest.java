/*
 * Each test starts the phone's MainActivity and feeds it watch data as the data layer would: log
 * messages go through MessageListenerService on a separate thread, and /export data items go
 * straight to the DataFragment. Results are read from the Log screen's first TextView, from the
 * texts the Data screen's drawable draws, and from the speech engine shadow's spoken list. After
 * each hand-off the main looper is idled, so anything posted to it runs before the checks.
 */
package org.ralverex.sportygo.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.sportygo.DataLayer;
import org.ralverex.sportygo.R;
import org.ralverex.sportygo.WatchHost;
import org.ralverex.sportygo.service.MessageListenerService;
import org.ralverex.sportygo.service.Speaker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** What the watch sends reaching the phone: its log, spoken lines, files and live data. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCompanionTest {
    private MainActivity mPhone;
    private ShadowTextToSpeech mSpeech;

    @Before
    public void startPhone() {
        WatchHost.newProcess();
        mPhone = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The engine made during startup, whose spoken list the tests read.
        mSpeech = WatchHost.speechEngine();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The watch's LogService message, handed to the service on the data layer's thread. */
    private void receive(DataMap message) throws InterruptedException {
        // A new service for each message; the thread is joined before idling, so everything it
        // posted is queued by then.
        MessageListenerService service = Robolectric.buildService(MessageListenerService.class).create().get();
        Thread layer = new Thread(() -> service.onMessageReceived(DataLayer.message("/sportygo/log", message)));
        layer.start();
        layer.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A log message: the line, and whether the phone should also speak it.
     */
    private static DataMap log(String line, boolean speakOut) {
        DataMap message = new DataMap();
        message.putString("log", line);
        message.putBoolean("speakout", speakOut);
        return message;
    }

    /**
     * Clicks the Log button each time, then reads the first child of the fragment tagged
     * "screen2".
     */
    private String logScreen() {
        mPhone.findViewById(R.id.button_log).performClick();
        View log = mPhone.getSupportFragmentManager().findFragmentByTag("screen2").getView();
        return ((TextView) ((ViewGroup) log).getChildAt(0)).getText().toString();
    }

    private List<String> dataScreen() {
        mPhone.findViewById(R.id.button_data).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Data screen's values are drawn by the drawer layout's background drawable.
        return WatchHost.drawnTexts(mPhone.findViewById(R.id.drawer_layout).getBackground());
    }

    @Test
    public void logLineReachesTheLogScreen() throws Exception {
        receive(log("Workout Start", false));
        assertTrue(logScreen().endsWith("Workout Start\n"));
        // A line sent with speakout false is logged but never spoken.
        assertEquals(List.of(), mSpeech.getSpokenTextList());
    }

    @Test
    public void speakOutLineIsSpokenAndLogged() throws Exception {
        receive(log("lap 1: 1.00 kilometer in 5 minutes 2 seconds", true));
        assertEquals(List.of("lap 1: 1.00 kilometer in 5 minutes 2 seconds"), mSpeech.getSpokenTextList());
        assertTrue(logScreen().endsWith("lap 1: 1.00 kilometer in 5 minutes 2 seconds\n"));
    }

    @Test
    public void engineWithNoCurrentVoiceSpeaks() throws Exception {
        // Kept so the wait below can tell when Speaker.init has made a new engine.
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        WatchHost.newProcess();
        Speaker.init(mPhone.getApplicationContext());
        assertTrue(WatchHost.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != first));
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reports the engine ready by hand, with no voice chosen; the next line must still be
        // spoken by this new engine.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);  // ready, with no voice chosen yet
        receive(log("lap 2", true));
        assertEquals(List.of("lap 2"), engine.getSpokenTextList());
    }

    @Test
    public void fileIsSavedInDownloadsAndLogged() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();  // the phone's Downloads folder
        byte[] bytes = new byte[2048];
        // A fixed seed gives the same 2048 bytes each run, so the saved file can be compared byte
        // for byte.
        new Random(7).nextBytes(bytes);
        DataMap message = new DataMap();  // as LogService.upload puts it
        message.putString("log", "track_20261210_101500.tcx.gz");
        message.putByteArray("file", bytes);
        receive(message);

        assertArrayEquals(bytes, Files.readAllBytes(new File(downloads, "track_20261210_101500.tcx.gz").toPath()));
        // The log shows "Download", then the name and the size with "bytes" written right after
        // the number.
        assertTrue(logScreen().endsWith("Download\ntrack_20261210_101500.tcx.gz 2048bytes\n"));
    }

    @Test
    public void samsungWatchDataIsDrawn() throws Exception {
        // The Samsung path: a JSON object whose values are "value;source" strings, set on
        // DataFragment without a fragment instance.
        DataFragment.setJsonObject(new JSONObject("{\"type\":\"data\",\"hr\":\"150;Strap\",\"speed\":\"3.0;\",\"distance\":\"5000;\"}"));
        List<String> drawn = dataScreen();
        assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("150", "bpm", "3.0", "5", ".000")));
    }

    @Test
    public void wearOsExportIsDrawnInItsUnits() {
        DataMap export = new DataMap();  // as the watch's WorkoutExport puts it
        export.putInt("hr", 132);
        export.putFloat("speed", 3.0f);
        export.putString("speed_unit", "min/km");
        export.putFloat("distance", 2500);
        export.putString("distance_unit", "mi");
        export.putFloat("power", 250);
        ((DataFragment) mPhone.getSupportFragmentManager().findFragmentByTag("screen1")).onDataChanged(DataLayer.changed("/export", export));
        List<String> drawn = dataScreen();
        // 3.0 m/s as min/km is 1000 / 3 = 333.3 s, shown 5:33; 2500 m is 2500 / 1609.344 = 1.553
        // mi.
        assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("132", "bpm", "5:33", "min/km", "1", ".553", "mi", "250", ".0", "W")));
    }

    @Test
    public void homeScreenTellsWhichWatchesWereFound() {
        TextView info = mPhone.findViewById(R.id.information_text_view);
        View open = mPhone.findViewById(R.id.remote_open_button);
        String[] texts = {"No watch found.", "Wear OS watch found.", "Samsung watch found.", "Wear OS and Samsung watches found."};
        // Bit 0 means a Wear OS watch, bit 1 a Samsung watch; states 0 to 3 cover all four
        // combinations and index texts.
        for (int state = 0; state < 4; state++) {
            HomeFragment.mWearOSDevices = (state & 1) != 0;
            HomeFragment.mSamsungDevices = (state & 2) != 0;
            HomeFragment.updateDeviceInfo();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(texts[state], info.getText().toString());
            // The open button shows only when a Wear OS watch is found, with or without a Samsung
            // one.
            assertEquals(HomeFragment.mWearOSDevices ? View.VISIBLE : View.INVISIBLE, open.getVisibility());
        }
    }
}
