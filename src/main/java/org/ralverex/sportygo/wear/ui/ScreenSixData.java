/*
 * Shows six workout values in two columns, each slot bound to a value whose id is stored in
 * preferences under a key made of a prefix and a position suffix. Once workout data arrives, the
 * prefix includes the workout type, so each sport keeps its own layout, and a type change rebinds
 * every slot. Touch down highlights the slot under the finger, and a long press opens a selection
 * dialog for that slot's key; cancelling it re-reads the preference and redraws. mLock serialises
 * value updates from onChanged with drawing into the slots. init creates the six drawers that
 * draw, onTouch and setPeekActionMenu use.
 */
package org.ralverex.sportygo.wear.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.Alert;
import org.ralverex.sportygo.wear.core.Laps;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.general.Feedback;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.wear.ui.value.Value;
import org.ralverex.sportygo.wear.ui.value.Values;

public class ScreenSixData extends Screen {

    public static final int ID = 2;

    /**
     * Position suffixes appended to the prefix to form each slot's preference key; before any
     * workout data the prefix is sixdata01_, giving keys such as sixdata01_tl.
     */
    private final static String TOPLEFT = "tl";
    private final static String MIDLEFT = "ml";
    private final static String BTMLEFT = "bl";
    private final static String TOPRIGHT = "tr";
    private final static String MIDRIGHT = "mr";
    private final static String BTMRIGHT = "br";

    /**
     * Null until the first onChanged, so the first workout type always differs from it and sets a
     * sport-specific prefix.
     */
    private String mSport = null;
    private String mID = "sixdata01_";
    /**
     * Guards the value items. Intrinsic locks are reentrant, so ValueItem.init may lock again
     * while onChanged already holds the lock.
     */
    private final Object mLock = new Object();

    /**
     * Latest workout data, held weakly so the screen does not keep it alive. A newly created value
     * is fed from it so it can show data before the next update. It starts with a null referent so
     * get() can be called before any data arrives.
     */
    private WeakReference<WorkoutData> mWorkoutDataRef = null;

    private final ArrayList<ValueItem> values = new ArrayList<>();
    private final ValueDrawer[] drawer = new ValueDrawer[6];
    /**
     * Per slot, index 0 is the normal y and index 1 is the y while the peek action menu shows; the
     * bottom row keeps the same y in both.
     */
    private final float[][] drawerY = new float[6][2];

    /**
     * Slot hit by the last touch down, kept so that touch up or a long press can end its
     * highlight.
     */
    private ValueDrawer mCurrentDrawer = null;

    ScreenSixData(@NonNull Activity activity) {
        super(activity, ScreenSixData.ID, activity.getString(R.string.screen_user),
                AppCompatResources.getDrawable(activity, R.drawable.icon_user));

        mWorkoutDataRef = new WeakReference<>(null);

        // Item order must match drawer indices: items 0 to 2 are the left column from top to
        // bottom, and items 3 to 5 the right column. The string resources serve as value ids when
        // a key has no stored preference.
        values.add(new ValueItem(mID, TOPLEFT, activity.getString(R.string.pref_data_power)));
        values.add(new ValueItem(mID, MIDLEFT, activity.getString(R.string.pref_data_overalltime)));
        values.add(new ValueItem(mID, BTMLEFT, activity.getString(R.string.pref_data_hr)));
        values.add(new ValueItem(mID, TOPRIGHT, activity.getString(R.string.pref_data_pace)));
        values.add(new ValueItem(mID, MIDRIGHT, activity.getString(R.string.pref_data_distance)));
        values.add(new ValueItem(mID, BTMRIGHT, activity.getString(R.string.pref_data_avg_pace)));
    }

    @Override
    public void init() {
        super.init();

        Paint paintBigValue = new Paint();
        paintBigValue.setTypeface(ResourcesCompat.getFont(mCtx, R.font.enigmatic));
        paintBigValue.setTextAlign(Paint.Align.LEFT);
        paintBigValue.setAntiAlias(true);
        // Copies of the first paint inherit its font, alignment and antialiasing, so only the
        // sizes set below differ.
        Paint paintValue = new Paint(paintBigValue);
        Paint paintTitle = new Paint(paintBigValue);
        Paint paintUnit = new Paint(paintBigValue);
        Paint paintInfo = new Paint(paintBigValue);

        paintBigValue.setTextSize(mWidth * 24f / 100f);
        paintValue.setTextSize(mWidth * 12f / 100f);
        paintTitle.setTextSize(mWidth * 20f / 100f);
        paintUnit.setTextSize(mWidth * 10f / 100f);
        paintInfo.setTextSize(mWidth * 5f / 100f);

        Bitmap bitmap = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.icon_bluetooth_full);

