/*
 * Draws a status strip onto a canvas: battery percentage above the current time in the centre,
 * plus GPS and Bluetooth icons with small counters to the left and right. Start registers one
 * receiver for battery changes and minute ticks and must be paired with Stop. onChanged takes
 * workout state and rebuilds icons and counter text only when values differ from the cached ones.
 * Every time, battery or status change calls the Listener so the owner can redraw; draw then
 * paints the cached strings and bitmaps.
 */
package org.ralverex.sportygo.wear.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.text.format.DateFormat;

import androidx.core.content.res.ResourcesCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.WorkoutData;

public class Header {
    /**
     * Draw modes: ALL adds the GPS and Bluetooth indicators, ESSENTIAL draws only battery and
     * time.
     */
    static final int ALL = 0, ESSENTIAL = 1;

    private final Context mCtx;
    private final Rect mRectGPS;
    private final Rect mRectBluetooth;
    private final Paint mPaintSmall;
    private final Paint mPaintTiny;
    private final float mWidth;
    private final int xLeft;
    private final int xRight;
    private int y;
    private SimpleDateFormat mTimeFormat;
    private String mTime = "12:34";
    private String mBattery = "100%";
    private Listener mListener;
    private boolean dirty = true;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    interface Listener {
        void onHeaderUpdated(Header header);
    }

    Header(Context ctx) {
        mCtx = ctx;
        mWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        // Positions are width fractions. On a 400 px display the indicators centre at x 110 and
        // 290, and the icons are 30 px squares whose bottom edge is y 54 (0.137 × 400 truncated).
        xLeft = (int) (mWidth * 0.275f);
        xRight = (int) (mWidth * 0.725f);
        y = (int) (mWidth * 0.137f);
        int s = (int) (0.075f * mWidth );
        mRectGPS = new Rect(xLeft - s/2, y - s, xLeft + s/2, y);
        mRectBluetooth = new Rect(xRight - s/2, y - s, xRight + s/2, y);

        mPaintSmall = new Paint();
        mPaintSmall.setTypeface(ResourcesCompat.getFont(ctx, R.font.enigmatic));
        mPaintSmall.setTextSize(8.0F * mWidth / 100.0F);
        mPaintSmall.setTextAlign(Paint.Align.CENTER);
        mPaintSmall.setAntiAlias(true);
        mPaintSmall.setColor(Color.WHITE);

        mPaintTiny = new Paint(mPaintSmall);
        mPaintTiny.setAlpha(192);
        mPaintTiny.setTextSize(4.0F * mWidth / 100.0F);

        // Runs after the icon rects are fixed, moving the text baseline 4% of the width lower. On
        // a 400 px display y goes from 54 to 70, and the battery text then sits one 32 px text
        // height above it.
        y += mWidth * 4.0f / 100.0f;
    }

