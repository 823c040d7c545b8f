/*
 * Draws one value on a canvas: a number split at its decimal point into a large whole part and a
 * smaller fraction, plus a unit label that may carry a Bluetooth device name or icon. Setters
 * store the text, unit, device and color. drawCompact or drawMiddle then lays them out around the
 * anchor point and squeezes text horizontally to fit the optional rectangle, resetting the scale
 * afterwards. startHighlight fades in a highlight alpha on a background thread and stopHighlight
 * zeroes it; both draw methods paint a translucent rectangle from that alpha.
 */
package org.ralverex.sportygo.wear.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.Locale;

public class ValueDrawer {
    private RectF mRectF;
    private final Paint mPaintBig;
    private final Paint mPaintSmall;
    private final Paint mPaintUnit;
    private final Paint mPaintHighlight;
    private final Paint.FontMetrics fmBig;
    private final Paint.FontMetrics fmSmall;
    private String mBig = "";
    private String mSmall = "";
    private String mUnit = "";
    private String mDeviceOriginal = "";
    private Bitmap mIconBluetooth;
    private boolean mIsBluetooth = false;
    private int mColor = 0;
    private final float mX;
    private float mY;
    private final float mAlign;
    private boolean mHighlightArising = false;
    private float mHighlightAlpha = 0.0f;

    /**
     * The paints are copied, so later color and scale changes stay local to this value. Font
     * metrics are read once here. align sets the anchor: x minus width times align puts 0 at the
     * left edge, 0.5 at the centre and 1 at the right edge.
     */
    public ValueDrawer(Paint paintBig, Paint paintSmall, Paint paintUnit, float x, float y, float align) {
        mPaintBig = new Paint(paintBig);
        mPaintSmall = new Paint(paintSmall);
        mPaintUnit = new Paint(paintUnit);
        mPaintHighlight = new Paint();
        mPaintHighlight.setColor(Color.WHITE);
        fmBig = mPaintBig.getFontMetrics();
        fmSmall = mPaintSmall.getFontMetrics();
        mX = x;
        mY = y;
        mAlign = align;
    }

    /**
     * Always false until setRect has supplied a rectangle.
     */
    boolean contains(float x, float y) {
        return mRectF != null && mRectF.contains(x, y);
    }

    ValueDrawer setRect(RectF rectF) {
        mRectF = rectF;
        return this;
    }

    ValueDrawer setBluetoothIcon(Bitmap icon) {
        mIconBluetooth = icon;
        return this;
    }

    ValueDrawer setHighlightColor(int color) {
        mPaintHighlight.setColor(color);

        return this;
    }


