/*
 * Drives the watch app through WatchHost with devices that advertise through BleRadio. Setup opens
 * the sensor list. connect advertises a device, taps its row and accepts the connection, and
 * record starts a workout, has the sensor notify once per second and runs the host a second each
 * time. The tests check the list rows, a reconnect after an early disconnect, a denied location
 * permission, the figures each sensor type writes into the workout data, the saved summary, and
 * the release of the sensors at the trial's end.
 */
package org.ralverex.sportygo.wear.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.sportygo.BleRadio;
import org.ralverex.sportygo.R;
import org.ralverex.sportygo.WatchHost;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Bluetooth sensors: found by a scan, connected from the list, feeding the workout. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSensorsTest {
    private WatchHost mHost;
    private BluetoothSelection mSelection;
    private ListView mList;

    /** The watch with the Bluetooth trial started from the landing screen's button: the sensor list is open. */
    @Before
    public void openSensorList() {
        BleRadio.adapter();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_value_index", 7).putBoolean("pref_using_gps_speed", true).commit();
        mHost = WatchHost.started();
        mHost.touch(0.8f, 0.6f, 100);
        mHost.open(BluetoothPackageCheck.class);
        ((UserDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.third).performClick();
        mSelection = mHost.open(BluetoothSelection.class);
        mList = mSelection.findViewById(R.id.device_list);
    }

    /** A sensor advertises, the user taps it in the list, and it accepts the connection. */
    private BluetoothGatt connect(String address, String name, UUID service, UUID measurement) {
        BluetoothDevice device = BleRadio.advertise(address, name, service, measurement);
        // Running the host delivers the scan result so the device appears in the list.
        mHost.run(0);
        // Row 0 is not a device: with two sensors connected the list holds three rows.
        for (int i = 1; i < mList.getAdapter().getCount(); i++) {
            if (name.equals(text(i, R.id.text1))) {
                // Every row with a matching name is clicked.
                mList.performItemClick(null, i, i);
            }
        }
        // The connection is accepted only after the tap, and the host then runs again to deliver
        // it.
        BluetoothGatt gatt = BleRadio.accept(device);
        mHost.run(0);
        return gatt;
    }

    private String text(int row, int id) {
        // Each call builds a new row view from the adapter, so it reads the row's current state.
        return ((TextView) mList.getAdapter().getView(row, null, mList).findViewById(id)).getText().toString();
    }

    /** Records for the given seconds, each second the sensor sending what the function makes of the second. */
    private WorkoutData record(int seconds, BluetoothGatt gatt, java.util.function.IntFunction<byte[]> measurement) {
        // Leaves the sensor list before the start menu entry is tapped.
        mHost.back();
        mHost.tapMenu(R.id.menu_workout_start);
        for (int s = 1; s <= seconds; s++) {
            // Each notification goes out before the host advances 1000 ms, so the workout sees one
            // measurement per second.
            BleRadio.notify(gatt, measurement.apply(s));
            mHost.run(1000);
        }
        // The workout's live data is returned, so later host activity can still change it.
        return mHost.workout.getWorkoutData();
    }

    private JSONObject stop() throws Exception {
        mHost.tapMenu(R.id.menu_workout_stop);
        // Takes the first .json file in the sportygo folder, and each test here stops at most one
        // workout.
        File json = new File(Environment.getExternalStorageDirectory(), "sportygo").listFiles((d, n) -> n.endsWith(".json"))[0];
        return new JSONObject(new String(Files.readAllBytes(json.toPath())));
    }

    /** Wheel revolutions since the start and the last wheel event's time in 1/1024 s. */
    private static byte[] wheel(int revolutions, int time) {
        // Flags 1 marks wheel data only: a 32-bit revolution count and a 16-bit event time, both
        // little-endian.
        return new byte[]{1, (byte) revolutions, (byte) (revolutions >> 8), (byte) (revolutions >> 16), (byte) (revolutions >> 24),
                (byte) time, (byte) (time >> 8)};
    }

    @Test
    public void scannedSensorsAreListedAndTappedOnesConnect() {
        connect("00:11:22:33:44:55", "Strap", BleRadio.HEART_RATE, BleRadio.HEART_RATE_MEASUREMENT);
        connect("00:11:22:33:44:66", "Wheel", BleRadio.CYCLING, BleRadio.CYCLING_MEASUREMENT);

        // Three rows: row 0 and the two connected sensors.
        assertEquals(3, mList.getAdapter().getCount());
        assertEquals("Strap", text(1, R.id.text1));
        assertEquals("connected", text(1, R.id.text3));
        assertEquals("Wheel", text(2, R.id.text1));
        assertEquals("connected", text(2, R.id.text3));
        assertEquals(2, mHost.workout.getWorkoutData().bluetoothConnected);
    }

    @Test
    public void sensorDisconnectedWhileConnectingCanConnectAgain() {
        BluetoothDevice strap = BleRadio.advertise("00:11:22:33:44:55", "Strap", BleRadio.HEART_RATE, BleRadio.HEART_RATE_MEASUREMENT);
        mHost.run(0);
        mList.performItemClick(null, 1, 1);  // connecting
        mList.performItemClick(null, 1, 1);  // disconnected before the sensor answered
        // The third tap starts a new connection attempt, which the device then accepts.
        mList.performItemClick(null, 1, 1);
        BleRadio.accept(strap);
        mHost.run(0);
        assertEquals("connected", text(1, R.id.text3));
    }

    @Test
    public void deniedLocationClosesThePackageCheck() {
        mHost.back();
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Both location permissions are denied before the package check opens again.
        shadowOf(mHost.app).denyPermissions(location);
        mHost.touch(0.8f, 0.6f, 100);
        BluetoothPackageCheck check = mHost.open(BluetoothPackageCheck.class);
        // Delivers the denial for request code 101, after which the check must finish.
        check.onRequestPermissionsResult(101, location, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(check.isFinishing());
    }

    @Test
    public void heartRateStrapSetsTheHeartRateWithItsName() throws Exception {
        BluetoothGatt strap = connect("00:11:22:33:44:55", "Strap", BleRadio.HEART_RATE, BleRadio.HEART_RATE_MEASUREMENT);
        // Flags 0 with one byte sends 140 bpm in each of the 60 seconds.
        WorkoutData data = record(60, strap, s -> new byte[]{0, (byte) 140});
        List<String> drawn = mHost.screenTexts();

        assertEquals(140, data.hr);
        assertEquals("Strap", data.hrDevice);
        // The drawn texts are the assertion message, so a failure shows what was on screen.
        assertTrue(drawn.toString(), drawn.contains("140") && drawn.contains("Strap bpm") && drawn.contains("1/1"));
    }

    @Test
    public void wheelRevolutionsGiveSpeedAndDistance() throws Exception {
        BluetoothGatt sensor = connect("00:11:22:33:44:66", "Wheel", BleRadio.CYCLING, BleRadio.CYCLING_MEASUREMENT);
        // Each second the revolutions rise by 3 and the event time by 1024 ticks (1 s), which
        // gives 180 rpm.
        WorkoutData data = record(60, sensor, s -> wheel(1000 + 3 * s, 1024 * s));

        assertEquals(180, data.wheelcadence, 0.01);
        // 3 revolutions per second on a wheel of 0.7π m circumference (0.7 m diameter) give about
        // 6.60 m/s.
        assertEquals(0.7 * Math.PI * 3, data.speed, 0.01);
        assertEquals("Wheel", data.speedDevice);
        // The first measurement has no span, so 60 notifications cover 59 seconds: 59 × 3 × 0.7π ≈
        // 389.2 m, checked within 5 %.
        assertEquals(59 * 3 * 0.7 * Math.PI, stop().getDouble("distance"), 59 * 3 * 0.7 * Math.PI * 0.05);
    }

    @Test
    public void runningSensorGivesSpeedAndCadence() throws Exception {
        BluetoothGatt pod = connect("00:11:22:33:44:77", "Pod", BleRadio.RUNNING, BleRadio.RUNNING_MEASUREMENT);
        // In the running speed and cadence layout, flags 0 is followed by speed as a 16-bit
        // little-endian value in 1/256 m/s, then the cadence. 0x0380 = 896, and 896 / 256 = 3.5
        // m/s, with a cadence of 85.
        WorkoutData data = record(5, pod, s -> new byte[]{0, (byte) 0x80, 3, 85});

        assertEquals(3.5, data.speed, 0.001);
        assertEquals(85, data.runcadence, 0.001);
        assertEquals("Pod", data.runcadenceDevice);
    }

    @Test
    public void powerMeterGivesWatts() throws Exception {
        BluetoothGatt meter = connect("00:11:22:33:44:88", "Meter", BleRadio.POWER, BleRadio.POWER_MEASUREMENT);
        // In the cycling power layout, 16-bit flags of 0 are followed by instantaneous power as a
        // 16-bit little-endian value: 0x012C = 300 W.
        WorkoutData data = record(5, meter, s -> new byte[]{0, 0, (byte) 0x2c, 1});

        assertEquals(300, data.power, 0.001);
        assertEquals(300, data.powerAverage, 0.001);
        assertEquals("Meter", data.powerDevice);
        // 300 W over 4 s is 1200 J, or about 0.333 Wh.
        assertEquals(300 * 4 / 3600.0, data.powerHour, 0.01);  // Wh from the first value's second on
    }

    @Test
    public void endOfTrialReleasesTheSensors() {
        BluetoothGatt strap = connect("00:11:22:33:44:55", "Strap", BleRadio.HEART_RATE, BleRadio.HEART_RATE_MEASUREMENT);
        mHost.back();
        // An hour of host time passes after leaving the list, and the assertions then show the
        // trial's end closing the connection and emptying the device list.
        mHost.run(3_600_000);

        assertEquals(0, mHost.workout.getWorkoutData().bluetoothConnected);
        assertTrue(mHost.workout.getBluetooth().getDeviceList().isEmpty());
        assertFalse(shadowOf(strap).isConnected());
    }
}
