/*
 * Holds the live state of one workout on the watch: timing, heart rate, speed, distance, altitude,
 * position, cadence, power and lap figures, fed by sensor callbacks and read by others through
 * public fields. Most sensor setters apply the same source rule (a named device wins over the
 * empty-named default source), update derived values such as averages, calories, elevation and
 * energy, and copy the value into a WorkoutExport. Every accepted change goes through setChanged,
 * which sets the changed flag and reports a data key to the DataChangeListener. sendChanges later
 * hands the whole object to the Listener, clears the flag and uploads the export. The lifecycle
 * calls init, start, pause, resume and stop drive the status flags and raise status triggers, and
 * start zeroes the totals.
 */
package org.ralverex.sportygo.wear.core;

import android.content.Context;

import org.ralverex.sportygo.wear.general.BatteryUsage;
import org.ralverex.sportygo.wear.general.Preferences;

/**
 * Implements Alert.Listener so that alerts raised by hrAlert can be passed on to whatever Listener
 * is currently set.
 */
public class WorkoutData implements Alert.Listener {

    /**
     * Keys passed to DataChangeListener.onDataChanged to say which kind of value changed.
     * DATA_OTHER, the empty key, covers everything without its own key, such as battery, position,
     * calories and laps.
     */
    static final String DATA_HR = "hr";
    static final String DATA_SPEED = "speed";
    static final String DATA_DISTANCE = "distance";
    static final String DATA_TIME = "duration";
    static final String DATA_RUNCADENCE = "runcadence";
    static final String DATA_CRANKCADENCE = "crankcadence";
    static final String DATA_WHEELCADENCE = "wheelcadence";
    static final String DATA_POWER = "power";
    static final String DATA_OTHER = "";

    public static final String UNKNOWN = "Unknown";
    public static final String RUNNING = "Running";
    public static final String WALKING = "Walking";
    public static final String HIKING = "Hiking";
    public static final String NORDIC_SKI = "Nordic Ski";
    public static final String ALPINE_SKI = "Alpine Ski";
    public static final String SNOWBOARD = "Snowboard";
    public static final String CYCLING = "Cycling";
    public static final String ROWING = "Rowing";
    public static final String TREADMILL = "Treadmill";
    public static final String INDOOR = "Indoor";
    public static final String SPINBIKE = "Spinbike";
    public static final String SWIMMING = "Swimming";

    /**
     * The empty device name marks the default source. Every setter that checks devices accepts a
     * value from a named device at any time, but accepts a value from the default source only
     * while no named device is current. Each reset method restores this name, which lets the
     * default source in again.
     */
    public static final String DEVICE_DEFAULT = "";

    public static final float MINIMUM_LOCATION_ACCURACY = 100f;
    public static final float MINIMUM_SPEED = 0.75f;
    public static final int MINIMUM_DATA_AGE_IN_SEC = 180;
    private static final float ELEVATION_MINIMUM = 1.2f;
    private static final float ALTITUDE_FILTER = 0.975f;

    /**
     * Stored in hr, hrMin and hrMax while no heart rate is known. setHR treats any hrMin or hrMax
     * at or below zero as unset.
     */
    public static final int NO_VALUE = -1;

    private Listener mListener = null;
    private DataChangeListener mDataChangeListener = null;

    /**
     * Set by every accepted update and cleared only by sendChanges, so it shows whether there is
     * unsent data since the last push to the Listener.
     */
    boolean changed = false;

    private final WorkoutExport mWorkoutExport = new WorkoutExport();

    public String type = RUNNING;
    public float age = 40;
    public float weight = 80;
    public float height = 190;
    public boolean male = true;

    /**
     * mhr is the reference for hrRel, which is the current heart rate as a percent of this value.
     */
    public float rhr = 50;
    public float mhr = 180;
    /**
     * startTime stays 0 until the first start, and tick does nothing before then. lastTime is the
     * moment up to which elapsed time has already been handled by tick, pause or stop.
     */
    public long startTime = 0;
    public long milliSeconds = 0;
    public boolean initializing = false;
    public boolean started = false;
    public boolean paused = false;
    private long lastTime = 0;

    public int hr = NO_VALUE;
    public int hrMin = NO_VALUE;
    public int hrMax = NO_VALUE;
    public String hrDevice = DEVICE_DEFAULT;
    /**
     * Time of the last calorie step. addCalories credits the minutes since this moment, and start
     * and resume move it forward so that a pause is never credited.
     */
    private long lastHR = 0;

