package org.ralverex.sportygo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.ralverex.sportygo.wear.core.Workout;
import org.ralverex.sportygo.wear.ui.WearMainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the system's part for the watch app under Robolectric: creates the Workout service, registers
 * its binder for bindService, and hands it each intent the app starts, as Android would.
 */
public class WatchHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Workout workout = Robolectric.buildService(Workout.class).create().get();
    public WearMainActivity activity;

    public WatchHost() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Workout.class), workout.onBind(null));
    }

    public WearMainActivity start() {
        activity = Robolectric.buildActivity(WearMainActivity.class).setup().get();
        run(0);
        return activity;
    }

    /** Lets the given time pass, handing each started intent to the Workout service on the way. */
    public void run(long ms) {
        do {
            deliver();
            long step = Math.min(ms, 100);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            ms -= step;
        } while (ms > 0);
        deliver();
    }

    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && Workout.class.getName().equals(intent.getComponent().getClassName())) {
                workout.onStartCommand(intent, 0, 0);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Creates and resumes the activity the app started last. */
    public <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        T opened = Robolectric.buildActivity(type, intent).setup().get();
        run(0);
        return opened;
    }

    /** The texts a drawable draws, in order. */
    public static List<String> drawnTexts(Drawable drawable) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(454, 454, Bitmap.Config.ARGB_8888));
        drawable.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** The texts the watch's current screen draws. */
    public List<String> screenTexts() {
        return drawnTexts(activity.findViewById(R.id.content).getBackground());
    }
}
