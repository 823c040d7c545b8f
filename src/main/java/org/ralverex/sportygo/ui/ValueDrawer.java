/*
 * Draws a numeric value split at its last decimal point into a large whole part and a smaller
 * fraction, with a unit label below, as a block placed around a fixed point. The setters only
 * store strings and the device flag. drawMiddle measures them with the copied paints and draws
 * value and unit, aligned by the alignment factor.
 */
package org.ralverex.sportygo.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Locale;

class ValueDrawer {
    private final float mX;
    private final float mY;
    private final float mAlign;
    private final Paint mPaintBig;
    private final Paint mPaintSmall;
    private final Paint mPaintUnit;
    private String mBig = "";
    private String mSmall = "";
    private String mUnit = "";
    private final float mHighlightAlpha = 0.0f;
    private final Paint mPaintHighlight;

    private String mDeviceOriginal = ""; // to tell a changed device
    private boolean mIsBluetooth = false;

    /**
     * Copies the paints so that changes made here, such as the text scale reset, do not reach the
     * caller's paints.
     */
    ValueDrawer(Paint big, Paint small, Paint unit, float x, float y, float align) {
        mPaintBig = new Paint(big);
        mPaintSmall = new Paint(small);
        mPaintUnit = new Paint(unit);
        mPaintHighlight = new Paint();
        mPaintHighlight.setColor(Color.WHITE);
        mX = x;
        mY = y;
        mAlign = align;
    }

    void setUnit(String unit) {
        mUnit = unit;
    }

    /**
     * Recomputes the flag only when the device string changes. An empty string counts as not
     * Bluetooth.
     */
    void setDevice(String device) {
        if (!mDeviceOriginal.equals(device)) {
            mDeviceOriginal = device;
            mIsBluetooth = !device.isEmpty();
        }
    }

    /**
     * With format "%.1f" and 12.34, the text "12.3" splits into big "12" and small ".3". NaN shows
     * "--". A point at index 0 leaves the whole text in big.
     */
    void setNumber(String format, float value) {
        if (Float.isNaN(value)) {
            mBig = "--";
            mSmall = "";
        } else {
            mBig = String.format(Locale.ENGLISH, format, value);
            int point = mBig.lastIndexOf('.');
            if (point > 0) {
                mSmall = mBig.substring(point);
                mBig = mBig.substring(0, point);
            } else
                mSmall = "";
        }
    }

    void setText(String big, String small) {
        mBig = big;
        mSmall = small;
    }

    void drawMiddle(Canvas canvas) {
        float textSize = mPaintBig.getTextSize();
        float unitSize = mPaintUnit.getTextSize();
        float valueWidth = 0;
        String unit = mUnit;
        float tx_big = mPaintBig.measureText(mBig);

        float tx_small = mPaintSmall.measureText(mSmall);
        valueWidth += tx_big + tx_small;
        float unitWidth = mPaintUnit.measureText(unit);
        float total_height = textSize + unitSize;
        float total_width = Math.max(valueWidth, unitWidth);
        // mAlign 0 puts the block's left edge at mX, 0.5 centres it and 1 right-aligns it. For
        // example, width 100, mAlign 0.5 and mX 200 give left 150.
        float left = mX - mAlign * total_width;
        // Centres the value and unit stack vertically on mY. The value baseline sits one text size
        // below top, and the unit baseline sits at the bottom.
        float top = mY - total_height / 2;
        canvas.drawText(mBig, left, top + textSize, mPaintBig);
        if (tx_small > 0)
            canvas.drawText(mSmall, left + tx_big, top + textSize, mPaintSmall);

        // Applies the same alignment to the unit within the block width, so a narrower unit lines
        // up with the value.
        canvas.drawText(unit, left + mAlign * (total_width - unitWidth), top + total_height,
                mPaintUnit);

        mPaintBig.setTextScaleX(1);
        mPaintSmall.setTextScaleX(1);
    }

}