    public Alert hrAlert = new Alert("HR Alert");
    public float hrRel = Float.NaN;
    public float hrAverage = Float.NaN;
    private final AvgFloat mHRAverage = new AvgFloat();

    public int batteryPercent = -1;
    public float batteryUsage = Float.NaN;
    public boolean bluetoothUsing = false;
    public int bluetoothWanted = 0;
    public int bluetoothConnected = 0;

    public float altitude = Float.NaN;
    public float altitudeFiltered = Float.NaN;
    public float elevationGain = Float.NaN;
    public float elevationLoss = Float.NaN;
    /**
     * Reference altitude for elevation counting. Gain or loss is booked only once the filtered
     * altitude has moved more than ELEVATION_MINIMUM away from it.
     */
    private float elevationLastAltitude = Float.NaN;
    public float speed = Float.NaN;
    public float speedAverage = Float.NaN;
    private final AvgFloat mSpeedAverage = new AvgFloat();

    public float distance = Float.NaN;
    /**
     * Device reading taken as the zero point. distance is the current reading minus this value, so
     * a sensor's running total starts at 0 for this workout.
     */
    public float distanceStarted = Float.NaN;
    public float calories = Float.NaN;

    /**
     * Time of the last speed-driven activity update. activeSeconds adds up the time between
     * updates while isActive was true.
     */
    public long lastAction = 0;
    public boolean isActive = false;
    public float activeSeconds = 0;

    public String speedDevice = DEVICE_DEFAULT;
    public String distanceDevice = DEVICE_DEFAULT;
    public String altitudeDevice = DEVICE_DEFAULT;

    public float altitudeCorrection = 0;
    public float caloriesCorrection = 0.5f;

    public boolean using_gps_distance = false;
    public boolean using_gps_speed = false;

    public boolean locationActive = false;
    public boolean locationValid = false;
    public double lat = Double.NaN;
    public double lon = Double.NaN;
    public float locationAccuracy = Float.NaN;
    public long locationTimestamp = 0;
    public int satCount = 0;
    public int satUsed = 0;
    public boolean satFix = false;
    public float satQuality = 0;

    public float runcadence = Float.NaN;
    /**
     * Cleared through setRunCadenceInSPM. While it is false, setRunCadence doubles the incoming
     * value.
     */
    public boolean runcadenceOriginInSPM = true; // Some bluetooth sensors return strides or steps per minute
    public float power = Float.NaN;
    public float powerAverage = Float.NaN;
    private final AvgFloat mPowerAverage = new AvgFloat();
    /**
     * Time up to which power has been added into powerHour. It is reset by start and resume so
     * that time spent paused is not counted.
     */
    private long mLastPowerTime = 0;
    public float powerHour = Float.NaN;
    public int steps = 0;

    public float groundContactTime = Float.NaN;
    public float verticalOscillation = Float.NaN;
    public float formPower = Float.NaN;
    public float legSpringStiffness = Float.NaN;
    public String strydInfo = "";
    public String runcadenceDevice = DEVICE_DEFAULT;
    public String powerDevice = DEVICE_DEFAULT;
    public String stepsDevice = DEVICE_DEFAULT;

    public float crankcadence = Float.NaN;
    public float wheelcadence = Float.NaN;
    /**
     * Stays NaN until it is set. While it is NaN, setWheelCadence stores the cadence only and
     * derives no speed or distance.
     */
    public float wheelDiameter = Float.NaN;
    /**
     * Factor applied to speed and distance values that come from a power meter.
     */
    public float strideCorrection = 1;
    /**
     * Time of the previous wheel-cadence value. It is used to work out the time step for the
     * distance added from wheel speed.
     */
    private long lastWheelCadence = 0;
    public String crankcadenceDevice = DEVICE_DEFAULT;
    public String wheelcadenceDevice = DEVICE_DEFAULT;

    public String recentLap = "";
    public float recentLapTime = Float.NaN;
    public float recentLapSpeed = Float.NaN;
    public float recentLapHR = Float.NaN;
    public float recentLapPower = Float.NaN;
    public String currentLap = "";
    public float currentLapTime = Float.NaN;
    public float currentLapSpeed = Float.NaN;
    public float currentLapHR = Float.NaN;
    public float currentLapPower = Float.NaN;

