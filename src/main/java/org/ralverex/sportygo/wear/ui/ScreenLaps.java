/*
 * Shows the lap in progress (its number, elapsed time and distance) above up to five completed
 * laps, newest first and drawn fainter. onLapsChanged reads Laps while holding the lock on its
 * list, formats the current-lap strings, and syncs one cached LapItem per completed lap. Each
 * LapItem reformats its values only when the lap's number, duration or distance changes. draw only
 * paints these strings. Tapping the right edge cycles which of five values fills the right column,
 * and a zero trigger clears everything.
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

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Locale;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.Alert;
import org.ralverex.sportygo.wear.core.Lap;
import org.ralverex.sportygo.wear.core.Laps;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.general.Feedback;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.ui.UnitConvert;

public class ScreenLaps extends Screen {

    /**
     * Screen id passed to the base constructor, where it is stored in the public id field.
     */
    static final int ID = 3;

    private String mNumber = "", mTime = "", mDistance = "";
    /**
     * Index into LapItem.textValue and textUnit for the right column; always kept in
     * 0..VALUE_MAX-1.
     */
    private int mValueIndex = 0;

    /**
     * VALUE_MAX is the number of values and also the length of each LapItem's text arrays.
     */
    private final int VALUE_TIME = 0, VALUE_DISTANCE = 1, VALUE_PACE = 2, VALUE_HR = 3, VALUE_POWER = 4, VALUE_MAX = 5;

    /** Stores each lap a user has completed. */
    private final ArrayList<LapItem> mLaps = new ArrayList<>();

    private static String UNIT_SPACE = " ";

    // displayed unit-of-measures of preference settings.
    private static String distanceUnit = "km";
    /**
     * These fields are static, so every instance shares them. A LapItem keeps the unit it was
     * formatted with until its lap data changes and set runs again.
     */
    private static String paceUnit = "min/km";

    private Paint mPaintBg, mPaintBig, mPaintNormal, mPaintSmall, mPaintTiny;

    /**
     * Layout positions and the row height in pixels, computed in init from the display size.
     */
    private float mLeftX, mRightX, mSpaceX, mCurrentY, mLapH;

    /** Encapsulates a single interval/lap, to be displayed in the list. */
    class LapItem {
        int number = 0;
        /**
         * NaN never equals anything, so the first set call always formats the lap.
         */
        float distance = Float.NaN;
        float time = Float.NaN;

        // number e.g. "3"
        String textNumber;
        // values and units to be displayed
        String[] textValue = new String[VALUE_MAX], textUnit = new String[VALUE_MAX];

        // generates values/label from raw data, upon change.
        void set(Lap l) {
            // Skipping the work when nothing changed matters because onLapsChanged calls set for
            // every completed lap on each update.
            if (l.number != number || l.duration != time || l.distance != distance) {
                number = l.number;
                textNumber = String.format(Locale.ENGLISH, "%d", number);
                time = l.duration;
                int t = (int) l.duration;
                // Example: a duration of 125.37 s gives t=125 and dec=(int)1253.7%10=3, which
                // formats as "2:05.3".
                int dec = (int) (l.duration * 10) % 10;
                textValue[VALUE_TIME] = String.format(Locale.ENGLISH, "%d:%02d.%d", t / 60, t % 60, dec);
                textUnit[VALUE_TIME] = "";
                distance = l.distance;
                textValue[VALUE_DISTANCE] = String.format(Locale.ENGLISH, "%.2f", UnitConvert.convertDistance(l.distance, distanceUnit));
                textUnit[VALUE_DISTANCE] = UNIT_SPACE + distanceUnit;
                // A zero duration gives NaN, which ends up shown as "--" instead of dividing by
                // zero. Otherwise the distance/time ratio goes to UnitConvert, and the result is
                // shown as whole minutes and seconds, so 330 becomes 5'30".
                float pace = time > 0 ? l.distance / time : Float.NaN;
                pace = UnitConvert.convertPace(pace, paceUnit);
                textValue[VALUE_PACE] = Float.isNaN(pace) ? "--" : String.format(Locale.ENGLISH, "%d'%02d\"", (int) pace / 60, (int) pace % 60);
                textUnit[VALUE_PACE] = UNIT_SPACE + paceUnit;
                // Heart rate and power show one decimal, or "--" when the lap has no reading.
                textValue[VALUE_HR] = Float.isNaN(l.hr) ? "--" : String.format(Locale.ENGLISH, "%.1f", l.hr);
                textUnit[VALUE_HR] = UNIT_SPACE + "bpm";
                textValue[VALUE_POWER] = Float.isNaN(l.power) ? "--" : String.format(Locale.ENGLISH, "%.1f", l.power);
                textUnit[VALUE_POWER] = UNIT_SPACE + "W";
            }
        }
    }

    ScreenLaps(Activity context) {
        super(context, ID, context.getString(R.string.screen_laps), context.getDrawable(R.drawable.icon_running));
        // update unit of measure
        distanceUnit = Preferences.getDistanceUnit(context);
        paceUnit = Preferences.getPaceUnit(context);
    }

    @Override
    public void onShow(Context context) {
        super.onShow(context);
        // update unit of measure
        distanceUnit = Preferences.getDistanceUnit(context);
        paceUnit = Preferences.getPaceUnit(context);
    }

    @Override
    public void onTrigger(WorkoutData data, int cause) {
        // reset the lap list.
        if (cause == WorkoutData.TRIGGER_ZERO) {
            // A zero trigger empties the list and the current-lap strings, so draw shows only the
            // separator lines.
            mLaps.clear();
            mNumber = mTime = mDistance = "";
            invalidateSelf();
        }
    }

    @Override
    public void onLapsChanged(Laps laps) {
        // apply WorkoutData update to local value strings.
        synchronized (laps.mLaps) {
            // number of the current lap = previous lap count + 1.
            int lapCount = laps.mLaps.size();
            // With two laps completed, the lap in progress is shown as "3".
            mNumber = String.format(Locale.ENGLISH, "%d", lapCount + 1);

            // The current lap time is truncated to whole seconds: a duration of 400.8 with the
            // last lap ending at 250 gives 150, shown as "2:30".
            int currentLapTime = (int) (laps.duration - laps.lastLapTime);
            mTime = String.format(Locale.ENGLISH, "%d:%02d", currentLapTime / 60, currentLapTime % 60);
            float distance = laps.distance - laps.lastLapDistance;
            // The NaN check tests the total distance, not the difference, and the unit is appended
            // in both cases.
            mDistance = (Float.isNaN(laps.distance) ? "--" : String.format(Locale.ENGLISH, "%.2f", UnitConvert.convertDistance(distance, distanceUnit))) + UNIT_SPACE + distanceUnit;

            while (mLaps.size() > lapCount) mLaps.remove(mLaps.size() - 1);
            while (lapCount > mLaps.size()) mLaps.add(new LapItem());
            // The trim and grow loops above make index i match completed lap i, and the existing
            // items are reused so unchanged laps skip formatting.
            for (int i = 0; i < lapCount; i++)
                mLaps.get(i).set(laps.mLaps.get(i));
        }
        // The redraw request is made after the lock on the Laps list is released.
        invalidateSelf();
    }

    @Override
    public void init() {
        super.init();

        mLeftX = mWidth * 0.21f;
        mRightX = mWidth * 0.82f;
        mSpaceX = mWidth * 0.02f;
        mCurrentY = mHeight * 0.33f;
        // Each earlier lap is drawn one row height below the previous one, starting under the
        // current lap.
        mLapH = mHeight * 0.12f;

        mPaintBg = new Paint();
        mPaintBg.setColor(Color.WHITE);
        // Alpha 30 makes the separator lines a faint white over the background.
        mPaintBg.setAlpha(30);

        mPaintNormal = new Paint();
        mPaintNormal.setTypeface(ResourcesCompat.getFont(mCtx, R.font.enigmatic));
        mPaintNormal.setTextAlign(Paint.Align.RIGHT);
        mPaintNormal.setAntiAlias(true);
        mPaintNormal.setColor(Color.WHITE);
        mPaintSmall = new Paint(mPaintNormal);
        // The small and tiny paints align left, so each unit starts exactly where the
        // right-aligned number before it ends.
        mPaintSmall.setTextAlign(Paint.Align.LEFT);
        mPaintTiny = new Paint(mPaintNormal);
        mPaintTiny.setTextAlign(Paint.Align.LEFT);
        mPaintBig = new Paint(mPaintNormal);

        // For a 400 px high display the text sizes are 14, 24, 44 and 60 px.
        mPaintTiny.setTextSize(mHeight * 3.5f / 100);
        mPaintSmall.setTextSize(mHeight * 6f / 100);
        mPaintNormal.setTextSize(mHeight * 11f / 100);
        mPaintBig.setTextSize(mHeight * 15f / 100);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The background is also skipped when high contrast is turned on.
        if (!mAmbient && mBackground != null && !Preferences.highContrast) mBackground.draw(canvas);

        // value set: which value of interval should be displayed at the right/primary position?
        // e.g. VALUE_TIME/distance/pace, toggled by touching the screen.

        // draw last interval (high position, colored fully)
        mPaintNormal.setAlpha(255);
        canvas.drawText(mNumber, mLeftX, mCurrentY, mPaintNormal);
        canvas.drawText(mDistance, mLeftX + mSpaceX, mCurrentY, mPaintSmall);
        canvas.drawText(mTime, mRightX, mCurrentY, mPaintBig);

        // draw lines and previous intervals (smaller, fading out)
        float currentY = mCurrentY;
        // A 3 px line separates the current lap from the list below; the lines between earlier
        // laps are 1 px.
        canvas.drawRect(new RectF(0, currentY + mLapH * 0.16f, mWidth, currentY + mLapH * 0.16f + 3), mPaintBg);
        // pos starts at the newest completed lap and goes down. When there are fewer than five
        // laps, the remaining rows show only their lines.
        int pos = mLaps.size() - 1;
        // display up to 5 previous intervals
        for (int i = 0; i < 5; i++) {
            currentY += mLapH;
            LapItem e = pos >= 0 ? mLaps.get(pos) : null;
            // thin line
            canvas.drawRect(new RectF(0, currentY + mLapH * 0.16f, mWidth, currentY + mLapH * 0.16f + 1), mPaintBg);
            // text
            if (e != null && e.textNumber != null) {
                // The most recent completed lap is drawn at alpha 230 and older laps at 160.
                mPaintNormal.setAlpha(pos == mLaps.size() - 1 ? 230 : 160);
                canvas.drawText(e.textNumber, mLeftX, currentY, mPaintNormal);
                // The left column shows distance when time is in the right column, and time for
                // every other choice.
                canvas.drawText(e.textValue[mValueIndex == VALUE_TIME ? VALUE_DISTANCE : VALUE_TIME] + e.textUnit[mValueIndex == VALUE_TIME ? VALUE_DISTANCE : VALUE_TIME], mLeftX + mSpaceX, currentY, mPaintSmall);
                canvas.drawText(e.textValue[mValueIndex], mRightX, currentY, mPaintNormal);
                String unit = e.textUnit[mValueIndex];
                // Units are skipped when empty; only the time value has no unit.
                if (unit.length() > 0) canvas.drawText(unit, mRightX, currentY, mPaintTiny);
            }
            pos--;
        }
        super.drawOverlays(canvas, Header.ALL);
    }

    // Tapping the right side of the screen cycles through the displayed lap value.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX(), y = event.getY();
            float width = v.getWidth(), height = v.getHeight();
            // On a 400x400 view the active area is x>300 with 80<y<320.
            if (x > width * 0.75 && y > height * 0.2 && y < height * 0.8) {
                // The index cycles time, distance, pace, heart rate, power and then back to time.
                mValueIndex = (mValueIndex + 1) % VALUE_MAX;
                Feedback.tapFeedback(mCtx);
                invalidateSelf();
                // This ACTION_DOWN is not passed to Screen.onTouch, so no long-press timer starts
                // for it.
                return v.performClick();
            }
        }
        // Every other event, and a press outside the active area, goes to the base class's
        // long-press and listener handling.
        return super.onTouch(v, event);
    }

    @Override
    public void onAlertMin(Alert a, String info) {
        // not used in this screen.
    }

    @Override
    public void onAlertMax(Alert a, String info) {
        // not used in this screen.
    }

    /**
     * This screen gets its data only through onLapsChanged and onTrigger.
     */
    @Override
    public void onChanged(WorkoutData data) {
        // not used in this screen.
    }
}
