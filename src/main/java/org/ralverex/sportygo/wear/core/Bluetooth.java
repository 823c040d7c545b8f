/*
 * Manages Bluetooth LE sensors for a workout. It scans for nearby devices, keeps one Device entry
 * per address, connects over GATT and discovers the sensor services it has a decoder for. It then
 * turns on notifications, and every characteristic change goes to the matching BluetoothService
 * decoder, which feeds WorkoutData. Init restores saved devices and starts a scan that closes
 * itself after 30 s. Start and Stop resume or pause notifications, and Done and ReleaseAll tear
 * everything down. The device list is guarded by mLock, and each Device sends its descriptor
 * writes and reads from its own queue, advancing as GATT completion callbacks arrive.
 */
package org.ralverex.sportygo.wear.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.ArraySet;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.ralverex.sportygo.wear.general.LogService;
import org.ralverex.sportygo.wear.general.Preferences;

public class Bluetooth {

    /**
     * Preference key holding the wanted devices as a string set, each entry being the address
     * optionally followed by a newline and the name; Init parses the format that
     * StoreWantedDevices writes.
     */
    private static final String PREF_DEVICES = "bluetooth_devices";
    /**
     * Devices restored from preferences are marked wanted with this value before they are
     * connected.
     */
    private static final boolean AUTO_RECONNECT = true;
    /**
     * Standard GATT Battery Service and Battery Level UUIDs, used by readBattery and
     * onCharacteristicRead.
     */
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    private final Context mCtx;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Guards mDeviceList, the per-device flags read by signalUpdate, and decoder calls made from
     * GATT callbacks.
     */
    private final Object mLock = new Object();
    private final List<Device> mDeviceList = new ArrayList<>();
    /**
     * Incremented on each connect, so a later connection gets a higher priority. The first connect
     * gets 2, the next 3.
     */
    private int mDevicePriority = 1;
    private Listener mListener = null;
    private final WorkoutData mWorkoutData;

    /**
     * Decoder order matters: onServicesDiscovered walks this list in order and stops once the
     * heart-rate decoder has matched.
     */
    private final ArrayList<BluetoothService> mBluetoothServices = new ArrayList<>();
    private boolean mBluetoothUsing = false;
    private ScanCallback mScanCallback = null;
    private boolean mAutoClose = false;
    /**
     * Posts the scan auto-close and the sensor timeout check; Handler() binds to the looper of the
     * thread that constructs this object.
     */
    private final Handler handler = new Handler();
    private final BluetoothHR bluetoothHR;

