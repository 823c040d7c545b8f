/*
 * Landing screen drawn as a Drawable with five round buttons: a large workout-type button in the
 * middle, a GPS status button and a heart-rate button along the top, and diary and Bluetooth
 * buttons below them. init lays the buttons out from the display size. onShow refreshes the
 * workout type and diary summary from stored data. onChanged copies WorkoutData and the header's
 * GPS and Bluetooth status into button text and icons, and redraws only when something changed.
 * Pressing the workout, Bluetooth or diary button highlights it, and releasing it sets
 * WearMainActivity's static pause flag and then starts a helper activity.
 */
package org.ralverex.sportygo.wear.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.Alert;
import org.ralverex.sportygo.wear.core.Laps;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.general.Feedback;
import org.ralverex.sportygo.wear.general.Preferences;

/** Landing screen that shows workout selection and sensor status icons. */
public class ScreenLanding extends Screen {

    public static final int ID = 0;

    /**
     * Starts at -2 so that the first onChanged with any other heart-rate value sets the button
     * text.
     */
    private int mHR = -2;
    /**
     * Resource id of the bitmap currently in mButtonHR, kept so onChanged decodes a new bitmap
     * only when the resource actually changes.
     */
    private int mIconHR = R.drawable.icon_hr;

    /**
     * Holds the header as it was when init ran; onChanged reads its GPS and Bluetooth status
     * strings and the GPS icon.
     */
    private Header mOverlayHeader;

    ScreenLanding(Activity context) {
        super(context, ID, context.getString(R.string.screen_landing), AppCompatResources.getDrawable(context, R.drawable.icon_settings));
    }

    /**
     * Bound to the main looper and separate from the base class's handler; it only runs the
     * delayed release of pressed buttons.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Button mButtonTopLeft;

    private Button mButtonActivity;

    private Button mButtonBluetooth;

    private Button mButtonHR;

    private Button mButtonDiary;

    // encapsulates a round button with a center bitmap (icon).
    class Button {

        public Bitmap icon = null;

        /**
         * The background bitmaps are set only by loadButton, so buttons built without it (top-left
         * and heart rate) draw just their icon and text.
         */
        Bitmap button = null, buttonPressed = null;
        float x, y, size;
        RectF rect, rectIcon;
        Paint paintButton, paintForeground;
        // whether the button is currently pressed (and highlighted).
        boolean pressed = false;
        public String text = "";

