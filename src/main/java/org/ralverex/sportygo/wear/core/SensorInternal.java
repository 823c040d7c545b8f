/*
 * Feeds heart rate, step count and running cadence from the device's built-in heart-rate and
 * step-counter sensors into a shared WorkoutData. Init and Start both run initSensors, which reads
 * two preferences, unregisters any held sensor whose preference is now off and registers missing
 * ones when BODY_SENSORS is granted. Stop unregisters both sensors and resets their values.
 * onSensorChanged routes each event by comparing its sensor with the held references. Start also
 * clears the step baseline, so the next step event becomes the new zero.
 */
package org.ralverex.sportygo.wear.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.general.LogService;
import org.ralverex.sportygo.wear.general.Preferences;

public class SensorInternal implements SensorEventListener {
    private final Context mCtx;
    private SensorManager mSensorManager = null;
    private Sensor mSensorHR = null;
    private Sensor mSensorSteps = null;
    private final WorkoutData mWorkoutData;

    /**
     * Time in milliseconds of the last cadence update; zero means no step event has arrived since
     * Start, so the next one sets the baseline.
     */
    private long mLastTime = 0;
    /**
     * Step-counter value at the first event after Start; reported steps are counted from it.
     */
    private int mStepsOffset = 0;
    private int mSteps = 0;
    /**
     * Smoothed cadence in steps per minute; NaN until the first window of more than 5 seconds
     * completes.
     */
    private float mCadence = Float.NaN;

    SensorInternal(final Context context, final WorkoutData wd) {
        mCtx = context;
        mWorkoutData = wd;
    }

    void Init() {
        initSensors();
    }

    void Start() {
        mLastTime = 0;
        mStepsOffset = 0;
        mSteps = 0;
        initSensors();
    }

    void Pause() {
    }

    void Stop() {
        if (mSensorHR != null) {
            mSensorManager.unregisterListener(this, mSensorHR);
            mWorkoutData.resetHR();
            mSensorHR = null;
        }

        if (mSensorSteps != null) {
            mSensorManager.unregisterListener(this, mSensorSteps);
            mWorkoutData.resetRunCadence();
            mSensorSteps = null;
        }
    }

    private void initSensors() { // see if sensors are available and register them
        final boolean sensor_hr = Preferences.isEnabled(mCtx, R.string.pref_internal_hr, true);
        final boolean sensor_steps = Preferences.isEnabled(mCtx, R.string.pref_internal_steps, true);

        // Releases a sensor that is held but now switched off in preferences, so the change takes
        // effect on the next Init or Start.
        if (!sensor_hr && (mSensorHR != null)) {
            mSensorManager.unregisterListener(this, mSensorHR);
            mWorkoutData.resetHR();
            mSensorHR = null;
        }

        if (!sensor_steps && (mSensorSteps != null)) {
            mSensorManager.unregisterListener(this, mSensorSteps);
            mWorkoutData.resetRunCadence();
            mSensorSteps = null;
        }

        // Returning here skips the permission check, so nothing is logged when both sensors are
        // disabled.
        if (!sensor_hr && !sensor_steps) return;

        if (mCtx.checkSelfPermission(Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_GRANTED) {
            if (mSensorManager == null)
                mSensorManager = (SensorManager) mCtx.getSystemService(Context.SENSOR_SERVICE);

            if (mSensorManager != null) {
                // Only sensors not already held are looked up, so repeated Init or Start calls do
                // not register the listener twice.
                if (sensor_hr && (mSensorHR == null)) {
                    mSensorHR = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);

                    if (mSensorHR != null)
                        mSensorManager.registerListener(this, mSensorHR, SensorManager.SENSOR_DELAY_UI);
                }
                if (sensor_steps && (mSensorSteps == null)) {
                    mSensorSteps = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

                    if (mSensorSteps != null)
                        mSensorManager.registerListener(this, mSensorSteps, SensorManager.SENSOR_DELAY_UI);
                }
            }
        } else
            LogService.log(mCtx, "Built-in HRM\nDon't have permission to use this sensor.");
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (event.sensor == mSensorHR) {
            // Only positive accuracy counts as a reading, truncated to int; no contact publishes
            // NO_VALUE, and other accuracies such as 0 leave the last value in place.
            if (event.accuracy > 0)
                mWorkoutData.setHR((int) event.values[0], "");
            else if (event.accuracy == SensorManager.SENSOR_STATUS_NO_CONTACT)
                mWorkoutData.setHR(WorkoutData.NO_VALUE,"");
        }

        if (event.sensor == mSensorSteps) {
            final int steps = (int)event.values[0];
            // Event timestamps are in nanoseconds; dividing by 1,000,000 gives milliseconds.
            final long time = event.timestamp / 1000000;

            if (mLastTime == 0) {
                mLastTime = time;
                mSteps = mStepsOffset = steps;
                mCadence = Float.NaN;
            } else {
                // Example: 40 new steps over 20000 ms give 60000*40/20000 = 120; with a previous
                // cadence of 160, smoothing gives 0.25*120 + 0.75*160 = 150.
                if (time > mLastTime + 5000) {
                    float cad = 60000f * (steps - mSteps) / (time - mLastTime);

                    if (!Float.isNaN(mCadence))
                        cad = 0.25f * cad + 0.75f * mCadence;
                    mCadence = cad;
                    mLastTime = time;
                    mSteps = steps;
                    mWorkoutData.setRunCadence(cad, "");
                }
            }
            // mSteps only advances at cadence updates, so the reported step total can lag the
            // sensor by up to one 5-second window.
            mWorkoutData.setSteps(mSteps - mStepsOffset,"");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