    /**
     * Registers the decoders. The heart-rate one is kept in a field so discovery can recognise it
     * by identity.
     */
    Bluetooth(Context ctx, WorkoutData workoutData) {
        mCtx = ctx;
        mWorkoutData = workoutData;
        bluetoothHR = new BluetoothHR(mWorkoutData);

        mBluetoothServices.add(bluetoothHR);
        mBluetoothServices.add(new BluetoothPower(mWorkoutData));
        mBluetoothServices.add(new BluetoothRunning(mWorkoutData));
        mBluetoothServices.add(new BluetoothCycling(mWorkoutData));

        mBluetoothServices.add(new BluetoothStryd(mWorkoutData));
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Counts wanted and connected devices under the lock, then reports outside it. For example,
     * three devices with two wanted and one connected give setBluetoothStates(using, 2, 1) before
     * the listener is notified.
     */
    private void signalUpdate() {
        int counted = 0, connected = 0;
        synchronized (mLock) {
            for (Device dev : mDeviceList) {
                if (dev.wanted) counted++;
                if (dev.connected) connected++;
            }
        }
        mWorkoutData.setBluetoothStates(mBluetoothUsing, counted, connected);
        Listener listener = mListener;
        if (listener != null) listener.onBluetoothUpdated();
    }

    /**
     * Used as tap feedback in Connect. On Android O and later strength is the one-shot amplitude;
     * older versions only take a duration, so strength is ignored there.
     */
    private void vibrate(int millis, int strength) {
        Vibrator vibrator = (Vibrator) mCtx.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect vibrate = VibrationEffect.createOneShot(
                        millis, strength);
                vibrator.vibrate(vibrate, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_UNKNOWN).build());
            } else {
                vibrator.vibrate(millis);
            }
        }
    }

    /**
     * Must run before any scan or connect, because it fills the manager, adapter and scanner
     * fields. If any of these is missing, or the sensor package preference is off, it does nothing
     * more.
     */
    void Init() {
        mBluetoothManager = (BluetoothManager) mCtx.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter != null) {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                mBluetoothUsing = Preferences.packageEnabled("org.ralverex.sportygo.wear.bluetooth_sensor_package");
                if(mBluetoothUsing) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
                    if(sharedPreferences != null) {
                        Set<String> bluetoothDevices = sharedPreferences.getStringSet(PREF_DEVICES, null);
                        if(bluetoothDevices != null) {
                            for(String did : bluetoothDevices) {
                                // An entry such as "<address>\nHRM" gives the address and name; an
                                // entry with no newline gives only the address, and the name stays
                                // null.
                                String[] id_name = did.split("\n");
                                Device device = addOrGetDevice(id_name[0], (id_name.length > 1) ? id_name[1] : null, false);
                                // Skips devices already in a connection step, so calling Init
                                // again does not start a second GATT connection.
                                if (device != null && !device.discovering && !device.connecting && !device.connected) {
                                    device.wanted = AUTO_RECONNECT;
                                    device.connectDevice(mBluetoothAdapter.getRemoteDevice(id_name[0]));
                                }
                            }
                        }
                    }
                    // Passes true so the discovery scan stops by itself after 30 seconds.
                    StartScan(true);
                }
            }
        }
    }

    /**
     * Leaves the object needing Init again, because the adapter and scanner references are
     * dropped. The steps match ReleaseAll apart from the log text.
     */
    void Done() {
        LogService.log(mCtx,"Bluetooth Done");
        StopScan();
        synchronized (mLock) {
            for (Device device : mDeviceList) device.done();
            mDeviceList.clear();
            mBluetoothLeScanner = null;
            mBluetoothAdapter = null;
            mBluetoothManager = null;
        }
        mBluetoothUsing = false;
        signalUpdate();
    }

    /**
     * Re-reads the package preference and signals only if it changed. Each device then re-queues
     * notification enables, though resume skips devices that are not wanted.
     */
    void Start() {
        boolean bluetoothUsing = Preferences.packageEnabled("org.ralverex.sportygo.wear.bluetooth_sensor_package");
        if (bluetoothUsing != mBluetoothUsing) {
            mBluetoothUsing = bluetoothUsing;
            signalUpdate();
        }
        if (mBluetoothUsing) {
            synchronized (mLock) {
                for (Device device : mDeviceList) device.resume();
            }
        }
    }

    /**
     * Rebuilds the whole saved set from the current wanted flags, so a device that was
     * disconnected drops out. apply() writes the preferences asynchronously.
     */
    private void StoreWantedDevices() {
        synchronized (mLock) {
            Set<String> bluetoothDevices = new ArraySet<>();
            for (Device device : mDeviceList) {
                if (device.wanted) {
                    String id_name = device.id + (device.name != null ? "\n" + device.name : "");
                    Log.i("Bluetooth", "store device "+id_name);
                    bluetoothDevices.add(id_name);
                }
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
            if(sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putStringSet(PREF_DEVICES, bluetoothDevices);
                editor.apply();
            }
        }
    }

    /**
     * Queues disable-notification writes on every device and cancels the pending timeout check
     * before stopping the scan.
     */
    void Stop() {
        LogService.log(mCtx,"Bluetooth Stop");
        synchronized (mLock) {
            for (Device device : mDeviceList) device.pause();
        }
        handler.removeCallbacks(timeoutHandler);

        StopScan();
        signalUpdate();
    }

    /**
     * Only stops scanning; connected devices keep their notifications enabled, unlike Stop.
     */
    void Pause() {
        LogService.log(mCtx,"Bluetooth Pause");
        StopScan();
        signalUpdate();
    }

    /**
     * Returns the internal list itself, which scan results and other methods change under mLock.
     */
    public List<Device> getDeviceList() {
        return mDeviceList;
    }

    /**
     * Looks up by address. An entry whose name matches and whose availability is not being raised
     * is returned without signalling. Otherwise a non-null name replaces the stored one and
     * availability is ORed in, or a new entry is appended, and listeners are signalled. For
     * example, a stored entry with a null name that meets a scan result named "HRM" gets that name
     * and available = true. A null id returns null.
     */
    private Device addOrGetDevice(String id, String name, boolean available) {
        if (id == null) return null;

        Device ret = null;
        boolean update = false;
        synchronized (mLock) {
            for (Device dev : mDeviceList) {
                if (dev.id.equals(id)) {
                    if (dev.name != null && dev.name.equals(name)) {
                        if (available == false || dev.available == true) {
                            ret = dev;
                            break;
                        }
                    }

                    // found but name or availability differs
                    if (name != null) dev.name = name;
                    // OR, so a lookup with available false never clears a device already seen by a
                    // scan.
                    dev.available |= available;
                    update = true;
                    ret = dev;
                    break;
                }
            }
            if (ret == null) {
                update = true;
                ret = new Device(id, name, available);
                mDeviceList.add(ret);
            }
        }
        // Signalled after leaving the lock, because signalUpdate takes mLock itself.
        if (update) signalUpdate();

        return ret;
    }

    /**
     * Stops any running scan first, so a call restarts discovery. No scan filter is used, and
     * results whose major device class is MISC are ignored. If startScan throws, the callback is
     * cleared so StopScan stays a no-op. Each call cancels any pending auto-close, and with
     * autoClose it schedules a new stop in 30000 ms.
     */
    public void StartScan(boolean autoClose) {
        StopScan();
        if (mScanCallback == null && mBluetoothLeScanner != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android R and later get an explicit balanced scan mode with immediate reporting
                // (delay 0); older versions use the scanner defaults.
                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setReportDelay(0)
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .build();
                try {
                    mBluetoothLeScanner.startScan(null, scanSettings, mScanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            BluetoothDevice device = result.getDevice();
                            if (device.getBluetoothClass().getMajorDeviceClass() != BluetoothClass.Device.Major.MISC) {
                                addOrGetDevice(device.getAddress(), device.getName(), true);
                            }
                        }
                    });
                } catch (Exception e) {
                    mScanCallback = null;
                }
            } else {
                try {
                    mBluetoothLeScanner.startScan(mScanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            // This branch checks the result and device for null before reading the
                            // class; the R branch does not.
                            if (result != null) {
                                BluetoothDevice device = result.getDevice();
                                if (device != null && device.getBluetoothClass().getMajorDeviceClass()!=BluetoothClass.Device.Major.MISC) {
                                    addOrGetDevice(device.getAddress(), device.getName(), true);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    mScanCallback = null;
                }
            }
        }
        // Stored even when no scan could start; the auto-close runnable re-checks it when it
        // fires.
        mAutoClose = autoClose;
        handler.removeCallbacks(autoCloseHandler);
        if (autoClose) {
            handler.postDelayed(autoCloseHandler, 30000);
        }
    }

    private final Runnable autoCloseHandler = () -> {
        if (mAutoClose) StopScan();
    };

    /**
     * Clearing the callback is what allows StartScan to start a new scan, since StartScan only
     * scans while mScanCallback is null.
     */
    public void StopScan() {
        if (mScanCallback != null && mBluetoothLeScanner != null) {
            try {
                mBluetoothLeScanner.stopScan(mScanCallback);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mScanCallback = null;
        }
    }

    /**
     * Toggles on tap. A device with any status text (connecting, discovering, connected,
     * unreachable or disconnected) is disconnected and loses its wanted flag. Only one with info
     * == null is connected. Two vibration patterns tell these apart, and the wanted set is saved
     * afterwards either way.
     */
    public void Connect(String id) {
        Device device = addOrGetDevice(id, null, false);
        if (device != null) {
            if (device.info != null) {
                vibrate(30, 70);
                device.disconnect();
                signalUpdate();
            } else {
                vibrate(20, 80);
                device.connectDevice(mBluetoothAdapter.getRemoteDevice(id));
            }
        }
        StoreWantedDevices();
    }

    void ReleaseAll() {
        LogService.log(mCtx,"Bluetooth Release All");
        StopScan();
        synchronized (mLock) {
            for (Device device : mDeviceList) device.done();
            mDeviceList.clear();
            mBluetoothLeScanner = null;
            mBluetoothAdapter = null;
            mBluetoothManager = null;
        }
        mBluetoothUsing = false;
        signalUpdate();
    }

    /**
     * Runs 11 s after the last characteristic notification, so each decoder can notice data has
     * stopped arriving.
     */
    private final Runnable timeoutHandler = () -> {
        synchronized (mLock) {
            // check sensor service timeouts
            for (BluetoothService service : mBluetoothServices) {
                service.checkTimeOut();
            }
        }
    };

    /**
     * Matches the characteristic UUID against each decoder, ignoring case. A matching decoder
     * decodes the value, labelled with the device name or, if there is none, its address, plus the
     * device priority. Any decoder that did not decode successfully runs its timeout check. The 11
     * s timeout is then pushed back.
     */
    private void OnCharacteristicChanged(Device device, BluetoothGattCharacteristic characteristic) {
        String chara = characteristic.getUuid().toString();
        synchronized (mLock) {
            for (BluetoothService service : mBluetoothServices) {
                boolean timeout = true;
                if (service.getCharacteristics().equalsIgnoreCase(chara)) {
                    StringBuilder details = new StringBuilder();
                    if (service.decodeData(device.name!=null?device.name:device.id, device.priority, characteristic.getValue(), details)) {
                        timeout = false;
                    }
                }
                if(timeout) service.checkTimeOut();
            }
        }
        handler.removeCallbacks(timeoutHandler);
        handler.postDelayed(timeoutHandler, 11000);
    }

    /**
     * One queued GATT request: either a descriptor write (desc plus value) or a characteristic
     * read (chara).
     */
    public static class ReadWriteOperation {
        BluetoothGattDescriptor desc = null;
        byte[] value = null;
        BluetoothGattCharacteristic chara = null;

        ReadWriteOperation(BluetoothGattDescriptor desc, byte[] value) {
            this.desc = desc;
            this.value = value;
        }

        ReadWriteOperation(BluetoothGattCharacteristic chara) {
            this.chara = chara;
        }

        /**
         * Chooses the descriptor write when desc is set, otherwise reads chara. The result arrives
         * later in onDescriptorWrite or onCharacteristicRead.
         */
        void write(BluetoothGatt device) {
            try {
                if (desc != null) {
                    desc.setValue(value);
                    device.writeDescriptor(desc);
                } else {
                    device.readCharacteristic(chara);
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
    }

    /**
     * Pairs a GATT service found on a device with the decoder that handles it.
     */
    public class GattService {
        Device mDevice;
        BluetoothGattService mBluetoothGattService;
        BluetoothService mService;
        boolean enabled = false;

        GattService(Device device, BluetoothGattService service, BluetoothService create) {
            mDevice = device;
            mBluetoothGattService = service;
            mService = create;
        }

        /**
         * Only queues requests; the caller must call nextWriteOperation to send them. The local
         * notification switch is set on in both cases, and only the value queued for each
         * descriptor differs. enabled changes only when the characteristic and the GATT connection
         * both exist.
         */
        void enable(boolean newState) {
            BluetoothGattCharacteristic txCharacteristic =
                    mBluetoothGattService.getCharacteristic(
                            UUID.fromString(mService.getCharacteristics()));
            if (txCharacteristic != null && mDevice.mBluetoothGatt != null) {
                mDevice.mBluetoothGatt.setCharacteristicNotification(txCharacteristic, true);
                List<BluetoothGattDescriptor> descriptorList = txCharacteristic.getDescriptors();
                for (BluetoothGattDescriptor descr : descriptorList) {
                    synchronized (mDevice.mWriteOperation) {
                        mDevice.mWriteOperation.add(new ReadWriteOperation(descr,
                                newState ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
                    }
                }
                enabled = newState;
            }
        }

        /**
         * Releases the decoder's state.
         */
        void done() {
            mService.done();
        }
    }

    /**
     * Per-device state and its GATT callback. The flags move from connecting to discovering to
     * connected, and info mirrors them as text for display.
     */
    public class Device extends BluetoothGattCallback {
        public String id, name, info;
        private int priority;
        public boolean connecting, discovering, discovered, connected;
        boolean wanted, available;
        public String battery;
        private final ArrayList<GattService> mBluetoothGattServices = new ArrayList<>();
        private BluetoothGatt mBluetoothGatt;
        private BluetoothDevice mBluetoothDevice;
        /**
         * Pending GATT requests, guarded by their own monitor rather than mLock.
         */
        private final ArrayList<ReadWriteOperation> mWriteOperation = new ArrayList<>();
        /**
         * True while a sent request waits for its completion callback; the next request is held
         * back until then.
         */
        private boolean inWriteOperation = false;

        /**
         * Priority stays 0 until connectDevice assigns one.
         */
        private Device(String id, String name, boolean available) {
            this.id = id;
            this.battery = "";
            this.name = name;
            this.priority = 0;
            this.available = available;
            this.wanted = false;
            this.connecting = false;
            this.discovering = false;
            this.discovered = false;
            this.connected = false;
            this.info = null;
        }

        /**
         * Same teardown as disconnect but keeps the wanted flag; callers clear the device list
         * right after.
         */
        private void done() {
            for(GattService gatt:mBluetoothGattServices) {
                gatt.done();
            }
            mWriteOperation.clear();
            mBluetoothGattServices.clear();
            connecting = false;
            connected = false;
            discovering = false;
            discovered  = false;
            info = null;
            if(mBluetoothGatt!=null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt=null;
            }
            if(mBluetoothDevice!=null) {
                mBluetoothDevice = null;
            }
        }

        /**
         * Ignored while a connection step is already under way. connectGatt is called with
         * autoConnect true, so the stack keeps trying while the device is out of range. The
         * callbacks below then drive discovery.
         */
        private void connectDevice(BluetoothDevice btDevice) {
            if (btDevice == null || connecting || discovering || connected) return;

            info = "connecting";
            connecting = true;
            available = true;
            wanted = true;
            priority = ++mDevicePriority;
            mBluetoothDevice = btDevice;
            mBluetoothGatt = btDevice.connectGatt(mCtx, true, this);

            signalUpdate();
        }

        /**
         * Clearing wanted means StoreWantedDevices omits the device and resume will not re-enable
         * it.
         */
        private void disconnect() {
            for(GattService gatt:mBluetoothGattServices) {
                gatt.done();
            }
            mWriteOperation.clear();
            mBluetoothGattServices.clear();
            connecting = false;
            connected = false;
            discovering = false;
            discovered  = false;
            wanted = false;
            info = null;
            if(mBluetoothGatt!=null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt=null;
            }
            if(mBluetoothDevice!=null) {
                mBluetoothDevice = null;
            }
        }

        /**
         * Queues a disable write for every service, then starts draining the queue.
         */
        private void pause() {
            for(GattService gatt:mBluetoothGattServices) {
                gatt.enable(false);
            }
            nextWriteOperation();
        }

        /**
         * Unwanted devices only drain whatever is already queued.
         */
        private void resume() {
            if (wanted) {
                for (GattService gatt : mBluetoothGattServices) {
                    gatt.enable(true);
                }
            }
            nextWriteOperation();
        }

        /**
         * Sends the head of the queue only when nothing is in flight. onDescriptorWrite and
         * onCharacteristicRead clear the flag and call this again, which drains the queue one
         * request at a time. A request removed while there is no GATT connection is dropped, and
         * the flag stays false.
         */
        private void nextWriteOperation() {
            synchronized (mWriteOperation) {
                if (!inWriteOperation && mWriteOperation.size() > 0) {
                    ReadWriteOperation operation = mWriteOperation.remove(0);
                    if (operation != null && mBluetoothGatt!=null) {
                        operation.write(mBluetoothGatt);
                        inWriteOperation = true;
                    }
                }
            }
        }

        /**
         * Reads the battery level directly and also queues the same read. The direct read's
         * onCharacteristicRead clears inWriteOperation and advances the queue, which then sends
         * the queued read as well.
         */
        private void readBattery() {
            if (mBluetoothGatt != null) {
                BluetoothGattService service = mBluetoothGatt.getService(BATTERY_SERVICE);
                if( service!=null ) {
                    BluetoothGattCharacteristic batterylevel = service.getCharacteristic(BATTERY_LEVEL);
                    if(batterylevel!=null) {
                        mBluetoothGatt.readCharacteristic(batterylevel);
                        synchronized (mWriteOperation) {
                            mWriteOperation.add(new ReadWriteOperation(batterylevel));
                        }
                    }
                }
                nextWriteOperation();
            }
        }

        /**
         * When connected and already discovered, a reconnect re-reads the battery and re-enables
         * notifications, but only if services were wrapped. When connected but not yet discovered,
         * it starts discovery once. On disconnect, a GATT object still held means autoConnect may
         * return, so the device is only marked unreachable. When the GATT object is null, after
         * disconnect or done, the flags are reset and the callback's GATT object is closed.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            boolean changed = false;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("Bluetooth", " device "+id+" "+ name+ " is connected?! discovered="+discovered);
                if (discovered) {
                    if (mBluetoothGattServices.size() > 0) {
                        connected = true;
                        info = "connected";
                        readBattery();
                        resume();
                    }
                    changed = true;
                } else {
                    if (!discovering) {
                        Log.i("Bluetooth", " device " + id + " " + name + " discovering...");
                        // Swaps in the callback's GATT instance only while the device still holds
                        // one, so a device torn down meanwhile is not revived.
                        if (mBluetoothGatt != null) mBluetoothGatt = gatt;
                        if (mBluetoothGatt != null) {
                            // Drops services from an earlier discovery before discoverServices
                            // fills them again.
                            mBluetoothGattServices.clear();
                            mBluetoothGatt.connect();
                            mBluetoothGatt.discoverServices();
                            connecting = false;
                            discovering = true;
                            // Reset so that queued requests can be sent on the new connection.
                            inWriteOperation = false;
                            info = "discovering";
                        }
                        changed = true;
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("Bluetooth", " device " + id + " " + name + " is disconnected?!");
                if (mBluetoothGatt != null) {
                    if (connected || discovering|| connecting) {
                        info = "unreachable";
                        discovering = false;
                        connected = false;
                        inWriteOperation = false;
                        changed = true;
                    }
                }else {
                    if (connected || discovering || connecting) {
                        connecting = false;
                        connected = false;
                        discovering = false;
                        inWriteOperation = false;
                        info = "disconnected";
                        changed = true;
                    }
                    if(gatt != null) {
                        gatt.close();
                    }
                }
            }
            if(changed) {
                signalUpdate();
            }
        }

        /**
         * On success the device is marked discovered even if no decoder matches. For each decoder
         * in registration order, the first GATT service with the same UUID is wrapped. A
         * heart-rate match stops the search, so a device offering heart rate and cycling gets only
         * the heart-rate service, while one offering power and cycling gets both. On failure only
         * a log line is written, and discovering stays true.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            boolean changed = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                changed = true;
                discovered = true;
                readBattery();
                Log.i("Bluetooth", " device " + id + " " + name + " discovered");

                List<BluetoothGattService> gattServices = gatt.getServices();
                boolean added = false;
                for (BluetoothService ble_service : mBluetoothServices) {
                    boolean found = false;
                    for (BluetoothGattService service : gattServices) {
                        String serviceUuid = service.getUuid().toString();
                        if (ble_service.getUuid().equalsIgnoreCase(serviceUuid)) {
                            Log.i("BLE",  "GATT service added: "+ service.getUuid() + " count=" + mBluetoothGattServices.size() + " service="+ble_service.getName());
                            mBluetoothGattServices.add(new GattService(this, service, ble_service));
                            found = (ble_service == bluetoothHR);
                            added = true;
                            break;
                        }
                    }
                    if (found) {
                        Log.i("BLE",  "found HR, dont use other services");
                        break;
                    }
                }
                // In the normal path, set by onConnectionStateChange, the device becomes connected
                // once any service was wrapped. Otherwise an update is signalled only if something
                // was added.
                if (discovering) {
                    Log.i("Bluetooth", " device " + id + " " + name + " discovered 2");

                    if (mBluetoothGattServices.size() > 0) {
                        connected = true;
                        info = "connected";
                        resume();
                    }
                    discovering = false;
                } else {
                    Log.e("Bluetooth", "WHAT A WEIRD ISSUE HERE!");
                    changed = added;
                }
            } else {
                Log.i("Bluetooth", " device "+id+" "+ name +" discovering failed");
            }
            if(changed) {
                signalUpdate();
            }
        }

        /**
         * The status is not checked; any completion advances the queue.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            inWriteOperation = false;
            nextWriteOperation();
        }

        /**
         * Runs on a GATT binder thread. The outer method takes mLock and uses the handler to
         * reschedule the timeout.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            OnCharacteristicChanged(this, characteristic);
        }

        /**
         * A Battery Level value is read as one unsigned byte at offset 0, so 87 becomes "87%".
         * Every read completion, battery or not, clears the in-flight flag and sends the next
         * request.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            if(characteristic.getUuid().compareTo(Bluetooth.BATTERY_LEVEL)==0) {
                Integer battery_level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                if (battery_level != null) {
                    battery = String.format(Locale.ENGLISH, "%d%%", battery_level);
                    signalUpdate();
                }
            }
            inWriteOperation = false;
            nextWriteOperation();
        }
    }

    /**
     * Told after any change to device states or counts, from whichever thread caused it, scan or
     * GATT callbacks included.
     */
    public interface Listener {
        void onBluetoothUpdated();
    }
}
