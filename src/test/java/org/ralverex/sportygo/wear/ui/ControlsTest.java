/*
 * Drives the watch activity with hardware-button key events, rotary scroll events, ambient
 * transitions and touches, then reads back the current screen name, drawn texts, workout state,
 * audio volume and stored preferences. Setup maps the upper button's single, double and long
 * presses and the lower button's long press to distinct actions before the host starts, so the
 * timing of a press decides which action runs. Screens are addressed by index in the navigation
 * drawer: 0 the landing screen, 1 main data, 2 six data. The ambient test reaches the platform's
 * ambient controller through private fields, read by field().
 */
package org.ralverex.sportygo.wear.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.wear.ambient.AmbientModeSupport;
import androidx.wear.widget.drawer.WearableActionDrawerView;

import com.google.android.wearable.compat.WearableActivityController;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.sportygo.R;
import org.ralverex.sportygo.WatchHost;
import org.ralverex.sportygo.wear.general.Preferences;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The watch's buttons, rotary input and ambient mode, and what the data screens let the user choose. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private WatchHost mHost;

    @Before
    public void startWatch() {
        // Committed before WatchHost.started(), so the activity already has these mappings when it
        // starts: upper single starts a workout, upper double lowers the volume, upper long raises
        // it, lower long moves to the next screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_upper_button_single", "workout_start").putString("pref_upper_button_double", "volume_down")
                .putString("pref_upper_button_long", "volume_up").putString("pref_lower_button_long", "screen_next").commit();
        mHost = WatchHost.started();
    }

    /** Presses a button for the given time, and lets the time for a second press pass. */
    private void press(int keyCode, long ms) {
        // press sends key down, holds it for ms, releases, then waits 500 ms so the next press is
        // not counted as the second half of a double press.
        mHost.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mHost.run(ms);
        mHost.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        mHost.run(500);
    }

    private String screen() {
        // Names seen in these tests are "Start", "Main Data" and "Six Data".
        return mHost.activity.mCurrentScreen.mName;
    }

    @Test
    public void upperButtonPressStartsAWorkout() {
        // A 100 ms press counts as a single press, mapped to workout_start.
        press(KeyEvent.KEYCODE_STEM_1, 100);
        assertTrue(mHost.workout.getWorkoutData().started);
    }

    @Test
    public void lowerButtonLongPressMovesToTheNextScreen() {
        assertEquals("Start", screen());
        // A 1000 ms press on the lower button is a long press, mapped to screen_next.
        press(KeyEvent.KEYCODE_STEM_2, 1000);
        assertEquals("Main Data", screen());
    }

    @Test
    public void pressesAreToldApartByTheirTiming() {
        AudioManager audio = (AudioManager) mHost.activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // A long upper press raises the music volume from 5 to 6.
        press(KeyEvent.KEYCODE_STEM_1, 1000);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A bare down and up, then a press 100 ms later, falls within the time for a second press:
        // one double press, which lowers the volume back to 5 and starts no workout.
        mHost.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STEM_1));
        mHost.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_STEM_1));
        mHost.run(100);
        press(KeyEvent.KEYCODE_STEM_1, 100);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(mHost.workout.getWorkoutData().started);
        press(KeyEvent.KEYCODE_STEM_3, 1000);  // the watch has no third button
        assertEquals("Start", screen());
        // A quick lower press, then an upper press 100 ms later: the assertions show a lower
        // single press moving to Main Data and an upper single press starting the workout.
        mHost.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STEM_2));
        mHost.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_STEM_2));
        mHost.run(100);
        press(KeyEvent.KEYCODE_STEM_1, 100);  // the other button within the time for a second press: two single presses
        assertEquals("Main Data", screen());
        assertTrue(mHost.workout.getWorkoutData().started);
    }

    @Test
    public void rotaryScrollMovesScreens() {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // A scroll of -1 from "Start" goes back to "Six Data", the last of the three screens, so
        // screens wrap round in both directions.
        coords.setAxisValue(MotionEvent.AXIS_SCROLL, -1);
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        // One pointer and the rotary encoder as source, so the activity receives it as rotary
        // input rather than as a touch scroll.
        MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0);
        mHost.activity.dispatchGenericMotionEvent(scroll);
        assertEquals("Six Data", screen());
        // A second event scrolling +1 goes forward from "Six Data" and wraps round to "Start".
        coords.setAxisValue(MotionEvent.AXIS_SCROLL, 1);
        mHost.activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_ROTARY_ENCODER, 0));
        assertEquals("Start", screen());
    }

    @Test
    public void ambientModeHidesTheActionDrawer() throws Exception {
        Fragment ambient = mHost.activity.getSupportFragmentManager().findFragmentByTag(AmbientModeSupport.FRAGMENT_TAG);
        // The ambient fragment's mDelegate holds mWearableController, whose enterAmbient and
        // exitAmbient calls put the activity in and out of ambient mode during the test.
        WearableActivityController controller = (WearableActivityController) field(field(ambient, "mDelegate"), "mWearableController");
        WearableActionDrawerView drawer = mHost.activity.findViewById(R.id.bottom_action_drawer);
        assertTrue(drawer.isPeeking());
        controller.enterAmbient();
        mHost.run(1000);
        assertFalse(drawer.isPeeking());
        assertTrue(mHost.activity.mCurrentScreen.mAmbient);
        controller.exitAmbient();
        mHost.run(1000);
        assertFalse(mHost.activity.mCurrentScreen.mAmbient);
        assertTrue(drawer.isPeeking());
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void tapOnTheMainValueSwitchesIt() {
        mHost.activity.onItemSelected(1);  // the main data screen, picked in the navigation drawer
        assertEquals(List.of("0", "km/h", ".0"), mHost.screenTexts().subList(0, 3));
        // A tap near the right edge of the main value moves it from speed to average speed, drawn
        // with the diameter sign before the unit.
        mHost.touch(0.9f, 0.5f, 100);
        assertEquals(List.of("0", "\u2300km/h", ".0"), mHost.screenTexts().subList(0, 3));
        // The chosen value's index is stored, here moving from 0 to 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("pref_value_index", 0));
    }

    @Test
    public void highContrastRecoloursSixDataWithAnEmptyField() {
        // A stored choice that names no value leaves its field empty
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sixdata01_Running_br", "pref_data_none").commit();
        mHost.activity.onItemSelected(2);
        mHost.tapMenu(R.id.menu_settings);
        mHost.open(Settings.class);
        // Clicking the preference turns high contrast on; the six data screen is redrawn on return
        // with one of its fields empty.
        Settings.myFragment.findPreference("pref_high_contrast").performClick(Settings.myFragment.getPreferenceScreen());
        mHost.back();
        assertTrue(Preferences.highContrast);
        assertEquals(List.of("--", "Watt"), mHost.screenTexts().subList(0, 2));
    }

    @Test
    public void sixDataChoiceIsDrawnAndKeptPerSport() {
        mHost.activity.onItemSelected(2);  // the six data screen
        assertEquals(List.of("--", "Watt"), mHost.screenTexts().subList(0, 2));
        mHost.touch(0.3f, 0.22f, 1100);  // a long press on the top left field
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        list.performItemClick(null, 8, 8);  // heart rate
        mHost.run(0);
        assertEquals(List.of("--", "bpm"), mHost.screenTexts().subList(0, 2));

        // Landing screen, then its sport button opens WorkoutSelection to switch to cycling.
        mHost.activity.onItemSelected(0);
        mHost.touch(0.5f, 0.5f, 100);  // the landing screen's sport button
        mHost.open(WorkoutSelection.class).findViewById(R.id.button_cycling).performClick();
        mHost.back();
        mHost.activity.onItemSelected(2);
        assertEquals(List.of("--", "Watt"), mHost.screenTexts().subList(0, 2));  // cycling's own choice
        mHost.activity.onItemSelected(0);
        mHost.touch(0.5f, 0.5f, 100);
        mHost.open(WorkoutSelection.class).findViewById(R.id.button_running).performClick();
        mHost.back();
        mHost.activity.onItemSelected(2);
        // Back in running, heart rate shows again, so each sport keeps its own six data choices,
        // as keys like "sixdata01_Running_br" include the sport.
        assertEquals(List.of("--", "bpm"), mHost.screenTexts().subList(0, 2));
    }
}