    /**
     * Cause codes for Listener.onTrigger: a lifecycle or status change, a change in Bluetooth
     * connection counts, and totals zeroed at start.
     */
    public static final int TRIGGER_STATUS = 1;
    public static final int TRIGGER_BLUETOOTH = 2;
    public static final int TRIGGER_ZERO = 3;

    WorkoutData() {
        hrAlert.setListener(this); // Forward to Listener class
    }

    public interface Listener {
        void onChanged(WorkoutData wo);

        void onTrigger(WorkoutData wo, int cause);

        void onAlertMin(Alert alert, String value);

        void onAlertMax(Alert alert, String value);
    }

    public interface DataChangeListener {
        void onDataChanged(String key);
    }

    public void onAlertMin(Alert alert, String value) {
        if (mListener != null) {
            mListener.onAlertMin(alert, value);
        }
    }

    public void onAlertMax(Alert alert, String value) {
        if (mListener != null) {
            mListener.onAlertMax(alert, value);
        }
    }

    /**
     * Setting a non-null listener at once sends it a status trigger and the full current state, so
     * it does not have to wait for the next change to show anything.
     */
    void setListener(Listener listener) {
        mListener = listener;
        if (mListener != null) {
            mListener.onTrigger(this, TRIGGER_STATUS);
            mListener.onChanged(this);
        }
    }

    void setDataChangeListener(DataChangeListener listener) {
        mDataChangeListener = listener;
    }

    private void setChanged(String key) {
        changed = true;
        if (mDataChangeListener != null) {
            mDataChangeListener.onDataChanged(key);
        }
    }

    private void signalTrigger(int cause) {
        if (mListener != null) {
            mListener.onTrigger(this, cause);
        }
    }

    /**
     * The Listener is notified whether or not anything has changed. The export upload runs after
     * the flag is cleared.
     */
    void sendChanges(Context context) {
        if (mListener != null) {
            mListener.onChanged(this);
        }
        changed = false;
        mWorkoutExport.upload(context);
    }

    /**
     * Clears all accumulated totals at start. hrMin and hrMax begin from the current reading,
     * which may be NO_VALUE, and recentLapTime is set back to NaN while the other lap fields keep
     * their values.
     */
    private void zeroData() {
        mHRAverage.reset();
        mSpeedAverage.reset();
        mPowerAverage.reset();
        hrMin = hrMax = hr;

        elevationGain = 0;
        elevationLoss = 0;
        elevationLastAltitude = Float.NaN;

        distance = 0;
        distanceStarted = Float.NaN;
        calories = 0;
        activeSeconds = 0;

        powerHour = 0;

        recentLapTime = Float.NaN;
        recentLap = "";
        currentLap = "";
        signalTrigger(TRIGGER_ZERO);
    }

    public void setAverageSpan(long span) {
        mHRAverage.setAverageSpan(span);
        mPowerAverage.setAverageSpan(span);
        mSpeedAverage.setAverageSpan(span);
    }

    /**
     * Changes only when the type really differs. Cycling and Spinbike export speed in the
     * preferred speed unit, and every other type uses the pace unit.
     */
    public void setType(Context context, String newType) {
        if (!type.equals(newType)) {
            type = newType;
            setChanged(DATA_OTHER);
            boolean speedInKmH = type.equals(CYCLING) || type.equals(SPINBIKE);
            mWorkoutExport.setSpeedUnit( speedInKmH ? Preferences.getSpeedUnit(context) :
                    Preferences.getPaceUnit(context) );
        }
    }

    public boolean isIndoor() {
        return type != null && (type.equals(INDOOR) || type.equals(TREADMILL) || type.equals(SPINBIKE));
    }

    /**
     * Re-reads the unit and GPS-source preferences. It runs on init and on start, so a preference
     * change made earlier takes effect no later than the next start.
     */
    void updatePrefs(Context context) {
        mWorkoutExport.setDistanceUnit(Preferences.getDistanceUnit(context));
        boolean speedInKmH = type.equals(CYCLING) || type.equals(SPINBIKE);
        mWorkoutExport.setSpeedUnit( speedInKmH ? Preferences.getSpeedUnit(context) :
                Preferences.getPaceUnit(context) );
        using_gps_distance = Preferences.usingGPSforDistance(context);
        using_gps_speed = Preferences.usingGPSforSpeed(context);
    }