    /**
     * After a 400 ms delay, alpha rises by 0.1 every 50 ms and each step invalidates the drawable,
     * so it reaches 1 after about ten steps. The loop ends early once stopHighlight clears the
     * arising flag.
     */
    void startHighlight(final Drawable drawable) {
        mHighlightArising = true;
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(400);
                    while (mHighlightAlpha < 1.0f && mHighlightArising) {
                        mHighlightAlpha += 0.1f;
                        if (mHighlightAlpha > 1.0f) {
                            mHighlightAlpha = 1.0f;
                        }
                        drawable.invalidateSelf();
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Zeroing the alpha makes the next draw skip the highlight rectangle.
     */
    void stopHighlight(final Drawable drawable) {
        mHighlightArising = false;
        mHighlightAlpha = 0.0f;

        try {
            drawable.invalidateSelf();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void clear() {
        mBig = "";
        mSmall = "";
        mUnit = "";
        mDeviceOriginal = "";
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    /**
     * Only a changed name is stored. An empty name turns the Bluetooth label off, and a null name
     * throws from isEmpty.
     */
    public void setDevice(String device) {
        if (!mDeviceOriginal.equals(device)) {
            mDeviceOriginal = device;
            mIsBluetooth = !device.isEmpty();
        }
    }

    /**
     * The unit paint is set to white and then multiplied by the color filter, so it shows the
     * value's color at half alpha. Because mColor starts at 0, a first call with 0 changes
     * nothing.
     */
    public void setColor(int c) {
        if (mColor != c) {
            mColor = c;
            mPaintBig.setColor(c);
            mPaintSmall.setColor(c);
            mPaintUnit.setColor(Color.WHITE);
            mPaintUnit.setColorFilter(new PorterDuffColorFilter(c, PorterDuff.Mode.MULTIPLY));
            mPaintUnit.setAlpha(128);
        }
    }

    void setY(float y) {
        mY = y;
    }

    /**
     * Locale.ENGLISH keeps '.' as the separator. For example, "%.2f" with 12.345 gives "12.35", so
     * big is "12" and small is ".35". A string without a dot, or starting with one, stays entirely
     * in big.
     */
    public void setNumber(String number_format, float value) {
        if (Float.isNaN(value)) {
            mBig = "--";
            mSmall = "";
        } else {
            mBig = String.format(Locale.ENGLISH, number_format, value);
            int i = mBig.lastIndexOf('.');
            if (i > 0) {
                mSmall = mBig.substring(i);
                mBig = mBig.substring(0, i);
            } else {
                mSmall = "";
            }
        }
    }

    public void setText(String big, String small) {
        mBig = big;
        mSmall = small;
    }

    void drawCompact(Canvas canvas) {
        // A Bluetooth device's value is shown with the device's name
        final String unit = (mIsBluetooth ? mDeviceOriginal + " " : "") + mUnit;
        // The unit is drawn in the same column as the fraction, so that column's width is the
        // larger of the two.
        float width_big = mPaintBig.measureText(mBig);
        float width_small = mPaintSmall.measureText(mSmall);
        float width_unit = mPaintUnit.measureText(unit);
        float width_total = Math.max(width_small, width_unit);

        if (mRectF != null) {
            final float width = mRectF.width();
            if (width_unit > width_small) {
                // A unit wider than a quarter of the rectangle is squeezed to exactly that
                // quarter; for example, a width of 200 and a unit of 80 give a scale of 50/80 =
                // 0.625.
                if (width_unit > width * 0.25f) {
                    mPaintUnit.setTextScaleX(width * 0.25f / width_unit);
                    width_unit = mPaintUnit.measureText(unit);
                    width_total = Math.max(width_small, width_unit);
                }

            }
            final float total = width_total + width_big;
            if (total > 0) {
                // For example, a total of 250 in a width of 200 scales the number paints by 0.8.
                // The unit keeps its own earlier scale.
                float scale = width / total;
                if (scale < 1.0f) {
                    mPaintBig.setTextScaleX(scale);
                    mPaintSmall.setTextScaleX(scale);
                    width_big = mPaintBig.measureText(mBig);
                    width_total = Math.max(mPaintSmall.measureText(mSmall), width_unit);
                }
            }
        }
        width_total += width_big;
        if (mHighlightAlpha > 0 && mRectF != null) {
            mPaintHighlight.setAlpha((int) (mHighlightAlpha * 0x80));
            canvas.drawRect(mRectF, mPaintHighlight);
        }

        canvas.drawText(mBig, mX - width_total * mAlign, mY, mPaintBig);
        // The unit is right-aligned within the column, on the same baseline as the big text.
        canvas.drawText(unit, mX - width_total * mAlign + (width_total - width_unit), mY, mPaintUnit);
        // Subtracting the ascents lines up the top of the small fraction with the top of the big
        // digits.
        canvas.drawText(mSmall, mX - width_total * mAlign + width_big, mY + fmBig.ascent - fmSmall.ascent, mPaintSmall);

        // The scales are reset because the paints persist between draws and the next measurement
        // must start unscaled.
        mPaintBig.setTextScaleX(1.0f);
        mPaintSmall.setTextScaleX(1.0f);
        mPaintUnit.setTextScaleX(1.0f);
    }

    void drawMiddle(Canvas canvas) {
        final float textSize = mPaintBig.getTextSize();
        final float iconSize = mPaintUnit.getTextSize();

        // When no icon bitmap is set, the text "BLE " stands in for it. With an icon, the icon
        // takes a square the size of the unit text.
        final String deviceRaw = mIconBluetooth == null && mIsBluetooth ? "BLE " : "";
        final String unitRaw = deviceRaw + mUnit;
        float text_width_unit = mIconBluetooth != null && mIsBluetooth ? iconSize : 0;
        float text_width_big = mPaintBig.measureText(mBig);
        float text_width_small = mPaintSmall.measureText(mSmall);
        float text_width = mPaintUnit.measureText(unitRaw) + text_width_unit;
        float text_width_total = text_width_big + text_width_small;
        // The number line sits above the unit line, and y centres this two-line block vertically
        // on mY.
        float text_height_total = textSize + iconSize;
        if (text_width_total < text_width) text_width_total = text_width;

        // Only the number paints are scaled, so the unit line keeps its measured width.
        if (mRectF != null && text_width_total > 0) {
            float scale = mRectF.width() / text_width_total;
            if (scale < 1.0f) {
                mPaintBig.setTextScaleX(scale);
                mPaintSmall.setTextScaleX(scale);
                text_width_big = mPaintBig.measureText(mBig);
                text_width_small = mPaintSmall.measureText(mSmall);
                text_width_total = text_width_big + text_width_small;
                if (text_width_total < text_width) text_width_total = text_width;
            }
        }

        float x = mX - text_width_total * mAlign;
        float y = mY - text_height_total / 2;

        if (mHighlightAlpha > 0 && mRectF != null) {
            mPaintHighlight.setAlpha((int) (mHighlightAlpha * 0x80));
            canvas.drawRect(mRectF, mPaintHighlight);
        }

        canvas.drawText(mBig, x, y + textSize, mPaintBig);
        if (text_width_small > 0)
            canvas.drawText(mSmall, x + text_width_big, y + textSize, mPaintSmall);
        if (mIsBluetooth && mIconBluetooth != null) {
            // The narrower line is shifted by the width difference times align, so both lines
            // follow the same alignment.
            float xi = x + (text_width_total-text_width) * mAlign;
            // The icon's bottom edge sits on the unit line's baseline.
            float yi = y + text_height_total - text_width_unit;
            canvas.drawBitmap(mIconBluetooth, null, new RectF(xi, yi, xi + text_width_unit, yi + text_width_unit), mPaintUnit);
        }
        canvas.drawText(unitRaw, x + text_width_unit + (text_width_total - text_width) * mAlign, y + text_height_total, mPaintUnit);
        mPaintBig.setTextScaleX(1.0f);
        mPaintSmall.setTextScaleX(1.0f);
    }
}
