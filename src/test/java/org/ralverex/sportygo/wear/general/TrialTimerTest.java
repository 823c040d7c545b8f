/*
 * Checks TrialTimer for one package name. A trial of the given length can start only after the
 * wait since the last one, its state is read back by a new timer with the same name, and its end
 * is reported to the callback. Each name keeps separate state.
 */
package org.ralverex.sportygo.wear.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A package's trial: one hour, then two days before the next, kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class TrialTimerTest {
    private static final int HOUR = 3_600_000;
    private static final int TWO_DAYS = 48 * HOUR;

    @Test
    public void trialRunsAnHourThenWaitsTwoDaysAcrossARestart() {
        Application app = RuntimeEnvironment.getApplication();
        List<TrialTimer> ended = new ArrayList<>();
        TrialTimer timer = new TrialTimer(app, "laps", ended::add, HOUR, TWO_DAYS);
        assertTrue(timer.canStartTrial(app));
        assertTrue(timer.timeTrialLeft() <= 0);
        assertTrue(timer.startTrial(app));
        assertEquals(HOUR, timer.timeTrialLeft());
        // A second start while the trial runs is refused.
        assertFalse(timer.startTrial(app));

        SystemClock.sleep(HOUR / 2);  // the app is closed half an hour into its trial
        // A new timer with the same name stands for the restarted app and sees the half hour
        // already used.
        TrialTimer restarted = new TrialTimer(app, "laps", ended::add, HOUR, TWO_DAYS);
        assertEquals(HOUR / 2, restarted.timeTrialLeft(), 100);
        assertFalse(restarted.canStartTrial(app));
        // Running the main looper past the remaining half hour fires the end callback with this
        // timer.
        ShadowLooper.idleMainLooper(HOUR / 2 + 100, TimeUnit.MILLISECONDS);
        assertTrue(ended.contains(restarted));

        assertTrue(restarted.timeTrialLeft() <= 0);
        // The wait counts from the trial's start: one hour has passed, so 48 − 1 = 47 hours
        // remain.
        assertEquals(TWO_DAYS - HOUR, restarted.timeUntilNewTrial(), 200);
        assertFalse(restarted.startTrial(app));
        SystemClock.sleep(TWO_DAYS);
        assertTrue(restarted.canStartTrial(app));
        // The announcer name has state of its own, so the laps trial does not block it.
        assertTrue(new TrialTimer(app, "announcer", ended::add, HOUR, TWO_DAYS).canStartTrial(app));
    }
}
