/*
 * Draws the live workout screen: a background image sized to the display and four value blocks for
 * heart rate, pace or speed, distance and power, each placed and sized as a fraction of the
 * screen. The owning fragment calls the setters with raw values. These are formatted here,
 * converted by UnitConvert where a unit applies, and handed to ValueDrawer objects. draw then
 * paints the background, followed by each block. The setters do not invalidate, so the caller must
 * do that to get a redraw.
 */
package org.ralverex.sportygo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import java.util.Locale;

import org.ralverex.sportygo.R;

public class DataDrawable extends Drawable {

    private final ValueDrawer mDrawerHR;
    private final ValueDrawer mDrawerPace;
    private final ValueDrawer mDrawerDistance;
    private final ValueDrawer mDrawerPower;
    private final Drawable mBackground;

    DataDrawable(Context context) {
        // Sizes come from the whole display rather than the drawable's bounds, so the layout is
        // fixed at construction.
        final float width = context.getResources().getDisplayMetrics().widthPixels;
        final float height = context.getResources().getDisplayMetrics().heightPixels;
        mBackground = ResourcesCompat.getDrawable(context.getResources(), R.drawable.bg, null);
        if (mBackground != null) {
            mBackground.setBounds(0, 0, (int) width, (int) height);
        }
        Paint paint = new Paint();
        paint.setTypeface(ResourcesCompat.getFont(context, R.font.enigmatic));
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        final Paint paintHR = new Paint(paint);
        final Paint paintHRUnit = new Paint(paint);
        final Paint paintPace = new Paint(paint);
        final Paint paintPaceUnit = new Paint(paint);
        final Paint paintDevice = new Paint(paint);
        // Text sizes scale with screen width: on a 1080-pixel-wide screen the heart-rate digits
        // are 259.2 px and the device label 54 px.
        paintHR.setTextSize(width * (24f/100f));
        paintHRUnit.setTextSize(width * (12f/100f));
        paintPace.setTextSize(width * (20f/100f));
        paintPaceUnit.setTextSize(width * (10f/100f));
        paintDevice.setTextSize(width * (5f/100f));
        // Heart rate and power share the large paints on the centre line at 30% and 70% of the
        // height; pace and distance use the smaller paints side by side at 25% and 75% of the
        // width, half way down.
        mDrawerHR = new ValueDrawer(paintHR, paintHRUnit, paintDevice, 0.5f * width, 0.3f * height, 0.5f);
        mDrawerPace = new ValueDrawer(paintPace, paintPaceUnit, paintDevice, 0.25f * width, 0.5f * height, 0.5f);
        mDrawerDistance = new ValueDrawer(paintPace, paintPaceUnit, paintDevice, 0.75f * width, 0.5f * height, 0.5f);
        mDrawerPower = new ValueDrawer(paintHR, paintHRUnit, paintDevice, 0.5f * width, 0.7f * height, 0.5f);
        mDrawerPace.setNumber("%.1f", 23.4f);
        mDrawerPace.setUnit("km/h");
        mDrawerDistance.setNumber("%.1f", 34.5f);
        mDrawerDistance.setUnit("km");
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (mBackground != null) {
            mBackground.draw(canvas);
        }
        mDrawerHR.drawMiddle(canvas);
        mDrawerPace.drawMiddle(canvas);
        mDrawerDistance.drawMiddle(canvas);
        mDrawerPower.drawMiddle(canvas);
    }

    void setHR(int hr, String device) {
        // A negative heart rate, such as the -1 the fragment uses when no reading exists, shows as
        // "--".
        mDrawerHR.setText(hr >= 0 ? String.format(Locale.ENGLISH, "%d", hr) : "--", "");
        mDrawerHR.setUnit("bpm");
        mDrawerHR.setDevice(device);
    }

    void setPace(float speed, String device, String unit) {
        // NaN or a negative value marks a missing reading, and the dash form follows the unit, so
        // a pace unit shows "--:--".
        if (Float.isNaN(speed) || speed < 0) {
            if (UnitConvert.isPace(unit))
                mDrawerPace.setText("--:--", "");
            else
                mDrawerPace.setText("--", "");
        } else {
            if (UnitConvert.isPace(unit)) {
                // The converted value is treated as seconds and split into minutes and seconds, so
                // 330 shows as 5:30.
                int seconds = (int) UnitConvert.convertPace(speed, unit);
                mDrawerPace.setText(String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60), "");
            } else {
                speed = UnitConvert.convertSpeed(speed, unit);
                mDrawerPace.setText(String.format(Locale.ENGLISH, "%.1f", speed), "");
            }
        }
        mDrawerPace.setUnit(unit);
        mDrawerPace.setDevice(device);
    }

    void setDistance(float distance, String device, String unit) {
        // Distance and power have no missing-value check; the value is formatted as given, with
        // three and one decimals.
        mDrawerDistance.setNumber("%.3f", UnitConvert.convertDistance(distance, unit));
        mDrawerDistance.setUnit(unit);
        mDrawerDistance.setDevice(device);
    }

    void setPower(float power, String device) {
        mDrawerPower.setNumber("%.1f", power);
        mDrawerPower.setUnit("W");
        mDrawerPower.setDevice(device);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Alpha and colour filters are ignored, and the drawable always reports itself as opaque.
        return PixelFormat.OPAQUE;
    }
}