    /**
     * Enters a preparing phase before start. It is ignored while already preparing or running.
     * start clears initializing again, and so do uninit and stop.
     */
    void init(Context context) {
        if (!initializing && !started) {
            initializing = true;
            updatePrefs(context);
            signalTrigger(TRIGGER_STATUS);
        }
    }

    void uninit() {
        if (initializing) {
            initializing = false;
            signalTrigger(TRIGGER_STATUS);
        }
    }

    /**
     * All timing marks are set to the same moment before zeroData runs, so the first tick, calorie
     * step and power integration each measure from the start.
     */
    void start(Context context) {
        if (!started) {
            long ts = System.currentTimeMillis();
            lastHR = startTime = lastTime = mLastPowerTime = ts;
            milliSeconds = 0;
            zeroData();
            initializing = false;
            started = true;
            paused = false;
            updatePrefs(context);
            setChanged(DATA_TIME);
            signalTrigger(TRIGGER_STATUS);
        }
    }

    /**
     * lastTime moves forward even while paused, so time spent paused is skipped and not added on
     * resume. Example: 1000 ms since the last tick while running adds 1000 to milliSeconds, and
     * the same gap while paused adds nothing.
     */
    void tick() {
        if (startTime != 0) {
            long ts = System.currentTimeMillis();
            if (ts > lastTime) {
                int diff = (int) (ts - lastTime);
                lastTime = ts;
                if (!paused) {
                    milliSeconds += diff;
                    mWorkoutExport.setSecs((int) (milliSeconds / 1000));
                    setChanged(DATA_TIME);
                }
            }
        }
    }

    /**
     * Books the running time up to now before setting paused, because tick adds nothing once
     * paused is true.
     */
    void pause() {
        if (!paused) {
            long ts = System.currentTimeMillis();
            milliSeconds += (ts - lastTime);
            lastTime = ts;
            paused = true;
            mWorkoutExport.setSecs((int) (milliSeconds / 1000));
            setChanged(DATA_TIME);
            signalTrigger(TRIGGER_STATUS);
        }
    }

    /**
     * Moves every interval mark to now, so that calories, power-hours and active seconds do not
     * count the paused span.
     */
    void resume() {
        if (paused) {
            long ts = System.currentTimeMillis();
            lastHR = lastTime = mLastPowerTime = lastAction = ts;
            paused = false;
            setChanged(DATA_TIME);
            signalTrigger(TRIGGER_STATUS);
        }
    }

    /**
     * Adds the last running interval only when not paused, because pause has already booked time
     * up to the moment it was called.
     */
    void stop() {
        if (started) {
            long ts = System.currentTimeMillis();
            if (!paused) {
                long diff = ((int) (ts - lastTime));
                milliSeconds += diff;
                mWorkoutExport.setSecs((int) (milliSeconds / 1000));
            }
            lastTime = ts;
            started = false;
            initializing = false;
            setChanged(DATA_TIME);
            signalTrigger(TRIGGER_STATUS);
        }
    }

    /**
     * These getters return 0 in place of negative time or NaN totals, for readers that need a
     * plain number.
     */
    public double getTotalTimeSeconds() {
        return milliSeconds > 0 ? (double) milliSeconds / 1000.0 : 0.0;
    }

    public double getDistanceMeters() {
        return Float.isNaN(distance) ? 0.0f : distance;
    }

    public double getCalories() {
        return Float.isNaN(calories) ? 0.0 : calories;
    }

    void setBatteryUsage(BatteryUsage usage) {
        if (batteryPercent != usage.mPercent || batteryUsage != usage.mUsageRecent) {
            batteryPercent = usage.mPercent;
            batteryUsage = usage.mUsageRecent;
            setChanged(DATA_OTHER);
        }
    }

    /**
     * Any change to the three Bluetooth values marks the data changed and also raises
     * TRIGGER_BLUETOOTH.
     */
    void setBluetoothStates(boolean using, int wanted, int connected) {
        if (using != bluetoothUsing || wanted != bluetoothWanted ||
                connected != bluetoothConnected) {
            bluetoothUsing = using;
            bluetoothWanted = wanted;
            bluetoothConnected = connected;
            setChanged(DATA_OTHER);
            signalTrigger(TRIGGER_BLUETOOTH);
        }
    }

