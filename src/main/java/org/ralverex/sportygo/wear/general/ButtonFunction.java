/*
 * Turns hardware button presses and rotary scrolls on the watch into app actions. onButton works
 * out which physical button was pressed, either the back key or a button placed by its vertical
 * position on screen. It looks up the user's chosen action for that press type in preferences,
 * with a resource default, and passes the action name to onAction. onAction either drives the main
 * activity (closing, changing screen, workout commands) or passes volume and media names to
 * musicControl, which changes the music stream or sends media keys. An unknown or empty action
 * name matches no case and does nothing.
 */
package org.ralverex.sportygo.wear.general;

import android.content.Context;
import android.media.AudioManager;
import android.support.wearable.input.WearableButtons;
import android.util.Log;
import android.view.KeyEvent;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.ui.WearMainActivity;

public class ButtonFunction {
    private static void musicControl(WearMainActivity main, String code) {
        AudioManager audio;
        int volume;
        int maxVolume;
        int keyCode = 0;

        audio = ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE));
        if (audio == null)
            return;

        // Volume codes move the music stream by one step, clamped to 0..max; at 15 of a maximum of
        // 15, volume_up stays at 15. volume_toggle leaves the level unchanged.
        if (code.startsWith("volume_")) {
            volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            switch (code) {
                case "volume_down":
                    volume--;
                    if (volume < 0)
                        volume = 0;
                    break;
                case "volume_up":
                    volume++;
                    if (volume > maxVolume)
                        volume = maxVolume;
                    break;
                case "volume_toggle":
                    break;
            }
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_SAME, 0);
        } else {
            switch (code) {
                case "music_prev":
                    keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                    break;
                case "music_next":
                    keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                    break;
                case "music_play_pause":
                    keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                    break;
            }
            // Sends a full press of the chosen media key, a down event followed by an up event.
            audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    private static void onAction(WearMainActivity main, String action) {
        switch (action) {
            case "close_app": {
                main.finishAffinity();
                break;
            }
            case "screen_next": {
                main.gotoNextScreen();
                break;
            }
            case "workout_pause": {
                // Workout actions are forwarded as short command words; for example,
                // workout_pause_resume becomes toggle.
                main.callWorkout("pause");
                break;
            }
            case "workout_start": {
                main.callWorkout("start");
                break;
            }
            case "workout_stop": {
                main.callWorkout("stop");
                break;
            }
            case "workout_pause_resume": {
                main.callWorkout("toggle");
                break;
            }
            case "end_lap": {
                main.callWorkout("end_lap");
                break;
            }
            case "volume_up":
            case "volume_down":
            case "volume_toggle":
            case "music_prev":
            case "music_next":
            case "music_play_pause": {
                musicControl(main, action);
                break;
            }
        }
    }


    /**
     * action is the press type: long, single or double. Any other value leaves buttonAction empty,
     * so nothing happens.
     */
    public static void onButton(WearMainActivity main, int keyCode, String action) {
        WearableButtons.ButtonInfo buttonInfo = WearableButtons.getButtonInfo(main, keyCode);
        // Keys for which the wearable API returns no info are ignored, the back key included.
        if (buttonInfo == null)
            return;

        float screenHeight = main.getResources().getDisplayMetrics().heightPixels;
        String buttonAction = "";

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (action) {
                case "long":
                    buttonAction = Preferences.getValue(main, main.getString(R.string.pref_back_button_long), main.getString(R.string.default_back_button_long));
                    break;
                case "single":
                    buttonAction = Preferences.getValue(main, main.getString(R.string.pref_back_button_single), main.getString(R.string.default_back_button_single));
                    break;
                case "double":
                    buttonAction = Preferences.getValue(main, main.getString(R.string.pref_back_button_double), main.getString(R.string.default_back_button_double));
                    break;
            }
        } else if (buttonInfo.getY() <= .4 * screenHeight) {
            switch (action) {
                case "long":
                    buttonAction = Preferences.getValue(main, main.getString(R.string.pref_upper_button_long), main.getString(R.string.default_upper_button_long));
                    break;
                case "single":
                    buttonAction = Preferences.getValue(main, main.getString(R.string.pref_upper_button_single), main.getString(R.string.default_upper_button_single));
                    break;
                case "double":
                    buttonAction = Preferences.getValue(main, main.getString(R.string.pref_upper_button_double), main.getString(R.string.default_upper_button_double));
                    break;
            }
        } else if (buttonInfo.getY() >= screenHeight * .6) {
            switch (action) {
                case "long":
                    buttonAction = Preferences.getValue(main, main.getString(R.string.pref_lower_button_long), main.getString(R.string.default_lower_button_long));
                    break;
                case "single":
                    buttonAction = Preferences.getValue(main, main.getString(R.string.pref_lower_button_single), main.getString(R.string.default_lower_button_single));
                    break;
                case "double":
                    buttonAction = Preferences.getValue(main, main.getString(R.string.pref_lower_button_double), main.getString(R.string.default_lower_button_double));
                    break;
            }
        } else {
            // A button in the middle band gets no action, because the empty name matches no case
            // in onAction.
            Log.e("Button", "middle?!");
        }

        onAction(main, buttonAction);
    }

    /**
     * A positive delta moves to the next screen and zero or a negative delta to the previous one.
     * It returns true in every case, so the scroll always counts as handled.
     */
    public static boolean onScroll(WearMainActivity main, float delta) {
        if (delta>0) {
            main.gotoNextScreen();
        }
        else
            main.gotoPrevScreen();

        return true;
    }
}