    /**
     * The 24- or 12-hour pattern follows the system setting at each start. The battery broadcast
     * is sticky, so registerReceiver returns the last one at once and the percentage is valid
     * before any broadcast arrives. The time is set now because ticks come only once a minute.
     */
    void Start() {
        if (DateFormat.is24HourFormat(mCtx)) {
            mTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            mTimeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        ifilter.addAction(Intent.ACTION_TIME_TICK);

        Intent batteryStatus = mCtx.registerReceiver(mBroadcastReceiver, ifilter);
        updateTime();
        if (batteryStatus != null) {
            updateBattery(batteryStatus);
        }
    }

    /**
     * Must follow Start; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    void Stop() {
        mCtx.unregisterReceiver(mBroadcastReceiver);
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than the time tick is treated as a battery change, since only these
            // two actions are registered.
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                updateTime();
            } else {
                updateBattery(intent);
            }
        }
    };

    /**
     * Icons are scaled into their fixed rects; a null bitmap, as for Bluetooth when it is off,
     * draws no icon.
     */
    void draw(Canvas canvas, int mode) {
        float h = mPaintSmall.getTextSize();

        canvas.drawText(mBattery, mWidth /2.0f, y-h, mPaintSmall);
        canvas.drawText(mTime, mWidth /2.0f, y, mPaintSmall);

        if (mode == ALL) {
            if (iconGPS != null) {
                canvas.drawBitmap(iconGPS, null, mRectGPS, mPaintSmall);
            }
            canvas.drawText(mGPS, xLeft, y, mPaintTiny);

            if (iconBluetooth != null) {
                canvas.drawBitmap(iconBluetooth, null, mRectBluetooth, mPaintSmall);
            }
            canvas.drawText(mBluetooth, xRight, y, mPaintTiny);
        }
    }

    private void updateTime() {
        mTime = mTimeFormat.format(new Date());
        if (mListener != null) {
            mListener.onHeaderUpdated(this);
        }
    }

    private void updateBattery(Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Example: level 45 of scale 50 gives 90. A "+" marks charging below 100%, giving "+90%";
        // at 100% the plus is dropped.
        int percentage = (level * 100) / scale;
        mBattery = String.format(Locale.ENGLISH, "%s%d%%", (isCharging && percentage < 100 ? "+" : ""), percentage);
        if (mListener != null) {
            mListener.onHeaderUpdated(this);
        }
    }

    /**
     * Last seen workout values; onChanged compares incoming data against these to skip unchanged
     * updates.
     */
    private boolean isGPS_on = false;
    private boolean isGPS_active = false;
    private boolean isGPS_valid = false;
    private float mGPS_accuracy = Float.NaN;
    private int mGPS_satUsed = 0;
    private int mGPS_satCount = 0;
    String mGPS = "";
    Bitmap iconGPS = null;

    private boolean isBluetooth_enabled = false;
    private int mBluetooth_connected = 0;
    private int mBluetooth_wanted = 0;
    String mBluetooth = "";
    private Bitmap iconBluetooth = null;

    /**
     * dirty is true only until the first call, which forces every part to be built once. After
     * that, each group is rebuilt only if its own inputs changed, and the listener fires only when
     * at least one did.
     */
    void onChanged(WorkoutData data) {
        boolean gpson = data.locationActive || data.satCount > 0;
        boolean gpsvalid = data.locationValid;
        boolean changedGpsState = dirty || isGPS_active != data.satFix || isGPS_on != gpson || isGPS_valid != gpsvalid;
        // NaN never equals itself, so an accuracy that stays NaN counts as changed on every call;
        // the GPS text is then rebuilt and the listener notified each time.
        boolean changedGps = dirty || mGPS_accuracy != data.locationAccuracy || mGPS_satUsed != data.satUsed || mGPS_satCount != data.satCount;
        boolean changedBluetoothState = dirty || isBluetooth_enabled != data.bluetoothUsing;
        boolean changedBluetooth = dirty || mBluetooth_wanted != data.bluetoothWanted || mBluetooth_connected != data.bluetoothConnected;

        if (!changedGpsState && !changedGps && !changedBluetoothState && !changedBluetooth)
            return;

        dirty = false;

        if (changedGpsState) {
            isGPS_active = data.satFix;
            isGPS_on = gpson;
            isGPS_valid = gpsvalid;
            // Icon priority: own satellite fix first, then a valid location without a fix (shared
            // icon), then GPS merely on, else off.
            if (isGPS_active) {
                iconGPS = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.icon_gps_active);
            } else if (isGPS_valid) {
                iconGPS = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.icon_gps_shared);
            } else if (isGPS_on) {
                iconGPS = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.icon_gps_on);
            } else {
                iconGPS = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.icon_gps_off);
            }
        }
        if (changedGps) {
            mGPS_satCount = data.satCount;
            mGPS_satUsed = data.satUsed;
            mGPS_accuracy = data.locationAccuracy;
            // Shows accuracy in metres when it is known and either no satellites are reported or
            // it is below WorkoutData.MINIMUM_LOCATION_ACCURACY, e.g. 12.4 with zero satellites
            // gives "12m". Otherwise it shows used/visible satellites such as "5/9", or nothing
            // when none are visible.
            if (!Float.isNaN(mGPS_accuracy) && (mGPS_satCount == 0 || mGPS_accuracy < WorkoutData.MINIMUM_LOCATION_ACCURACY)) {
                mGPS = String.format(Locale.ENGLISH, "%.0fm", mGPS_accuracy);
            } else if (mGPS_satCount > 0) {
                mGPS = mGPS_satUsed + "/" + mGPS_satCount;
            } else {
                mGPS = "";
            }
        }
        if (changedBluetoothState) {
            isBluetooth_enabled = data.bluetoothUsing;
            if (isBluetooth_enabled) {
                iconBluetooth = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.icon_bluetooth);
            } else {
                iconBluetooth = null;
            }
        }
        if (changedBluetooth) {
            mBluetooth_connected = data.bluetoothConnected;
            mBluetooth_wanted = data.bluetoothWanted;
            // Shows connected/wanted device counts such as "1/2", blank when both are zero.
            if (mBluetooth_connected + mBluetooth_wanted > 0) {
                mBluetooth = mBluetooth_connected + "/" + mBluetooth_wanted;
            } else {
                mBluetooth = "";
            }
        }

        if (mListener != null) {
            mListener.onHeaderUpdated(this);
        }
    }
}