    /**
     * The local changed hides the field; the field is set only through setChanged. Calories are
     * added on every call while the workout runs, even when the reading itself is rejected by the
     * device rule.
     */
    void setHR(int val, String device) {
        boolean changed = false;
        if (!device.equals(DEVICE_DEFAULT) || hrDevice.equals(DEVICE_DEFAULT)) {
            if (hr != val || !hrDevice.equals(device)) {
                changed = true;
                hr = val;
                if (hrMin > hr || hrMin <= 0) {
                    hrMin = hr;
                }
                if (hrMax < hr || hrMax <= 0) {
                    hrMax = hr;
                }
                // The integer hr * 100 is divided by the float mhr. Example: hr 144 with mhr 180
                // gives 14400 / 180 = 80 percent.
                hrRel = mhr > 0 ? (hr * 100) / mhr : Float.NaN;
                hrDevice = device;
                mWorkoutExport.setHR(hr, device);
            }
            // Only positive readings feed the running average, which is keyed by the current
            // distance.
            if (hr > 0) {
                mHRAverage.set(hr, distance);
                if (hrAverage != mHRAverage.average) {
                    changed = true;
                    hrAverage = mHRAverage.average;
                }
            }
            if (changed) {
                setChanged(DATA_HR);
            }
        }
        if (started && !paused) {
            addCalories();
        }
    }

    /**
     * Clears the heart rate and its average and hands the heart-rate source back to the default
     * device. hrMin and hrMax keep their values.
     */
    void resetHR() {
        if (hr != NO_VALUE || !hrDevice.equals(DEVICE_DEFAULT)) {
            hr = NO_VALUE;
            hrRel = Float.NaN;
            hrDevice = DEVICE_DEFAULT;
            hrAverage = Float.NaN;
            mHRAverage.reset();
            mWorkoutExport.setHR(hr, hrDevice);
            setChanged(DATA_HR);
        }
    }

    /**
     * Credits kcal for the minutes since lastHR, using hr clamped to 90..150, body weight and age,
     * then scales the result by caloriesCorrection. lastHR moves forward even when no heart rate
     * is known, so that time is never credited. Example (male, hr 120, 80 kg, age 40, 1 minute):
     * (-55.0969 + 75.708 + 15.904 + 8.068) / 4.184 ≈ 10.66 kcal, and with the default factor of
     * 0.5 that adds 5.33.
     */
    private void addCalories() {
        double minutes;

        long ts = System.currentTimeMillis();
        minutes = (ts - lastHR) / (60.0 * 1000.0);
        lastHR = ts;

        if (hr > 0) {
            double kcal;
            double temphr = hr;
            temphr = Math.max(temphr, 90);
            temphr = Math.min(temphr, 150);
            if (male) { //Are you a man or a woman?
                kcal = ((-55.0969 + 0.6309 * temphr + 0.1988 * weight + 0.2017 * age)
                        / 4.184 * minutes);
            } else {
                kcal = ((-20.4022 + 0.4472 * temphr - 0.1263 * weight + 0.074 * age)
                        / 4.184 * minutes);
            }
            if (kcal > 0) {
                calories += (kcal * caloriesCorrection);
                setChanged(DATA_OTHER);
            }
        }
    }

    /**
     * A value from a power meter is taken only when using_gps_speed is true. All other sources
     * pass this check. Such values are scaled by strideCorrection before the device rule is
     * applied.
     */
    void setSpeed(float val, String device, boolean fromPowerMeter) {
        if (using_gps_speed || !fromPowerMeter) {
            if (fromPowerMeter && !Float.isNaN(val)) {
                val *= strideCorrection;
            }
            if (!device.equals(DEVICE_DEFAULT) || speedDevice.equals(DEVICE_DEFAULT)) {
                mSpeedAverage.set(val, distance);
                float avg;
                // In overall mode the average is total distance over whole seconds: 1000 m after
                // 250 s gives 4 m/s, and before the first full second it is NaN.
                if (mSpeedAverage.isOverall()) {
                    long nSecs = milliSeconds / 1000;
                    avg = nSecs > 0 ? distance / nSecs : Float.NaN;
                } else {
                    avg = mSpeedAverage.average;
                }
                // Every accepted speed updates the active-time bookkeeping. Only a positive,
                // non-NaN speed counts as active.
                setActiveState(!Float.isNaN(val) && val > 0);
                if (speed != val || speedAverage != avg || !speedDevice.equals(device)) {
                    speed = val;
                    speedAverage = avg;
                    speedDevice = device;
                    mWorkoutExport.setSpeed(val, device);
                    setChanged(DATA_SPEED);
                }
            }
        }
    }

