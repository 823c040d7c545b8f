package org.ralverex.sportygo.wear.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * A package's trial: it runs for trialMs once started, and a new one can be started waitMs after
 * the start of the last one. The start time is stored, so a trial survives a restart.
 */
public class TrialTimer {
    public interface OnEndedListener {
        void onTrialTimerEnded(TrialTimer timer);
    }

    public String id;
    private final OnEndedListener mListener;
    private final int mTrialMs;
    private final int mWaitMs;
    private long mStarted;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mEnded = this::onEnded;

    public TrialTimer(Context ctx, String id, OnEndedListener listener, int trialMs, int waitMs) {
        this.id = id;
        mListener = listener;
        mTrialMs = trialMs;
        mWaitMs = waitMs;
        mStarted = getPrefs(ctx).getLong(getKey(), 0);
        scheduleEnd();
    }

    private String getKey() {
        return "trial_started_" + id;
    }

    private static SharedPreferences getPrefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    private void scheduleEnd() {
        long left = timeTrialLeft();
        if (left > 0) {
            mHandler.removeCallbacks(mEnded);
            mHandler.postDelayed(mEnded, left);
        }
    }

    private void onEnded() {
        if (mListener != null) {
            mListener.onTrialTimerEnded(this);
        }
    }

    /** Time left of the running trial; zero or less when none runs. */
    public long timeTrialLeft() {
        return mStarted > 0 ? mStarted + mTrialMs - System.currentTimeMillis() : 0;
    }

    /** Time until a new trial may start; zero or less when it may start now. */
    public long timeUntilNewTrial() {
        return mStarted > 0 ? mStarted + mWaitMs - System.currentTimeMillis() : 0;
    }

    public long timeForTrial() {
        return mTrialMs;
    }

    public boolean canStartTrial(Context ctx) {
        return timeTrialLeft() <= 0 && timeUntilNewTrial() <= 0;
    }

    public boolean startTrial(Context ctx) {
        if (!canStartTrial(ctx)) {
            return false;
        }
        mStarted = System.currentTimeMillis();
        getPrefs(ctx).edit().putLong(getKey(), mStarted).apply();
        scheduleEnd();
        return true;
    }
}
