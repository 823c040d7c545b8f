/*
 * Supplies a short-text watch-face complication that shows elapsed workout time, taken from the
 * "secs" value of the "/export" data item. onDataChanged feeds setValue, which stores changes and
 * requests a redraw while a complication is active. onComplicationUpdate then formats the stored
 * seconds as minutes and seconds, or as hours and minutes. State is held in static fields shared
 * by all instances. Activation must come first to set the provider and complication id used by
 * update requests.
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

public class ComplicationTime extends ComplicationProviderService implements DataClient.OnDataChangedListener {

    /**
     * Elapsed seconds from the last export; the starting 0 is shown as "0m00s".
     */
    private static int mValue;
    private static boolean mActive;
    private static Icon mIcon;

    private static ComponentName mProvider;
    private static int mComplicationId;

    private ComplicationTime mMe = null;

    @Override
    public void onComplicationActivated(int complicationId, int type, ComplicationManager manager) {
        mActive = true;
        boolean doRefresh = true;
        // Re-activating the same instance keeps its listener and does not ask for a refresh.
        if (mMe == this) {
            // listener is already registered for this instance
            doRefresh = false;
        } else {
            if (mMe != null) {
                Wearable.getDataClient(mMe).removeListener(mMe);
                doRefresh = false;
            }
            mMe = this;
            Wearable.getDataClient(mMe).addListener(mMe);

            // Static icon, created on the first listener registration and reused afterwards.
            if (mIcon == null) {
                mIcon = Icon.createWithResource(mMe, R.drawable.icon_start);
            }
        }

        mProvider = new ComponentName(mMe, ComplicationTime.class);
        mComplicationId = complicationId;

        // Asks the Workout service to resend all values so a newly shown complication gets the
        // current time; start failures are only logged.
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
        // Equal values are dropped, so only a changed second count requests a redraw of the last
        // activated complication id.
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
        // Only short text is produced; other requested types get noUpdateRequired.
        if (type == ComplicationData.TYPE_SHORT_TEXT) {
            String content;
            // Below one hour the text is minutes and seconds, so 125 gives "2m05s". From 3600 on
            // it is hours and minutes with seconds dropped, so 3725 gives "1h02m". Locale.ENGLISH
            // keeps the digits ASCII.
            if (mValue < 3600) {
                content = String.format(Locale.ENGLISH, "%dm%02ds", mValue / 60, mValue % 60);
            } else {
                content = String.format(Locale.ENGLISH, "%dh%02dm", mValue / 3600, (mValue / 60) % 60);
            }
            complicationData = new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
                    .setIcon(mIcon)
                    .setShortText(ComplicationText.plainText(content))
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
                        // A missing "secs" key reads as 0.
                        int secs = dataMap.getInt("secs", 0);
                        setValue(secs);
                    }
                }
            }
        }
    }
}