    /**
     * Only a device change, or a missing baseline, sets the zero point again. A new device
     * therefore restarts the reported distance from 0. Example: first reading 5230 gives 0, and a
     * later 5330 gives 100.
     */
    void setDistance(float val, String device, boolean fromPowerMeter) {
        if (using_gps_distance || !fromPowerMeter) {
            if (!Float.isNaN(val) && fromPowerMeter) {
                val *= strideCorrection;
            }
            boolean modified = !distanceDevice.equals(device);
            if ((distance != val || modified) && (!device.equals(DEVICE_DEFAULT) || distanceDevice.equals(DEVICE_DEFAULT))) {
                if (modified || Float.isNaN(distanceStarted)) {
                    distanceStarted = val;
                }
                distance = val - distanceStarted;
                distanceDevice = device;
                mWorkoutExport.setDistance(distance, device);
                setChanged(DATA_DISTANCE);
            }
        }
    }

    /**
     * altitudeFiltered is an exponential filter that keeps 97.5% of the old value: old 100 with a
     * new 110 gives 100.25. The first value, or the first after zeroData, sets the elevation
     * reference directly.
     */
    void setAltitude(float val, String device) {
        float alt = val + altitudeCorrection;
        if (!device.equals(DEVICE_DEFAULT) || altitudeDevice.equals(DEVICE_DEFAULT)) {
            if (Float.isNaN(altitudeFiltered)) {
                altitudeFiltered = alt;
                elevationLastAltitude = alt;
            } else {
                altitudeFiltered = (altitudeFiltered * ALTITUDE_FILTER) + (alt * (1f - ALTITUDE_FILTER));
            }
            if (Float.isNaN(elevationLastAltitude)) {
                elevationLastAltitude = altitudeFiltered;
            }
            // While not running, the reference follows the filtered altitude, so no gain or loss
            // builds up. While running, movements of 1.2 m or less are ignored until they add up.
            // elevationLoss collects the negative steps, so it grows downwards from 0.
            if (started && !paused) {
                float dH = altitudeFiltered - elevationLastAltitude;
                if (Math.abs(dH) > ELEVATION_MINIMUM) {
                    if (dH > 0) {
                        elevationGain += dH;
                    } else {
                        elevationLoss += dH;
                    }
                    elevationLastAltitude = altitudeFiltered;
                }
            } else {
                elevationLastAltitude = altitudeFiltered;
            }
            altitude = alt;
            altitudeDevice = device;
            setChanged(DATA_OTHER);
        }
    }

    /**
     * Time since lastAction is added only if the previous state was active, so an idle stretch
     * that ends in movement is not counted. Example: active at 10 s and called again at 12 s adds
     * 2 s, then lastAction moves to 12 s.
     */
    private void setActiveState(boolean newIsActive) {
        float dt = 0;
        long curTime = System.currentTimeMillis();
        boolean modified = false;
        if (isActive && lastAction > 0) {
            dt = (curTime - lastAction) / 1000.0f; // dT in seconds
            activeSeconds += dt;
            modified = true;
            mWorkoutExport.setActiveSecs((int) activeSeconds);
        }
        if (isActive != newIsActive) {
            isActive = newIsActive;
            modified = true;
        }
        lastAction = curTime;
        if (modified) {
            setChanged(DATA_OTHER);
        }
    }

    /**
     * Clearing speed also ends the active state, booking any active time up to now.
     */
    void resetSpeed() {
        if (!Float.isNaN(speed) || !speedDevice.equals(DEVICE_DEFAULT)) {
            speed = Float.NaN;
            speedAverage = Float.NaN;
            mSpeedAverage.reset();
            speedDevice = DEVICE_DEFAULT;
            mWorkoutExport.setSpeed(speed, speedDevice);
            setActiveState(false);
            setChanged(DATA_SPEED);
        }
    }

    void resetDistance() {
        if (!Float.isNaN(distance) || !distanceDevice.equals(DEVICE_DEFAULT)) {
            distance = Float.NaN;
            distanceStarted = Float.NaN;
            distanceDevice = DEVICE_DEFAULT;
            mWorkoutExport.setDistance(distance, distanceDevice);
            setChanged(DATA_DISTANCE);
        }
    }

    void setSatQuality(boolean fix, float hdop) {
        if (satQuality != hdop || satFix != fix) {
            satQuality = hdop;
            satFix = fix;
            setChanged(DATA_OTHER);
        }
    }

