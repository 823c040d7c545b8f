package org.ralverex.sportygo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.MotionEvent;
import android.view.View;

import androidx.wear.widget.drawer.WearableActionDrawerView;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.ralverex.sportygo.service.Speaker;
import org.ralverex.sportygo.wear.cloud.FinalSurge;
import org.ralverex.sportygo.wear.cloud.Strava;
import org.ralverex.sportygo.wear.cloud.TrainingPeaks;
import org.ralverex.sportygo.wear.core.Workout;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.wear.ui.PermissionActivity;
import org.ralverex.sportygo.wear.ui.WearMainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Does the system's part for the watch app under Robolectric: creates the Workout service, registers
 * its binder for bindService, hands it each intent the app starts, and pauses and resumes activities
 * as they cover each other, as Android would.
 */
public class WatchHost {
    /**
     * A marker compared by identity in back; it means the opened activity was not started for a
     * result.
     */
    private static final Intent NO_RESULT = new Intent();
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field order matters: newWorkout empties the static state before the service is created, and
     * app is already set when the constructor runs.
     */
    public final Workout workout = newWorkout();
    public WearMainActivity activity;
    private ActivityController<WearMainActivity> mMain;
    /**
     * mOpened and mForResult are pushed and popped together. The top of mForResult belongs to the
     * top of mOpened.
     */
    private final Deque<ActivityController<? extends Activity>> mOpened = new ArrayDeque<>();
    private final Deque<Intent> mForResult = new ArrayDeque<>();

    /**
     * The watch app in a new process. Robolectric keeps the app's classes loaded from test to test, so
     * the state the app keeps in static fields, created on first use, is emptied first.
     */
    public static void newProcess() {
        try {
            // Only these classes are reset. Final statics are skipped because they cannot be set.
            for (Class<?> type : new Class<?>[]{Preferences.class, Speaker.class, Strava.class, TrainingPeaks.class, FinalSurge.class}) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        // Element 0 of a new one-element array is the type's default: null for
                        // references, 0 for numbers, false for booleans.
                        field.set(null, Array.get(Array.newInstance(field.getType(), 1), 0));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Workout newWorkout() {
        newProcess();
        return Robolectric.buildService(Workout.class).create().get();
    }

    public WatchHost() {
        // Install-time permissions: Android grants them with the app.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
        // bindService to Workout hands back this host's single service, the one that also gets the
        // started intents.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Workout.class), workout.onBind(null));
    }

    public WearMainActivity start() {
        // setup runs create, start and resume; run(0) then delivers the intents started during
        // them.
        mMain = Robolectric.buildActivity(WearMainActivity.class).setup();
        activity = mMain.get();
        run(0);
        return activity;
    }

    /** The watch app started, with the permissions it asks for granted by the user. */
    public static WatchHost started() {
        WatchHost host = new WatchHost();
        host.start();
        host.grantPermissions();
        return host;
    }

    /** Lets the given time pass, handing each started intent to the Workout service on the way. */
    public void run(long ms) {
        // The do-while runs at least once, so run(0) still delivers and idles. Steps are at most
        // 1000 ms, so intents started along the way reach the service within a second: run(2500)
        // idles for 1000, 1000, then 500 ms.
        do {
            deliver();
            long step = Math.min(ms, 1000);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            ms -= step;
        } while (ms > 0);
        // Delivers intents started during the last step.
        deliver();
    }

    private void deliver() {
        Intent intent;
        // Intents for other services are taken off the queue and dropped. The looper is idled
        // after each one so the work it posts runs before the next intent.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && Workout.class.getName().equals(intent.getComponent().getClassName())) {
                workout.onStartCommand(intent, 0, 0);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the activity of this type that the app started last: the one on screen pauses, as on Android. */
    public <T extends Activity> T open(Class<T> type) {
        // Started intents of other activity types are taken off the queue and lost.
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()))) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        // Only the main activity's result requests are checked. A request counts only if it
        // targets the same component as the intent being opened.
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        mForResult.push(forResult != null && forResult.intent.getComponent().equals(intent.getComponent()) ? forResult.intent : NO_RESULT);
        (mOpened.isEmpty() ? mMain : mOpened.peek()).pause();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mOpened.push(controller);
        run(0);
        return controller.get();
    }