        // Left slots end at 0.48 of the width and right slots start at 0.52, leaving a gap in the
        // middle. On a 400 px square screen the outer edges are at 4 and 396, and the top and
        // bottom rows are inset to 56 and 344.
        float midLeftX = mWidth * 0.48f;
        float midRightX = mWidth * 0.52f;
        float leftX = mWidth * (mWidth == mHeight ? 0.01f : 0.02f);
        float leftXOfs = mWidth * (mWidth == mHeight ? 0.14f : 0.16f);
        float rightX = mWidth - leftX;
        float rightXOfs = mWidth - leftXOfs;

        float topY = mHeight * 0.22f;
        float midY = mHeight * 0.5f;
        float bottomY = mHeight * 0.78f;
        float topYOfs = mHeight * 0.3f;
        float midYOfs = mHeight * 0.54f;
        float topYShift = mHeight * 0.125f;
        float midYShift = mHeight * 0.15f;

        // Top and bottom rows use the title and unit paints and narrower boxes; middle rows use
        // the large paints and full-width boxes.
        drawer[0] = new ValueDrawer(paintTitle, paintUnit, paintInfo, midLeftX, topY, 1f)
                .setBluetoothIcon(bitmap)
                .setRect(new RectF(leftXOfs, topY - topYShift, midLeftX, topY + topYShift));
        drawerY[0][0] = topY;
        drawerY[0][1] = topYOfs;

        drawer[1] = new ValueDrawer(paintBigValue, paintValue, paintInfo, midLeftX, midY, 1f)
                .setBluetoothIcon(bitmap)
                .setRect(new RectF(leftX, midY - midYShift, midLeftX, midY + midYShift));
        drawerY[1][0] = midY;
        drawerY[1][1] = midYOfs;

        drawer[2] = new ValueDrawer(paintTitle, paintUnit, paintInfo, midLeftX, bottomY, 1f)
                .setBluetoothIcon(bitmap)
                .setRect(new RectF(leftXOfs, bottomY - topYShift, midLeftX, bottomY + topYShift));
        drawerY[2][0] = bottomY;
        drawerY[2][1] = bottomY;

        drawer[3] = new ValueDrawer(paintTitle, paintUnit, paintInfo, midRightX, topY, 0f)
                .setBluetoothIcon(bitmap)
                .setRect(new RectF(midRightX, topY - topYShift, rightXOfs, topY + topYShift));
        drawerY[3][0] = topY;
        drawerY[3][1] = topYOfs;

        drawer[4] = new ValueDrawer(paintBigValue, paintValue, paintInfo, midRightX, midY, 0f)
                .setBluetoothIcon(bitmap)
                .setRect(new RectF(midRightX, midY - midYShift, rightX, midY + midYShift));
        drawerY[4][0] = midY;
        drawerY[4][1] = midYOfs;

        drawer[5] = new ValueDrawer(paintTitle, paintUnit, paintInfo, midRightX, bottomY, 0f)
                .setBluetoothIcon(bitmap)
                .setRect(new RectF(midRightX, bottomY - topYShift, rightXOfs, bottomY + topYShift));
        drawerY[5][0] = bottomY;
        drawerY[5][1] = bottomY;

        int highlightColor = mCtx.getResources().getColor(R.color.sportyOrangeWhite, mCtx.getTheme());
        for (ValueDrawer v : drawer) {
            v.setHighlightColor(highlightColor);
        }

        // Binding the values before the forced update lets the first draw show all six slots.
        for (ValueItem item : values) {
            item.init(mCtx);
        }
        update(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (!mAmbient && mBackground != null && !Preferences.highContrast) {
            mBackground.draw(canvas);
        }

        for (ValueDrawer obj : drawer) {
            obj.drawMiddle(canvas);
        }

        // Overlays appear only while the peek action menu is shown.
        if (isPeekActionMenu) {
            super.drawOverlays(canvas, Header.ALL);
        }
    }

    /**
     * Draws each item into the slot with the same index while holding the lock. With force set,
     * every bound value is redrawn and the view is invalidated even if nothing drew;
     * invalidateSelf runs outside the lock.
     */
    private void update(boolean force) {
        boolean updateNeeded;
        synchronized (mLock) {
            updateNeeded = force;
            for (int i = 0; i < drawer.length && i < values.size(); i++) {
                if (values.get(i).draw(drawer[i], force)) {
                    updateNeeded = true;
                }
            }
        }
        if (updateNeeded) {
            invalidateSelf();
        }
    }

