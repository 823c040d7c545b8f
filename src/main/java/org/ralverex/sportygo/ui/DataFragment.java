/*
 * Holds the latest workout readings and shows them through a DataDrawable set as the background of
 * its layout. Values arrive from two sources. Wearable data items at PATH replace all fields at
 * once, with defaults for missing keys. JSON messages routed through the static setJsonObject
 * change only the fields they contain. Both paths end in updateView, which posts to the main
 * thread so the drawable is updated and invalidated there. The static mInstance, set in onCreate
 * and cleared in onDestroy, lets the message consumer reach the current fragment; JSON arriving
 * while none exists is dropped.
 */
package org.ralverex.sportygo.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONException;
import org.json.JSONObject;
import org.ralverex.sportygo.R;

public class DataFragment extends Fragment implements DataClient.OnDataChangedListener {

    public static final String PATH = "/export";
    public static final String ARG_HR = "hr";
    public static final String ARG_HR_DEVICE = "hr_device";
    public static final String ARG_POWER = "power";
    public static final String ARG_POWER_DEVICE = "power_device";
    public static final String ARG_SPEED = "speed";
    public static final String ARG_SPEED_DEVICE = "speed_device";
    public static final String ARG_SPEED_UNIT = "speed_unit";
    public static final String ARG_DISTANCE = "distance";
    public static final String ARG_DISTANCE_DEVICE = "distance_device";
    public static final String ARG_DISTANCE_UNIT = "distance_unit";

    private static DataFragment mInstance = null;

    /**
     * -1 for heart rate and NaN for speed make DataDrawable show dashes.
     */
    private int mHR = -1;
    private String mHRDevice = "";
    private float mPower = Float.NaN;
    private String mPowerDevice = "";
    private float mSpeed = Float.NaN;
    private String mSpeedDevice = "";
    private String mSpeedUnit = "";
    private float mDistance = Float.NaN;
    private String mDistanceDevice = "";
    private String mDistanceUnit = "";
    private Handler mHandler = null;

    DataDrawable mDataDrawable;

    /**
     * The parameters are ignored; every call returns a fresh fragment with default values.
     */
    public static DataFragment newInstance(String param1, String param2) {
        return new DataFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        if (getActivity() != null) {
            // Registration needs an activity; without one, no data item updates reach this
            // fragment.
            Wearable.getDataClient(getActivity()).addListener(this);
        }
    }

    @Override
    public void onDestroy() {
        mInstance = null;
        if (getActivity() != null) {
            Wearable.getDataClient(getActivity()).removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Created on attach and cleared on detach, so updateView does nothing while the fragment
        // is detached.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDetach() {
        mHandler = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_data, container, false);
        View content = view.findViewById(R.id.drawer_layout);
        FragmentActivity activity = getActivity();
        if (content != null && activity != null) {
            mDataDrawable = new DataDrawable(activity);
            content.setBackground(mDataDrawable);
        }
        // Pushes the stored values into the new drawable, since readings received before the view
        // existed were only kept in fields.
        updateView();
        return view;
    }

    void updateView() {
        // Read once into a local so the null check and the post use the same handler.
        final Handler handler = mHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The drawable is null when the layout has no drawer_layout view or no
                    // activity was available.
                    if (mDataDrawable != null) {
                        mDataDrawable.setHR(mHR, mHRDevice);
                        mDataDrawable.setPace(mSpeed, mSpeedDevice, mSpeedUnit);
                        mDataDrawable.setDistance(mDistance, mDistanceDevice, mDistanceUnit);
                        mDataDrawable.setPower(mPower, mPowerDevice);
                        mDataDrawable.invalidateSelf();
                    }
                }
            });
        }
    }

    @Override
    public void onDataChanged(@NonNull DataEventBuffer dataEventBuffer) {
        for (DataEvent event : dataEventBuffer) {
            // Deleted items are ignored; only changed items at PATH are read.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                String path = event.getDataItem().getUri().getPath();
                if (path != null) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    DataMap dataMap = dataMapItem.getDataMap();
                    if (path.equals(PATH)) {
                        mHR = dataMap.getInt(ARG_HR, -1);
                        mHRDevice = dataMap.getString(ARG_HR_DEVICE, "");
                        mSpeed = dataMap.getFloat(ARG_SPEED, Float.NaN);
                        mSpeedDevice = dataMap.getString(ARG_SPEED_DEVICE, "");
                        // Absent units fall back to min/km and km.
                        mSpeedUnit = dataMap.getString(ARG_SPEED_UNIT, "min/km");
                        mDistance = dataMap.getFloat(ARG_DISTANCE, Float.NaN);
                        mDistanceDevice = dataMap.getString(ARG_DISTANCE_DEVICE, "");
                        mDistanceUnit = dataMap.getString(ARG_DISTANCE_UNIT, "km");
                        mPower = dataMap.getFloat(ARG_POWER, Float.NaN);
                        mPowerDevice = dataMap.getString(ARG_POWER_DEVICE, "");
                        updateView();
                    }
                }
            }
        }
    }

    /**
     * Each of hr, power, distance and speed is a string of the form "value;device". For
     * "5230;footpod" under distance, mDistance becomes 5.23 after the division by 1000, and
     * mDistanceDevice becomes footpod. A value that does not parse is stored as -1, and a missing
     * device part gives an empty device name.
     */
    public void onJsonObject(JSONObject jsonObject) {
        try {
            if (jsonObject.has(ARG_HR)) {
                String value = jsonObject.get(ARG_HR).toString();
                String[] parts = value.split(";");
                try {
                    mHR = Integer.parseInt(parts[0]);
                } catch (NumberFormatException e) {
                    mHR = -1;
                }
                mHRDevice = (parts.length > 1) ? parts[1] : "";
            }
            if (jsonObject.has(ARG_POWER)) {
                String value = jsonObject.get(ARG_POWER).toString();
                String[] parts = value.split(";");
                try {
                    mPower = Float.parseFloat(parts[0]);
                } catch (NumberFormatException e) {
                    mPower = -1;
                }
                mPowerDevice = (parts.length > 1) ? parts[1] : "";
            }
            if (jsonObject.has(ARG_DISTANCE)) {
                String value = jsonObject.get(ARG_DISTANCE).toString();
                String[] parts = value.split(";");
                try {
                    mDistance = Float.parseFloat(parts[0]) / 1000f;
                } catch (NumberFormatException e) {
                    mDistance = -1;
                }
                mDistanceDevice = (parts.length > 1) ? parts[1] : "";
            }
            if (jsonObject.has(ARG_SPEED)) {
                String value = jsonObject.get(ARG_SPEED).toString();
                String[] parts = value.split(";");
                try {
                    mSpeed = Float.parseFloat(parts[0]);
                } catch (NumberFormatException e) {
                    // JSON carries no units, so the last units from a data item, or the empty
                    // initial ones, still apply.
                    mSpeed = -1;
                }
                mSpeedDevice = (parts.length > 1) ? parts[1] : "";
            }
            updateView();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no fragment exists. The fields are changed on the caller's thread, while
     * the drawing is posted to the main thread.
     */
    public static void setJsonObject(JSONObject jsonObject) {
        if (mInstance != null) {
            mInstance.onJsonObject(jsonObject);
        }
    }
}