    void setSatInfo(boolean enable, int count, int used) {
        if (locationActive != enable || satCount != count || satUsed != used) {
            locationActive = enable;
            satCount = count;
            satUsed = used;
            setChanged(DATA_OTHER);
        }
    }

    /**
     * Only a change in latitude, longitude or accuracy is recorded. A new timestamp or valid flag
     * alone leaves everything as it was.
     */
    void setPosition(double newLat, double newLon, float accuracy, long timestamp, boolean valid) {
        if (lat != newLat || lon != newLon || locationAccuracy != accuracy) {
            lat = newLat;
            lon = newLon;
            locationAccuracy = accuracy;
            locationTimestamp = timestamp;
            locationValid = valid;
            setChanged(DATA_OTHER);
        }
    }

    /**
     * The timestamp and valid flag are cleared on every call. The coordinates are cleared, and a
     * change reported, only when at least one of them is still set.
     */
    void resetPosition() {
        locationTimestamp = 0;
        locationValid = false;
        if (!Double.isNaN(lat) || !Double.isNaN(lon) || !Double.isNaN(locationAccuracy)) {
            lat = lon = locationAccuracy = Float.NaN;
            setChanged(DATA_OTHER);
        }
    }

    public void setRunCadenceInSPM(boolean spm) {
        runcadenceOriginInSPM = spm;
    }

    /**
     * The change test compares the raw value against the stored value, which has been doubled for
     * sensors that do not report in steps per minute. The exported cadence is truncated to an int.
     */
    void setRunCadence(float val, String device) {
        if ((runcadence != val || !runcadenceDevice.equals(device)) && (!device.equals(DEVICE_DEFAULT) || runcadenceDevice.equals(DEVICE_DEFAULT))) {
            runcadence = val;
            if (!runcadenceOriginInSPM) {
                runcadence *= 2;
            }
            runcadenceDevice = device;
            mWorkoutExport.setRunCadence((int) runcadence, runcadenceDevice);
            setChanged(DATA_RUNCADENCE);
        }
    }

    /**
     * Energy is integrated with the previous power level over the time since the last step, in
     * watt-hours: 250 W held for 2 s adds 250 × 2000 / 3 600 000 ≈ 0.139. The first value after a
     * NaN power only starts the integration.
     */
    void setPower(float val, String device) {
        if (!device.equals(DEVICE_DEFAULT) || powerDevice.equals(DEVICE_DEFAULT)) {
            mPowerAverage.set(val, distance);
            if (!Float.isNaN(power)) {
                long ts = System.currentTimeMillis();
                powerHour += (power * (ts - mLastPowerTime)) / (1000.0f * 3600.0f);
                mLastPowerTime = ts;
            }
            if (power != val || powerAverage != mPowerAverage.average || !powerDevice.equals(device)) {
                power = val;
                powerAverage = mPowerAverage.average;
                powerDevice = device;
                mWorkoutExport.setPower(power, device);
                setChanged(DATA_POWER);
            }
        }
    }

    /**
     * A step count is stored and reported here, but it is not copied into the export.
     */
    void setSteps(int val, String device) {
        if ((steps != val || !stepsDevice.equals(device)) && (!device.equals(DEVICE_DEFAULT) || stepsDevice.equals(DEVICE_DEFAULT))) {
            steps = val;
            stepsDevice = device;
            setChanged(DATA_OTHER);
        }
    }

    void resetRunCadence() {
        if (!Float.isNaN(runcadence) || !runcadenceDevice.equals(DEVICE_DEFAULT)) {
            runcadence = Float.NaN;
            runcadenceDevice = DEVICE_DEFAULT;
            mWorkoutExport.setRunCadence((int) runcadence, runcadenceDevice);
            setChanged(DATA_RUNCADENCE);
        }
    }

    void resetPower() {
        if (!Float.isNaN(power) || !powerDevice.equals(DEVICE_DEFAULT)) {
            power = Float.NaN;
            powerDevice = DEVICE_DEFAULT;
            powerAverage = Float.NaN;
            mPowerAverage.reset();
            mWorkoutExport.setPower(power, powerDevice);
            setChanged(DATA_POWER);
        }
    }

