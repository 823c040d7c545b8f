/*
 * Supplies a watch-face complication that shows heart rate as a ranged value from 0 to 200. Its
 * icon switches to a Bluetooth variant when an external sensor is named. Values arrive through the
 * Wearable data layer: onDataChanged reads the "/export" item, setValue stores the reading and
 * asks the system for a redraw, and onComplicationUpdate builds the data from the stored value.
 * State lives in static fields shared by every instance, while listener registration is tracked
 * per instance in mMe. Activation must come first, since it sets the provider and complication id
 * that update requests use.
 */
package org.ralverex.sportygo.wear.complication;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;
import android.support.wearable.complications.ComplicationText;
import android.support.wearable.complications.ProviderUpdateRequester;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.Locale;

import org.ralverex.sportygo.R;

public class ComplicationHR extends ComplicationProviderService implements DataClient.OnDataChangedListener {

    /**
     * Last heart rate received; 0 means no reading and is shown as "--".
     */
    private static int mValue;
    private static boolean mActive;
    private static Icon mIcon;
    /**
     * True when the last export named a heart-rate device; it picks which icon resource is used.
     */
    private static boolean mIconExternal;

    private static ComponentName mProvider;
    /**
     * Only the most recently activated complication id is kept, so update requests go to that id
     * alone.
     */
    private static int mComplicationId;

    /**
     * Set to this instance once its data listener is registered, so the listener is not added
     * twice and can be removed in onDestroy.
     */
    private ComplicationHR mMe = null;

    @Override
    public void onComplicationActivated(int complicationId, int type, ComplicationManager manager) {
        mActive = true;
        boolean doRefresh = true;
        // A repeat activation of the same instance keeps the existing listener and skips the
        // refresh request.
        if (mMe == this) {
            // listener is already registered for this instance
            doRefresh = false;
        } else {
            if (mMe != null) {
                Wearable.getDataClient(mMe).removeListener(mMe);
            }
            mMe = this;
            Wearable.getDataClient(mMe).addListener(mMe);
        }

        // Rebuilt on every activation so the icon follows the current external-sensor flag.
        mIcon = Icon.createWithResource(mMe, mIconExternal ? R.drawable.icon_bluetooth_hr : R.drawable.icon_hr);

        mProvider = new ComponentName(mMe, ComplicationHR.class);
        mComplicationId = complicationId;

        // Asks the Workout service to resend all values, so a newly shown complication need not
        // wait for the next export; failures to start the service are only logged.
        if (doRefresh) {
            Context context = this.getApplicationContext();
            if (context != null) {
                try {
                    Intent intent = new Intent(context, org.ralverex.sportygo.wear.core.Workout.class);
                    intent.putExtra("command", "refresh_all");
                    startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setValue(int value) {
        // Unchanged readings are ignored, so repeated exports of 72 cause no redraw. A change to
        // 75 requests one only while a complication is active and a listener instance exists.
        if (value != mValue) {
            mValue = value;
            if ((mMe != null) && mActive) {
                ProviderUpdateRequester providerUpdateRequester =
                        new ProviderUpdateRequester(mMe, mProvider);
                providerUpdateRequester.requestUpdate(mComplicationId);
            }
        }
    }

    @Override
    public void onComplicationUpdate(int complicationId, int type, ComplicationManager manager) {
        ComplicationData complicationData = null;
        // Only the ranged-value type is produced, and other types get noUpdateRequired. A reading
        // of 145 shows "145" with the arc near the top of 0 to 200, while 0 shows "--".
        if (type == ComplicationData.TYPE_RANGED_VALUE) {
            complicationData = new ComplicationData.Builder(ComplicationData.TYPE_RANGED_VALUE)
                    .setMinValue(0).setMaxValue(200).setValue(mValue).setIcon(mIcon)
                    .setShortText(ComplicationText.plainText(
                            (mValue > 0) ? String.format(Locale.getDefault(), "%d", mValue) : "--"))
                    .setTapAction(ComplicationToggleReceiver.getIntent(
                            this, mProvider, complicationId, "hr"))
                    .build();
        }

        if (complicationData != null) {
            manager.updateComplicationData(complicationId, complicationData);
        } else {
            manager.noUpdateRequired(complicationId);
        }
    }

    @Override
    public void onComplicationDeactivated(int complicationId) {
        mActive = false;
    }

    @Override
    public void onDestroy() {
        if (mMe != null) {
            Wearable.getDataClient(mMe).removeListener(mMe);
        }
        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        for (DataEvent event : dataEventBuffer) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                String path = event.getDataItem().getUri().getPath();
                if (path != null) {
                    if (path.equals("/export")) {
                        DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                        int hr = dataMap.getInt("hr", 0);
                        String deviceName = dataMap.getString("hr_device", null);
                        // Any non-empty device name selects the Bluetooth icon; a missing or empty
                        // name selects the plain one.
                        boolean extIcon = ((deviceName != null) && !deviceName.equals(""));
                        if (extIcon != mIconExternal) {
                            mIconExternal = extIcon;
                            // The icon is rebuilt only when the flag flips and a context exists;
                            // otherwise the next activation picks it up.
                            if (mMe != null) {
                                mIcon = Icon.createWithResource(mMe, extIcon ? R.drawable.icon_bluetooth_hr : R.drawable.icon_hr);
                            }
                        }
                        setValue(hr);
                    }
                }
            }
        }
    }
}