        Button(float x, float y, float size) {
            this.x = x;
            this.y = y;
            this.size = size;
            // Square of side size centred on (x,y), used as the background bitmap's bounds; hit
            // testing uses the inscribed circle instead.
            rect = new RectF(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
            // The icon sits in the upper half of the button: for size 100 at (50,50) it fills x
            // 25..75 and y 5..55, which leaves room for the text baseline at y+0.25*size = 75.
            rectIcon = new RectF(x - size / 4, y - 0.45f * size, x + size / 4, y + 0.05f * size);
            // Both paints start as one default Paint; setPaint replaces only the foreground, so
            // backgrounds are always drawn with the plain default paint.
            paintForeground = paintButton = new Paint();
        }

        Button setPaint(Paint paint) {
            paintForeground = paint;
            return this;
        }

        // load button background.
        Button loadButton() {
            button = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.ic_button2_blue);
            buttonPressed = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.ic_button2_orange);
            return this;
        }

        // load a center icon.
        Button loadIcon(int id) {
            icon = BitmapFactory.decodeResource(mCtx.getResources(), id);
            return this;
        }

        void draw(Canvas canvas) {
            // draw the button's round rectangle background.
            if (button != null)
                canvas.drawBitmap(pressed ? buttonPressed : button, null, rect, paintButton);
            // draw a center icon bitmap.
            if (icon != null)
                canvas.drawBitmap(icon, null, rectIcon, paintForeground);
            // draw the text label.
            if (text.length()>0)
                canvas.drawText(text, x, y + size * 0.25f, paintForeground);
        }

        // check if a given coordinate falls inside this button.
        boolean tappedInto(float touchX, float touchY) {
            // Circular hit test. A button at (80,100) with size 60 is hit by a tap at (100,120),
            // because the distance is about 28.3 and the radius is 30.
            double distance = Math.sqrt(Math.pow(touchX - x, 2) + Math.pow(touchY - y, 2));
            return distance <= size / 2;
        }
    }

    @Override
    public void init() {
        super.init();
        // Screen.init must run first, because it fills mWidth, mHeight and mBackground, which the
        // layout below uses.
        mOverlayHeader = mHeader;

        Paint paintNormal = new Paint();
        paintNormal.setTypeface(ResourcesCompat.getFont(mCtx, R.font.enigmatic));
        paintNormal.setTextAlign(Paint.Align.CENTER);
        paintNormal.setAntiAlias(true);
        paintNormal.setColor(Color.WHITE);
        Paint paintSmall = new Paint(paintNormal);

        // For a 400 px wide display this gives 28 px text for the workout button and 20 px for the
        // others.
        paintNormal.setTextSize(mWidth * 7/100);
        paintSmall.setTextSize(mWidth * 5/100);

        // position of the top-left button; the other buttons are laid out relative to it.
        float top = mHeight * 0.35f, left = mWidth * 0.20f;

        // On a 400x400 display the top-left button is at (80,140) with size 80 and the heart-rate
        // button at (320,140). Diary and Bluetooth are at (80,240) and (320,240) with size 120.
        // The workout button is at (200,200) with size 200 and overlaps them.
        mButtonTopLeft = new Button(left, top, mHeight * 0.20f).setPaint(paintSmall);
        mButtonHR = new Button(left + mWidth*0.60f, top, mHeight * 0.20f).setPaint(paintSmall).loadIcon(mIconHR);
        mButtonDiary = new Button(left, top + 0.25f * mHeight, mHeight * 0.30f).setPaint(paintSmall).loadButton().loadIcon(R.drawable.icon_diary);
        mButtonBluetooth = new Button(left + mWidth*0.60f, top + 0.25f * mHeight, mHeight * 0.30f).setPaint(paintSmall).loadButton().loadIcon(R.drawable.icon_bluetooth);
        // Shows a generic icon until onShow or onChanged loads the icon for the chosen workout
        // type.
        mButtonActivity = new Button(left + mWidth*0.30f, top + mHeight*0.15f, mHeight * 0.5f).setPaint(paintNormal).loadButton().loadIcon(R.drawable.icon_unknown);

        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
        // The background is skipped in ambient mode, so only the buttons and the header are drawn.
        if (!mAmbient && mBackground != null) mBackground.draw(canvas);

        mButtonTopLeft.draw(canvas);
        mButtonBluetooth.draw(canvas);
        mButtonDiary.draw(canvas);
        mButtonHR.draw(canvas);
        // The workout button is drawn last, so it stays on top where it overlaps the smaller
        // buttons.
        mButtonActivity.draw(canvas);

        super.drawOverlays(canvas, Header.ESSENTIAL);
    }

    @Override
    public void onShow(Context context) {
        // super.onShow runs init on the first show, so mButtonDiary exists by the time the diary
        // line below uses it.
        super.onShow(context);

        // update icon and text.
        if (mButtonActivity != null) {
            mButtonActivity.text = Preferences.getWorkoutType(mCtx);
            // The icon resource is looked up from the workout type text just stored, so the icon
            // and the label always match.
            mButtonActivity.loadIcon(Preferences.getActivityIconId(mButtonActivity.text));
        }
        mButtonDiary.text = Diary.getRecentSummary(mCtx);

        invalidateSelf();
    }

    @Override
    public void onChanged(WorkoutData data) {
        // Updates that arrive before init has built the buttons are ignored.
        if (mButtonActivity == null) return;
        boolean redraw = false;

        // The icon is decoded again only when the type string differs from the label, which avoids
        // decoding a bitmap on every update.
        if (!data.type.equals(mButtonActivity.text)) {
            mButtonActivity.text = data.type;
            mButtonActivity.icon = BitmapFactory.decodeResource(mCtx.getResources(), Preferences.getActivityIconId(data.type));
            redraw = true;
        }

        if (mOverlayHeader != null) {
            // The GPS icon is compared by reference, so any new bitmap object from the header
            // counts as a change.
            if (!mOverlayHeader.mGPS.equals(mButtonTopLeft.text)
                    || mOverlayHeader.iconGPS != mButtonTopLeft.icon) {
                mButtonTopLeft.text = mOverlayHeader.mGPS;
                mButtonTopLeft.icon = mOverlayHeader.iconGPS;
                redraw = true;
            }
            if (!mOverlayHeader.mBluetooth.equals(mButtonBluetooth.text)) {
                mButtonBluetooth.text = mOverlayHeader.mBluetooth;
                redraw = true;
            }
        }

        if (data.hr != mHR) {
            mHR = data.hr;
            // A negative heart rate shows "--"; for example 72 becomes "72".
            mButtonHR.text = mHR < 0 ? "--" : mHR + "";
            redraw = true;
        }

        // An empty heart-rate device name selects the built-in sensor icon; any other name selects
        // the Bluetooth heart-rate icon.
        int iconHR = (data.hrDevice.equals("")) ? R.drawable.icon_hr : R.drawable.icon_bluetooth_hr;
        if (iconHR != mIconHR) {
            mIconHR = iconHR;
            mButtonHR.icon = BitmapFactory.decodeResource(mCtx.getResources(), mIconHR);
            redraw = true;
        }

        if (redraw) {
            invalidateSelf();
        }
    }

    @Override
    public void onTrigger(WorkoutData data, int cause) {
        // not used in this screen.
    }

    /**
     * Called with true on ACTION_DOWN and false on ACTION_UP. Only the press gives tap feedback,
     * and each call also schedules a reset to unpressed two seconds later.
     */
    private void SetPressed(final Button btn, boolean activated) {
        btn.pressed = activated;

        invalidateSelf();

        //give some feedback
        if(activated)
            Feedback.tapFeedback(mCtx);
        // have the button automatically depressed in 2 seconds after being clicked.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btn.pressed = false;
                invalidateSelf();
            }
        }, 2000);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN and ACTION_UP are handled here and never reach Screen.onTouch, so the base
        // long-press timer and its touch listener never fire for this screen.
        boolean touched = event.getAction() == MotionEvent.ACTION_DOWN;
        boolean tapped = event.getAction() == MotionEvent.ACTION_UP;
        if (!touched && !tapped) return super.onTouch(v, event);

        float x = event.getX(), y = event.getY();

        // The workout button is checked first, so a touch where it overlaps the diary or Bluetooth
        // button goes to the workout button. The top-left and heart-rate buttons have no touch
        // action.
        if (mButtonActivity.tappedInto(x, y)) {

            SetPressed(mButtonActivity, touched);
            if(tapped) {
                // The flag is set before startActivity, so it is already set when this activity
                // pauses for the helper screen.
                WearMainActivity.pausedWhileStartingHelperActivity = true;
                mCtx.startActivity(new Intent(mCtx, WorkoutSelection.class));
            }
        } else if (mButtonBluetooth.tappedInto(x, y)) {

            SetPressed(mButtonBluetooth, touched);
            if(tapped) {
                WearMainActivity.pausedWhileStartingHelperActivity = true;
                mCtx.startActivity(new Intent(mCtx, BluetoothPackageCheck.class));
            }
        } else if (mButtonDiary.tappedInto(x, y)) {

            SetPressed(mButtonDiary, touched);
            if(tapped){
                WearMainActivity.pausedWhileStartingHelperActivity = true;
                mCtx.startActivity(new Intent(mCtx, Diary.class));
            }
        } else
            return v.performClick();

        // A touch on any of the three buttons is consumed, whether it was a press or a release.
        return true;
    }//onTouch

    @Override
    public void onLapsChanged(Laps laps) {
        // not used in this screen.
    }

    /**
     * Alerts do not change anything on this screen.
     */
    @Override
    public void onAlertMin(Alert a, String info) {
        // not used in this screen.
    }

    @Override
    public void onAlertMax(Alert a, String info) {
        // not used in this screen.
    }
}
