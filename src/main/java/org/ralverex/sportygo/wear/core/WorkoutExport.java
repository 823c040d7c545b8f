/*
 * Collects the latest workout readings, with the name of the device that supplied each one, into a
 * single data map under the "/export" path and pushes it to the paired phone through the Wearable
 * data client. Each setter writes keys into the shared map and raises a changed flag. upload sends
 * the map only when that flag is set, then clears it. The crank and wheel cadence setters store
 * nothing.
 */
package org.ralverex.sportygo.wear.core;

import android.content.Context;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

public class WorkoutExport {
    WorkoutExport() {
    }

    // Push data to the phone
    private boolean mChanged = false;
    /**
     * PATH is a compile-time constant, so it already holds "/export" when this instance field is
     * initialised, even though it is declared further down.
     */
    private final PutDataMapRequest mDataMapRequest = PutDataMapRequest.create(PATH);
    /**
     * This is the request's own map, so setters edit exactly what upload sends. Entries are never
     * removed, so each put carries every key set so far.
     */
    private final DataMap mDataMap = mDataMapRequest.getDataMap();

    // This is our phone communication path
    public static final String PATH = "/export";

    // Our wear export arguments
    public static final String ARG_DISTANCE = "distance";
    public static final String ARG_SPEED = "speed";
    public static final String ARG_HR = "hr";
    public static final String ARG_SPM = "spm";
    public static final String ARG_SECS = "secs";
    public static final String ARG_POWER = "power";
    public static final String ARG_ACTIVESECS = "activesecs";

    public static final String ARG_DISTANCE_DEVICE = "distance_device";
    public static final String ARG_SPEED_DEVICE = "speed_device";
    public static final String ARG_HR_DEVICE = "hr_device";
    public static final String ARG_SPM_DEVICE = "spm_device";
    public static final String ARG_POWER_DEVICE = "power_device";
    public static final String ARG_SPEED_UNIT = "speed_unit";
    public static final String ARG_DISTANCE_UNIT = "distance_unit";

    {
        // Runs before the constructor body and marks every later put from this request as urgent,
        // so it is delivered without the usual delay.
        mDataMapRequest.setUrgent();
    }

    // Upload data
    public void upload(Context context) {
        if(mChanged && mDataMapRequest != null) {
            // The flag is cleared before sending, so repeated calls with no new values send
            // nothing until a setter marks a change again.
            mChanged = false;
            Wearable.getDataClient(context).putDataItem(mDataMapRequest.asPutDataRequest());
        }
    }

    // Setters
    void setHR(int hr, String device) {
        if(mDataMap != null) {
            // Each reading is stored with its source device name under a paired key. The other
            // two-argument setters follow the same pattern.
            mDataMap.putInt(ARG_HR, hr);
            mDataMap.putString(ARG_HR_DEVICE, device);
            mChanged = true;
        }
    }

    void setRunCadence(int spm, String device) {
        if(mDataMap != null) {
            mDataMap.putInt(ARG_SPM, spm);
            mDataMap.putString(ARG_SPM_DEVICE, device);
            mChanged = true;
        }
    }

    void setSecs(int sec) {
        if(mDataMap != null) {
            mDataMap.putInt(ARG_SECS, sec);
            mChanged = true;
        }
    }

    void setActiveSecs(int sec) {
        if(mDataMap != null) {
            mDataMap.putInt(ARG_ACTIVESECS, sec);
            mChanged = true;
        }
    }

    void setSpeed(float speed, String device) {
        if(mDataMap != null) {
            mDataMap.putFloat(ARG_SPEED, speed);
            mDataMap.putString(ARG_SPEED_DEVICE, device);
            mChanged = true;
        }
    }

    void setDistance(float distance, String device) {
        if(mDataMap != null) {
            mDataMap.putFloat(ARG_DISTANCE, distance);
            mDataMap.putString(ARG_DISTANCE_DEVICE, device);
            mChanged = true;
        }
    }

    void setSpeedUnit(String speed_unit) {
        if(mDataMap != null) {
            mDataMap.putString(ARG_SPEED_UNIT, speed_unit);
            mChanged = true;
        }
    }

    void setDistanceUnit(String distance_unit) {
        if(mDataMap != null) {
            mDataMap.putString(ARG_DISTANCE_UNIT, distance_unit);
            mChanged = true;
        }
    }

    void setPower(float power, String device) {
        if(mDataMap != null) {
            mDataMap.putFloat(ARG_POWER, power);
            mDataMap.putString(ARG_POWER_DEVICE, device);
            mChanged = true;
        }
    }

    // Crank cadence is not exported
    void setCrankCadence(int cadence, String device) {
    }

    // Wheel cadence is not exported
    void setWheelCadence(int cadence, String device) {
    }
}