    /** Leaves the opened activity: the one below gets its result, if it asked for one, and resumes. */
    public void back() {
        // back must follow an open: popping an empty deque throws.
        ActivityController<? extends Activity> controller = mOpened.pop();
        Intent forResult = mForResult.pop();
        // Order: the leaving activity pauses, the one below gets the result and then resumes, and
        // only then is the leaving one stopped and destroyed.
        controller.pause();
        if (forResult != NO_RESULT) {
            Activity below = mOpened.isEmpty() ? activity : mOpened.peek().get();
            shadowOf(below).receiveResult(forResult, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        }
        (mOpened.isEmpty() ? mMain : mOpened.peek()).resume();
        controller.stop().destroy();
        run(0);
    }

    /** Goes through the app's permission disclosure and grants what it asks for, as a user does. */
    public void grantPermissions() {
        // The disclosure screen is left before the main activity's last permission request is
        // answered, with every permission granted.
        open(PermissionActivity.class).findViewById(R.id.button_grant).performClick();
        back();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granted in the shadow application too, so permission checks made afterwards see them as
        // granted.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        run(0);
    }

    /** Taps an item of the action drawer's menu: the drawer hands it to its click listener, the activity. */
    public void tapMenu(int id) {
        WearableActionDrawerView drawer = activity.findViewById(R.id.bottom_action_drawer);
        // Calls the drawer's click listener directly instead of tapping the drawer.
        activity.onMenuItemClick(drawer.getMenu().findItem(id));
        run(0);
    }

    /** Touches the watch's screen at a point given in parts of its width and height, for the given time. */
    public void touch(float x, float y, long ms) {
        View content = activity.findViewById(R.id.content);
        // Fractions of the content view's size: with a width of 400 px, x = 0.25 lands at 100 px.
        float px = x * content.getWidth(), py = y * content.getHeight();
        long now = SystemClock.uptimeMillis();
        // Time passes between down and up through run(ms), so timers started on touch down fire.
        // The up event is stamped ms later.
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        run(ms);
        content.dispatchTouchEvent(MotionEvent.obtain(now, now + ms, MotionEvent.ACTION_UP, px, py, 0));
        run(0);
    }

    /** A sensor of the watch. */
    public static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager()).addSensor(sensor);
        return sensor;
    }

    /**
     * Sends a single value, with high accuracy and the current time.
     */
    public static void sense(Sensor sensor, float value) {
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{value})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** A GPS fix now, 5 m accurate. */
    public static void fix(double lat, double lon, float speed) {
        // Wall time and elapsed time both come from Robolectric's clock, so the fix counts as
        // current.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * Lets time pass until the condition holds, as work on other threads finishes; false after 20 s.
     * The app's clock is Robolectric's, so the wait is counted in real sleeps.
     */
    public static boolean await(java.util.function.BooleanSupplier condition) {
        // At most 2000 rounds of 10 ms idling plus a 10 ms sleep, which is 20 s both on the looper
        // and in real time. The condition is checked once more at the end.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            sleep();
        }
        return condition.getAsBoolean();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The speech engine's part: the app's TextToSpeech gets an English voice and is told it is ready. */
    public static ShadowTextToSpeech speechEngine() {
        TextToSpeech tts = null;
        // Waits up to 1000 sleeps of 10 ms for the app to create its TextToSpeech, which it may do
        // on another thread.
        for (int i = 0; i < 1000 && (tts = ShadowTextToSpeech.getLastTextToSpeechInstance()) == null; i++) {
            sleep();
        }
        // English is made available before onInit, so it is there when the app is told the engine
        // is ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        tts.setVoice(new Voice("en-US", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts);
    }

    /** The texts a drawable draws, in order. */
    public static List<String> drawnTexts(Drawable drawable) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(454, 454, Bitmap.Config.ARGB_8888));
        drawable.draw(canvas);
        // The shadow records each drawText call in order. A value drawn in parts shows as separate
        // entries, such as "1" and ".000".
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