    @Override
    public void updateColors(Context ctx) {
        Log.e("WARN", "updateColors");
        // The view is invalidated only if some value reports a change after recolouring.
        boolean updateNeeded = false;
        synchronized (mLock) {
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i).mValue != null) {
                    values.get(i).mValue.updateColor(ctx);
                    updateNeeded |= values.get(i).mValue.changed;
                }
            }
        }
        if (updateNeeded) {
            invalidateSelf();
        }
    }

    @Override
    public void setPeekActionMenu(boolean enabled) {
        isPeekActionMenu = enabled;
        // Moves each slot to its peek or normal y, then forces a full redraw so the text is laid
        // out at the new position.
        for (int i = 0; i < drawer.length && i < values.size(); i++) {
            drawer[i].setY(drawerY[i][isPeekActionMenu ? 1 : 0]);
        }
        update(true);
    }

    @Override
    public void onChanged(@NonNull WorkoutData wd) {
        synchronized (mLock) {
            mWorkoutDataRef = new WeakReference<>(wd);
            // A new type builds the prefix sixdata01_ + type + _, so the top-left key becomes
            // sixdata01_ + type + _tl; items whose prefix changes re-read their value ids.
            if (!wd.type.equals(mSport)) {
                Log.i("SixData", "DataScreen sport = " + wd.type);
                mSport = wd.type;
                mID = "sixdata01_" + mSport + "_";

                for (ValueItem item : values) {
                    item.setPrefix(mCtx, mID);
                }
            }
            // Every item then receives the data, including items just rebound by setPrefix.
            for (ValueItem item : values) {
                item.onChanged(wd);
            }
        }
        update(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // performClick runs on every event, before dispatch to the base class.
        v.performClick();
        int event_action = event.getAction();
        if (event_action == MotionEvent.ACTION_DOWN) {
            // The first slot whose rectangle contains the point wins; a press between slots
            // highlights nothing.
            for (ValueDrawer vd : drawer) {
                if (vd.contains(event.getX(), event.getY())) {
                    mCurrentDrawer = vd;
                    mCurrentDrawer.startHighlight(this);
                    break;
                }
            }
        } else if (event_action == MotionEvent.ACTION_UP) {
            if (mCurrentDrawer != null) {
                mCurrentDrawer.stopHighlight(this);
                mCurrentDrawer = null;
            }
        }
        return super.onTouch(v, event);
    }

    @Override
    public void onLongTouch(View v, MotionEvent event) {
        // Acts only after a touch down hit a slot. The slot's index selects the matching item, and
        // the dialog edits that item's current key starting from its current id. Cancel re-reads
        // the key, which recreates the value only if the id changed, and forces a redraw. A
        // failure to create or show the dialog is ignored, and the highlight ends either way.
        if (mCurrentDrawer != null) {
            int index = -1;
            for (int i = 0; i < drawer.length; i++) {
                if (drawer[i] == mCurrentDrawer) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                ValueItem item = values.get(index);
                if (item != null) {
                    try {
                        DataValueSelection dialog = new DataValueSelection(mCtx, item.mPrefPrefix + item.mPrefSuffix, item.mValueId);
                        dialog.setOnCancelListener(dialog1 -> {
                            item.init(mCtx);
                            update(true);
                        });
                        dialog.show();
                        Feedback.strongFeedback(mCtx, 50);
                    } catch (Exception e) {
                        // ignore!
                    }
                }
                mCurrentDrawer.stopHighlight(this);
                mCurrentDrawer = null;
            }
        }
    }

    @Override
    public void onAlertMax(@NonNull Alert alert, @NonNull String message) {
    }

    @Override
    public void onAlertMin(@NonNull Alert alert, @NonNull String message) {
    }

    @Override
    public void onLapsChanged(@NonNull Laps laps) {
    }

    @Override
    public void onTrigger(@NonNull WorkoutData wd, int cause) {
    }

    /**
     * Binds one slot position to a preference key and to the value created from the id stored
     * there.
     */
    private class ValueItem {
        String mPrefPrefix;
        String mPrefSuffix;
        String mDefaultId;
        String mValueId;

        Value mValue = null;

        ValueItem(String prefPrefix, String prefSuffix, String defaultId) {
            mPrefPrefix = prefPrefix;
            mPrefSuffix = prefSuffix;
            mDefaultId = defaultId;
        }

        void init(Context ctx) {
            // The value is recreated only when the stored id differs, so a repeated init with the
            // same id keeps the existing value and its state. If createValue yields null, the slot
            // stays undrawn. A new value is initialised and given the latest workout data if it is
            // still held.
            String id = Preferences.getValue(mCtx, mPrefPrefix + mPrefSuffix, mDefaultId);
            if (!id.equals(mValueId)) {
                synchronized (mLock) {
                    mValueId = id;
                    mValue = Values.createValue(mCtx, mValueId);
                    if (mValue != null) {
                        mValue.init(ctx);
                        if (mWorkoutDataRef.get() != null) {
                            mValue.onChanged(mWorkoutDataRef.get());
                        }
                    }
                }
            }
        }

        void setPrefix(Context context, String prefix) {
            // The id is re-read only when the prefix actually changes.
            if (!mPrefPrefix.equals(prefix)) {
                mPrefPrefix = prefix;
                init(context);
            }
        }

        /**
         * Draws into the slot when a value is bound and it either changed or force is set. The
         * return value tells update whether to invalidate.
         */
        boolean draw(ValueDrawer drawer, boolean force) {
            if (mValue != null && drawer != null) {
                if (mValue.changed || force) {
                    mValue.update(mCtx, drawer, force);
                    return true;
                }
            }
            return false;
        }

        void onChanged(WorkoutData wd) {
            if (mValue != null) {
                mValue.onChanged(wd);
            }
        }
    }
}
