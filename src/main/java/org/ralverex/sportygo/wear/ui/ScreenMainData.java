/*
 * Shows three workout values at once, a large one in the middle and two smaller ones below it,
 * taken in order from a fixed list of sixteen values. It also shows the elapsed time and the
 * recording state near the bottom edge. init builds the paints and slot geometry from the screen
 * size, loads the saved start index and the enabled flags, then fills the slots. onChanged passes
 * each workout update to every value and redraws only the slots whose value changed. A tap on the
 * right edge moves the start index to the next enabled value and saves it, so the row of values
 * shifts along the list.
 */
package org.ralverex.sportygo.wear.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Locale;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.Alert;
import org.ralverex.sportygo.wear.core.Laps;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.general.Feedback;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.wear.ui.value.Value;
import org.ralverex.sportygo.wear.ui.value.ValueCadence;
import org.ralverex.sportygo.wear.ui.value.ValueCalories;
import org.ralverex.sportygo.wear.ui.value.ValueDistance;
import org.ralverex.sportygo.wear.ui.value.ValueElevation;
import org.ralverex.sportygo.wear.ui.value.ValueHR;
import org.ralverex.sportygo.wear.ui.value.ValuePace;
import org.ralverex.sportygo.wear.ui.value.ValuePower;
import org.ralverex.sportygo.wear.ui.value.ValueSpeed;
import org.ralverex.sportygo.wear.ui.value.ValueTime;

public class ScreenMainData extends Screen {

    public static final int ID = 1;

    /**
     * State labels are read from resources once here and picked by onChanged for the line under
     * the clock.
     */
    private final String mTextRunning;
    private final String mTextPaused;
    private final String mTextFinished;

    private Paint mPaintTime;
    private Paint mPaintState;

    private float mMidX;

    private float mClockY;

    /**
     * Placeholders shown until the first onChanged replaces both fields.
     */
    private String mTime = "--:--:--";
    private String mState = "Go!";

    /**
     * Index into values of the value shown in slot 0; the other slots take the next enabled values
     * after it. It is saved through Preferences on each tap and read back in init.
     */
    private int mValueIndex = 0;

    /**
     * The order of this list is the order in which values fill the slots and cycle; drawer holds
     * the three slots built in init.
     */
    private final ArrayList<Value> values = new ArrayList<>();
    private final ArrayList<ValueDrawer> drawer = new ArrayList<>();

    ScreenMainData(@NonNull Activity activity) {
        super(activity, ScreenMainData.ID, activity.getString(R.string.screen_main_data),
                AppCompatResources.getDrawable(activity, R.drawable.icon_running));
        mTextRunning = activity.getString(R.string.info_workout_recording);
        mTextPaused = activity.getString(R.string.info_workout_paused);
        mTextFinished = activity.getString(R.string.info_workout_finished);

        // Sixteen entries and three slots: one tap on the right edge moves the whole row forward
        // by one enabled value.
        values.add(ValueSpeed.speed());
        values.add(ValueSpeed.avgSpeed());
        values.add(ValuePace.pace());
        values.add(ValuePace.avgPace());
        values.add(ValueCadence.runCadence());
        values.add(ValueCadence.wheelCadence());
        values.add(ValueCadence.crankCadence());
        values.add(ValueHR.hr());
        values.add(ValueDistance.distance());
        values.add(ValuePower.power());
        values.add(ValuePower.avgPower());
        values.add(ValueTime.activeTime());
        values.add(ValueTime.overallTime());
        values.add(ValueElevation.elevation());
        values.add(ValueCalories.calories());
        values.add(ValueTime.recentLapTime());
    }

    /**
     * Reads each value's enabled flag from preferences by the value's name. It runs in init and
     * again in onShow, so changes made while the screen was hidden take effect on the next show.
     */
    private void updateValuesStates(Context ctx) {
        for (Value v : values) {
            v.enabled = Preferences.isDataEnabled(v.name, ctx);
        }
    }

    @Override
    public void updateColors(Context ctx) {
        for (Value v : values) {
            v.updateColor(ctx);
        }
    }

