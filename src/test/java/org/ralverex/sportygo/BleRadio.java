/*
 * Simulates BLE sensors for the tests. advertise stores a GATT service with one notifiable
 * measurement in a static map keyed by address, and reports the device to each scan callback
 * registered at that moment. accept takes the newest GATT the app opened to that device, wraps its
 * callback so every forwarded event is posted to the main looper, adds the stored service and
 * signals the connection. notify then pushes a value through that wrapper. For one address the
 * calls go advertise, accept, notify, and the app sees each event only once the main looper runs.
 */
package org.ralverex.sportygo;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The watch's Bluetooth radio and the sensors around it, on Robolectric's Bluetooth shadows. The
 * shadows answer a GATT call inside the call; a radio answers later, so the callbacks are posted.
 */
public class BleRadio {
    /**
     * Service and measurement pairs for tests to pass to advertise; each is a 16-bit assigned
     * number widened by uuid.
     */
    public static final UUID HEART_RATE = uuid(0x180D), HEART_RATE_MEASUREMENT = uuid(0x2A37);
    public static final UUID CYCLING = uuid(0x1816), CYCLING_MEASUREMENT = uuid(0x2A5B);
    public static final UUID RUNNING = uuid(0x1814), RUNNING_MEASUREMENT = uuid(0x2A53);
    public static final UUID POWER = uuid(0x1818), POWER_MEASUREMENT = uuid(0x2A63);
    /**
     * Added under each measurement so the app finds a writable descriptor with this UUID; without
     * it a lookup by this UUID would find nothing.
     */
    private static final UUID CLIENT_CONFIGURATION = uuid(0x2902);
    /**
     * Service of each advertised sensor, by device address; accept and notify look it up by the
     * GATT's device address, so both need an earlier advertise for that address or they get null.
     */
    private static final Map<String, BluetoothGattService> SENSORS = new HashMap<>();

    /**
     * Widens a 16-bit number into the Bluetooth base UUID, e.g. 0x180D gives
     * 0000180D-0000-1000-8000-00805F9B34FB.
     */
    public static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", shortUuid));
    }

    /**
     * Turns the default adapter on through its shadow on each call, so code that checks the state
     * or isEnabled sees a working radio.
     */
    public static BluetoothAdapter adapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** A sensor nearby with the given measurement service; the scanner reports it to each running scan. */
    public static BluetoothDevice advertise(String address, String name, UUID service, UUID measurement) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.HEALTH));
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(measurement,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(characteristic);
        SENSORS.put(address, gattService);
        // No scan record and a fixed signal strength of -60, stamped with the current elapsed
        // time.
        ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        // Reads the callbacks registered right now, so only scans already started get this result;
        // a scan started later never sees the device.
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    /** The sensor answers the watch's connection: it connects and offers its service. */
    public static BluetoothGatt accept(BluetoothDevice device) {
        // The last GATT in the list, so after a reconnect the newest connection is the one
        // answered.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The app's own callback, which the wrapper below forwards to.
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        Handler radio = new Handler(Looper.getMainLooper());
        // The shadow calls this wrapper inside the GATT call, and the wrapper defers the app's
        // callback; only these five events are forwarded, others fall to the base class's empty
        // methods.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                radio.post(() -> app.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                radio.post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                radio.post(() -> app.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                radio.post(() -> app.onCharacteristicRead(g, characteristic, status));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                radio.post(() -> app.onCharacteristicChanged(g, characteristic));
            }
        });
        // Added before the connection is signalled, so the service is there whenever the app asks
        // for services.
        shadowOf(gatt).addDiscoverableService(SENSORS.get(device.getAddress()));
        // Reaches the app's onConnectionStateChange through the wrapper, so only after the main
        // looper is idled.
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    /** The sensor sends a measurement. */
    public static void notify(BluetoothGatt gatt, byte... value) {
        // The first characteristic is the measurement advertise added; the bytes are the raw
        // measurement as the sensor would send it.
        BluetoothGattCharacteristic characteristic = SENSORS.get(gatt.getDevice().getAddress()).getCharacteristics().get(0);
        characteristic.setValue(value);
        // The posted event carries the characteristic object, whose value a later notify replaces,
        // so idle the main looper between notifies when each value must be seen.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }
}