    /**
     * strydInfo is updated only along with a change in one of the four numbers, so a new info text
     * on its own is dropped.
     */
    void setStrydValues(float gct, float vo, float fp, float lss, String info) {
        if (groundContactTime != gct || verticalOscillation != vo || formPower != fp || legSpringStiffness != lss) {
            groundContactTime = gct;
            verticalOscillation = vo;
            formPower = fp;
            legSpringStiffness = lss;
            strydInfo = info;
            setChanged(DATA_OTHER);
        }
    }

    void setCrankCadence(float val, String device) {
        if ((crankcadence != val || !crankcadenceDevice.equals(device)) && (!device.equals(DEVICE_DEFAULT) || crankcadenceDevice.equals(DEVICE_DEFAULT))) {
            crankcadence = val;
            crankcadenceDevice= device;
            mWorkoutExport.setCrankCadence((int) crankcadence, device);
            setChanged(DATA_CRANKCADENCE);
        }
    }

    /**
     * With the diameter in millimetres and the cadence in revolutions per minute, diameter ×
     * cadence × π / 60000 gives metres per second: 700 × 90 × π / 60000 ≈ 3.30. Speed and distance
     * are passed on under the wheel device that was current before this call.
     */
    void setWheelCadence(float val, String device) {
        if (!device.equals(DEVICE_DEFAULT) || wheelcadenceDevice.equals(DEVICE_DEFAULT)) {
            long now = System.currentTimeMillis();
            if (!Float.isNaN(wheelDiameter) && !Float.isNaN(val)) {
                float speedMs = wheelDiameter * val * (float) Math.PI / 60000.0f;
                setSpeed(speedMs, wheelcadenceDevice, false);
                // The first cadence value only records its timestamp. From the second value on,
                // speed × seconds since the previous value is added to the distance: 3.30 m/s
                // after 1 s adds 3.30 m.
                if (!Float.isNaN(wheelcadence)) {
                    float dT = (now - lastWheelCadence) / 1000.0f;
                    // setDistance takes the distance since the device's first value: add the part it subtracts
                    setDistance((Float.isNaN(distanceStarted) ? 0 : distanceStarted) + distance + speedMs * dT, wheelcadenceDevice, false);
                }
            }
            lastWheelCadence = now;
            // The distance grows with every value; a changed cadence is announced
            if (wheelcadence != val || !wheelcadenceDevice.equals(device)) {
                wheelcadence = val;
                wheelcadenceDevice = device;
                mWorkoutExport.setWheelCadence((int) wheelcadence, device);
                setChanged(DATA_WHEELCADENCE);
            }
        }
    }

    /**
     * The cadence reset methods export NaN cast to int, which is 0 in Java.
     */
    void resetCrankCadence() {
        if (!Float.isNaN(crankcadence) || !crankcadenceDevice.equals(DEVICE_DEFAULT)) {
            crankcadence = Float.NaN;
            crankcadenceDevice = DEVICE_DEFAULT;
            mWorkoutExport.setCrankCadence((int) crankcadence, crankcadenceDevice);
            setChanged(DATA_CRANKCADENCE);
        }
    }

    void resetWheelCadence() {
        if (!Float.isNaN(wheelcadence) || !wheelcadenceDevice.equals(DEVICE_DEFAULT)) {
            wheelcadence = Float.NaN;
            wheelcadenceDevice = DEVICE_DEFAULT;
            mWorkoutExport.setWheelCadence((int) wheelcadence, wheelcadenceDevice);
            setChanged(DATA_WHEELCADENCE);
        }
    }

    /**
     * Holds the last finished lap and its text. Any field that differs replaces all five and
     * reports a DATA_OTHER change.
     */
    void setRecentLap(float time, float speed, float hr, float power, String text) {
        if (time != recentLapTime || speed != recentLapSpeed || hr != recentLapHR || power != recentLapPower || !text.equals(recentLap)) {
            recentLapTime = time;
            recentLapSpeed = speed;
            recentLapHR = hr;
            recentLapPower = power;
            recentLap = text;
            setChanged(DATA_OTHER);
        }
    }

    /**
     * The same rule for the lap in progress. It is refreshed whenever its time, averages or text
     * change.
     */
    void setCurrentLap(float time, float speed, float hr, float power, String text) {
        if (currentLapTime != time || speed != currentLapSpeed || hr != currentLapHR || power != currentLapPower || !text.equals(currentLap)) {
            currentLapTime = time;
            currentLapSpeed = speed;
            currentLapHR = hr;
            currentLapPower = power;
            currentLap = text;
            setChanged(DATA_OTHER);
        }
    }
}