    @Override
    public void init() {
        super.init();
        Paint paintBigMonoValue = new Paint();
        paintBigMonoValue.setTypeface(ResourcesCompat.getFont(mCtx, R.font.enigmatic));
        paintBigMonoValue.setTextAlign(Paint.Align.LEFT);
        paintBigMonoValue.setAntiAlias(true);
        Paint paintBigValue = new Paint();
        paintBigValue.setTypeface(ResourcesCompat.getFont(mCtx, R.font.enigmatic));
        paintBigValue.setTextAlign(Paint.Align.LEFT);
        paintBigValue.setAntiAlias(true);
        Paint paintValue = new Paint();
        paintValue.setTypeface(ResourcesCompat.getFont(mCtx, R.font.enigmatic));
        paintValue.setTextAlign(Paint.Align.LEFT);
        paintValue.setAntiAlias(true);
        Paint paintTitle = new Paint();
        paintTitle.setTypeface(ResourcesCompat.getFont(mCtx, R.font.enigmatic));
        paintTitle.setTextAlign(Paint.Align.LEFT);
        paintTitle.setAntiAlias(true);
        // The title paint is reused as the clock paint and the icon paint as the state paint, so
        // they share the sizes set below.
        mPaintTime = paintTitle;
        Paint paintIcon = new Paint();
        paintIcon.setTypeface(ResourcesCompat.getFont(mCtx, R.font.enigmatic));
        paintIcon.setTextAlign(Paint.Align.LEFT);
        paintIcon.setAntiAlias(true);
        mPaintState = paintIcon;

        // Text sizes scale with width: on a 400 px wide screen the centre value is 160 px, the
        // other values 80 px, titles 30 px and icons 20 px.
        paintBigMonoValue.setTextSize(mWidth * 40f / 100f);
        paintBigValue.setTextSize(mWidth * 20f / 100f);
        paintValue.setTextSize(mWidth * 20f / 100f);
        paintTitle.setTextSize(mWidth * 7.5f / 100f);
        paintIcon.setTextSize(mWidth * 5f / 100f);

        mMidX = mWidth * 0.5f;
        // Square screens use slightly different fractions. leftX mirrors rightX about the centre,
        // so on a 400 px square screen rightX is 112 and leftX is 288.
        float rightX = mWidth * (mWidth == mHeight ? 0.28f : 0.27f);
        float leftX = mWidth - rightX;
        float topY = mHeight * 0.35f;
        float subtopY = mHeight * 0.18f;
        float boxWidth = mWidth * (mWidth == mHeight ? 0.9f : 0.8f);
        float childBoxWidth = mWidth * (mWidth == mHeight ? 0.42f : 0.45f);
        float midY = mHeight * 0.55f;
        float bottomY = mHeight * 0.75f;
        mClockY = mHeight * 0.9f;
        int highlightColor = mCtx.getResources().getColor(R.color.sportyOrangeWhite, mCtx.getTheme());

        // Cleared first so a repeated init does not append a second set of slots. Slot 0 is
        // centred at leftX, slot 1 is the large slot spanning 0.20 to 0.55 of the height, and slot
        // 2 is centred at rightX; both small slots span 0.57 to 0.75 of the height.
        drawer.clear();
        drawer.add(new ValueDrawer(paintValue, paintTitle, paintIcon, leftX, bottomY, 0.5f)
                .setRect(new RectF(leftX - childBoxWidth / 2, bottomY - subtopY, leftX + childBoxWidth / 2, bottomY))
                .setHighlightColor(highlightColor));
        drawer.add(new ValueDrawer(paintBigMonoValue, paintBigValue, paintIcon, mMidX, midY, 0.5f)
                .setRect(new RectF(mMidX - boxWidth / 2, midY - topY, mMidX + boxWidth / 2, midY))
                .setHighlightColor(highlightColor));
        drawer.add(new ValueDrawer(paintValue, paintTitle, paintIcon, rightX, bottomY, 0.5f)
                .setRect(new RectF(rightX - childBoxWidth / 2, bottomY - subtopY, rightX + childBoxWidth / 2, bottomY))
                .setHighlightColor(highlightColor));

        for (Value v : values) {
            v.init(mCtx);
        }

        // The saved index may point at a value that is now disabled, so it is moved to the next
        // enabled one before the first forced fill.
        mValueIndex = Preferences.getValueIndex(mCtx);

        updateValuesStates(mCtx);

        if (!values.get(mValueIndex).enabled) {
            mValueIndex = getNextEnabledValue(mValueIndex, 1);
        }
        update(true);
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The background is skipped in ambient and high-contrast modes.
        if (!mAmbient && mBackground != null && !Preferences.highContrast) {
            mBackground.draw(canvas);
        }
        for (ValueDrawer obj : drawer) {
            obj.drawCompact(canvas);
        }

        // Clock and state are centred on mMidX by measuring the text; the state line sits one text
        // size below the clock, which is at 0.9 of the height.
        mPaintTime.setColor(Color.WHITE);
        canvas.drawText(mTime, mMidX - mPaintTime.measureText(mTime) / 2, mClockY, mPaintTime);
        mPaintState.setColor(Color.WHITE);
        canvas.drawText(mState, mMidX - mPaintState.measureText(mState) / 2, mClockY + mPaintState.getTextSize(), mPaintState);

        // Overlays are drawn last so they cover the slots and the clock.
        super.drawOverlays(canvas, Header.ALL);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            float bw = v.getWidth();
            float bh = v.getHeight();

            // Only a press in the right quarter of the view and the middle 60 percent of its
            // height cycles values; on a 400x400 view, x must exceed 300 and y must lie between 80
            // and 320. Other touches go to the base class.
            if (x > bw * 0.75 && y > bh * 0.2 && y < bh * 0.8) {
                mValueIndex = getNextEnabledValue(mValueIndex, 1);
                Preferences.setValueIndex(mCtx, mValueIndex);
                Feedback.tapFeedback(mCtx);
                update(true);
                return v.performClick();
            }
        }
        return super.onTouch(v, event);
    }

    /**
     * Steps from i by ofs with wrap-around until an enabled value is found, giving up after
     * values.size() steps. With ofs 0 the first step tests i itself and later steps move by one,
     * so a start that is already enabled is kept. With 16 values, i 15 and ofs 1, it checks 0,
     * then 1, and so on. If no value is enabled, the returned index is a disabled one.
     */
    private int getNextEnabledValue(int i, int ofs) {
        int count = values.size();
        if (count > 0) {
            int s = 0;
            do {
                i = (i + count + ofs) % count;
                s++;
                if (ofs == 0) ofs = 1;
            } while (!values.get(i).enabled && s < count);
        }
        return i;
    }

    /**
     * Fills the slots in order: slot 0 gets the first enabled value at or after mValueIndex, and
     * each later slot gets the next enabled value after the previous one. With one value enabled
     * the search wraps back, so every slot shows that same value; with none enabled every slot is
     * cleared. Without force, only slots whose value reports a change are redrawn, and the view is
     * invalidated only if some slot was touched.
     */
    private void update(boolean force) {
        int count = values.size();
        boolean updated = false;

        if (count > 0) {
            int i = mValueIndex;
            for (int j = 0; j < drawer.size(); j++) {
                i = getNextEnabledValue(i, j == 0 ? 0 : 1);
                Value v = values.get(i);
                if (v.changed || force) {
                    ValueDrawer obj = drawer.get(j);
                    if (v.enabled) {
                        v.update(mCtx, obj, force);
                    } else {
                        obj.clear();
                    }
                    updated = true;
                }
            }
        }
        if (updated) {
            invalidateSelf();
        }
    }

    @Override
    public void onShow(@NonNull Context ctx) {
        super.onShow(ctx);
        updateValuesStates(ctx);
        update(true);
    }

    @Override
    public void onChanged(@NonNull WorkoutData wd) {
        // Elapsed time is cut to whole seconds and split into fields: 3725400 ms gives sec 3725,
        // min 62 and hr 1, so the text is 1:02:05. Hours do not wrap, so 25 hours shows as
        // 25:00:00.
        int sec = (int) (wd.milliSeconds / 1000);
        int min = sec / 60;
        int hr = min / 60;

        // Paused or recording while started; finished once stopped after some time was recorded;
        // empty before any time. Locale.ENGLISH keeps the digits ASCII on every device locale.
        mState = wd.started ? (wd.paused ? mTextPaused : mTextRunning) : ((sec > 0) ? mTextFinished : "");
        mTime = String.format(Locale.ENGLISH, "%d:%02d:%02d", hr, min % 60, sec % 60);

        for (Value v : values) {
            v.onChanged(wd);
        }
        // update(false) redraws only the changed slots, but the view is invalidated anyway because
        // the clock text changes on each call.
        update(false);
        invalidateSelf();
    }

    /**
     * Alerts, lap changes and triggers do not affect this screen.
     */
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

}
