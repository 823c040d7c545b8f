package org.ralverex.sportygo.wear.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import org.ralverex.sportygo.wear.core.Laps;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.general.Preferences;

/**
 * Base for all screens. It is a Drawable that also takes touch, workout and lap callbacks. Setup
 * is lazy and runs on the first draw() or onShow(), whichever comes first.
 */
public abstract class Screen extends Drawable implements View.OnTouchListener, WorkoutData.Listener, Laps.OnLapsChangedListener {
    public int id;
    String mName;
    Drawable mIcon;

    /**  Main Activity, needed to access bitmap resources */
    Activity mCtx;

    /** Optional background Drawable object. */
    Drawable mBackground;

    /** Screen size is needed to calculate graphics from percent to pixels. */
    float mWidth, mHeight;

    boolean isPeekActionMenu = false;

    boolean peekActionMenu = true;

    /**  Called when the user clicks on the screen. */
    interface OnTouchListener {
        void OnScreenTouched(View v, MotionEvent e);
    }

    private final Handler mHandler = new Handler();
    private boolean mInitialized = false;
    boolean mAmbient = false;

    Header mHeader = null;

    /** Optional listener. */
    private OnTouchListener mOnTouchListener;

    /** Sets the above listener object. */
    Screen setOnTouchListener(OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
        return this;
    }

    Screen setHeader(Header header) {
        mHeader = header;
        return this;
    }

    /** Peek Action Menu is enabled by default.
     *  Disabling it is useful for custom screens that can be scrolled horizontally. */
    void disablePeekActionMenu() {
        peekActionMenu = false;
    }

    public Screen(Activity context, int id, String name, Drawable icon) {
        mCtx = context;
        this.id = id;
        mName = name;
        mIcon = icon;
    }

    /** Runs when the screen is first drawn or shown. */
    void init() {
        mInitialized = true;
        initBackground();
    }

    /** Draws the screen contents. */
    public void draw(Canvas canvas) {
        // Subclasses must call super.draw() before using sizes or paints, because init() sets
        // mWidth, mHeight and mBackground.
        if (!mInitialized) init();
    }

    /** Draws only overlays/borders. */
    void drawOverlays(Canvas canvas, int mode) {
        if (mHeader != null)
            mHeader.draw(canvas, mode);
    }

    void setAmbient(boolean ambient) {
        // Returns early when the mode is unchanged, so repeated calls cause no extra redraw.
        if (ambient == mAmbient) return;
        mAmbient = ambient;
        invalidateSelf();
    }

    /** Updates colors after a change in the Settings. */
    void updateColors(Context context) {
    }

    /** Loads the background bitmap and scales it. */
    private void initBackground() {
        // Sizes come from the display metrics, not from the canvas or the Drawable bounds.
        mWidth = mCtx.getResources().getDisplayMetrics().widthPixels;
        mHeight = mCtx.getResources().getDisplayMetrics().heightPixels;
        mBackground = Preferences.getStylesBackgroundDrawable(mCtx, null);
        if (mBackground != null) mBackground.setBounds(0, 0, (int) mWidth, (int) mHeight);
    }

    /** Runs whenever this screen becomes active again. */
    public void onShow(Context context) {
        if (!mInitialized) init();
    }

    /** Runs when this screen becomes inactive. */
    void onHide() {
        // clean up any running long press events
        mHandler.removeCallbacks(mLongTouchEvent);
        // Clearing the stored down event means an ACTION_UP after hiding fires no tap listener and
        // no performClick.
        mTouchDownMotionEvent = null;
        mTouchView = null;
    }

    @Override
    public int getOpacity() {
        // Always reports opaque. setAlpha and setColorFilter below ignore their arguments.
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    // this can be override in derived classes to implement a long touch event.
    public void onLongTouch(View v, MotionEvent event) {
        // by default, do nothing.
    }

    // long touch event runs if ACTION_DOWN occured and the screen was touched until the below timer.
    // Derived ScreenSetups can receive a long touch event by overriding the onLongTouch method.
    private View mTouchView = null;
    private MotionEvent mTouchDownMotionEvent = null;
    /**
     * Consumes the stored down event and view before calling onLongTouch. The following ACTION_UP
     * then finds mTouchDownMotionEvent null and skips the tap, so a gesture gives either a long
     * touch or a tap, never both.
     */
    private final Runnable mLongTouchEvent = () -> {
        if (mTouchDownMotionEvent != null) {
            View v = mTouchView;
            mTouchView = null;
            MotionEvent e = mTouchDownMotionEvent;
            mTouchDownMotionEvent = null;
            onLongTouch(v, e);
        }
    };
    
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // start the long touch timer.
                mTouchDownMotionEvent = event;
                mTouchView = v;
                int LONG_PRESS_MILLIS = 1000;
                mHandler.postDelayed(mLongTouchEvent, LONG_PRESS_MILLIS);
                return true;
            case MotionEvent.ACTION_UP:
                // stop the long touch timer.
                mHandler.removeCallbacks(mLongTouchEvent);
                // Only reached while the down event is still pending, that is, when no long touch
                // has fired yet.
                if (mTouchDownMotionEvent != null) {
                    if (mOnTouchListener != null) mOnTouchListener.OnScreenTouched(v, event); // run the registered event listener.
                    mTouchDownMotionEvent = null;
                    mTouchView = null;
                    v.performClick();
                }
        }
        // Every action is consumed, including moves, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }

    public void setPeekActionMenu(boolean enabled) {
    }
    
}
