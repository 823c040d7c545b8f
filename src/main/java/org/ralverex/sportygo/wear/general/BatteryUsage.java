/*
 * Tracks the battery level from battery-changed broadcasts and estimates discharge in percent per
 * hour. Start registers the receiver and uses the current status only to seed the level and
 * charger status. Each later broadcast also runs updateUsage, which times successive level drops
 * and blends each rate into a running average. Stop needs a prior Start on the same object,
 * because it unregisters through the context that Start stored.
 */
package org.ralverex.sportygo.wear.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.Locale;

public class BatteryUsage {
    private Context mCtx = null;
    private long mTimeStart = 0;
    private long mTimeRecent = 0;
    /**
     * -1 means no level has been seen since the last reset, so the first reading after Start or
     * after charging can never count as a drop.
     */
    private int mPercentRecent = -1;
    private int mChargerStatus = -1;
    /**
     * Running average, set to NaN only in Start, so it survives the resets that charging causes.
     */
    private float mUsage = Float.NaN;
    public int mPercent = -1;
    public float mUsageRecent = Float.NaN;

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    updateBattery(intent, true);
                }
            }
        }
    };

    public void Start(Context ctx) {
        mCtx = ctx;
        Reset();
        mUsage = Float.NaN;

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Because battery-changed is a sticky broadcast, registerReceiver returns the latest
        // status at once.
        Intent batteryStatus = ctx.registerReceiver(mBroadcastReceiver, ifilter);

        if (batteryStatus != null) {
            updateBattery(batteryStatus, false);
        }
    }

    public void Stop() {
        mCtx.unregisterReceiver(mBroadcastReceiver);
    }

    private void Reset() {
        mTimeStart = 0;
        mTimeRecent = 0;
        mPercentRecent = -1;
    }

    private void updateUsage() {
        if (mChargerStatus == BatteryManager.BATTERY_STATUS_CHARGING || mChargerStatus == BatteryManager.BATTERY_STATUS_FULL) {
            Reset();
        } else {
            long now = System.currentTimeMillis();
            // Only a fall in level is timed. The first fall after a reset just starts the clock,
            // since the time of the previous change is unknown. Example: a fall from 80 to 79
            // percent, 30 minutes (1,800,000 ms) after the previous fall, gives 1 / 0.5 h = 2 %/h;
            // averaged with an earlier 4 %/h this gives 3 %/h.
            if (mPercentRecent > mPercent) {
                if (mTimeStart == 0)
                    mTimeStart = now;
                else {
                    // Skips the rate when the interval is zero or negative, so the division never
                    // sees a zero time.
                    if (now > mTimeRecent) {
                        mUsageRecent = (mPercentRecent - mPercent) / ((now - mTimeRecent) / 3.6e6f );
                        if (Float.isNaN(mUsage))
                            mUsage = mUsageRecent;
                        else
                            mUsage = mUsage * .5f + mUsageRecent * .5f;
                    }

                    LogService.log(mCtx, String.format(Locale.ENGLISH, "Battery %d%%:\n\trecent usage=%.2f%%/h, averaged=%.2f%%/h",
                            mPercent, mUsageRecent, mUsage));
                }
                mTimeRecent = now;
            }
            mPercentRecent = mPercent;
        }
    }

    private void updateBattery(Intent intent, boolean sendToPhone) {
        mChargerStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Integer math gives a whole percent; for example, level 3 on scale 4 gives 75.
        mPercent = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 /
                intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (sendToPhone)
            updateUsage();
    }
}
