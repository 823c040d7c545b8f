/*
 * Builds the watch app's settings screen from the pref_general XML, keeping each entry's summary
 * in step with its stored value or with device state. The activity hosts one
 * GeneralPreferenceFragment, whose onCreate wires listeners and summaries and publishes itself and
 * the laps and announcer preferences into static fields. The activity then uses those statics in
 * onResume, to pick which laps and announcer entry is shown, and in a main-thread timer that
 * refreshes the package summaries once a second. onPause stops the timer, and onDestroy clears the
 * statics.
 */
package org.ralverex.sportygo.wear.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.wearable.input.WearableButtons;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.Locale;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.cloud.FinalSurge;
import org.ralverex.sportygo.wear.cloud.Strava;
import org.ralverex.sportygo.wear.cloud.TrainingPeaks;
import org.ralverex.sportygo.wear.general.LogService;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.service.Speaker;

public class Settings extends PreferenceActivity {
    /**
     * Set by the fragment's onCreate and cleared by both onDestroy methods; the timer and onResume
     * read it and treat null as "no fragment yet".
     */
    public static GeneralPreferenceFragment myFragment = null;

    /**
     * Filled in by the fragment's onCreate and null until then; onResume shows exactly one entry
     * of each package/settings pair inside its category.
     */
    private static PreferenceCategory mLapsCategory = null;
    private static Preference mPrefLapsPackage = null;
    private static Preference mPrefLapsSettings = null;
    private static PreferenceCategory mAnnouncerCategory = null;
    private static Preference mPrefAnnouncerPackage = null;
    private static Preference mPrefAnnouncerSettings = null;

    /**
     * Converts a millisecond string to whole seconds by integer division, so "2500" gives 2 and
     * "500" gives 0. Text that cannot be parsed has its stack trace printed and falls back to 1000
     * ms, so it returns 1.
     */
    private static int getSeconds(final String value) {
        int milliseconds = 1000;
        try {
            milliseconds = Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return milliseconds / 1000;
    }

    /**
     * Locale.ENGLISH keeps the digits ASCII whatever the device language; the resource must
     * contain a format specifier that takes an int.
     */
    private static String generateSummary(final Context context, final int id, final int seconds) {
         return String.format(Locale.ENGLISH, context.getString(id), seconds);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        // The fragment's onCreate, which fills the static preference fields, runs when this
        // transaction executes, not during this call.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new GeneralPreferenceFragment())
                .commit();
        // Keeps the watch screen on while settings are open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final View view = findViewById(R.id.SettingsView);
        // The view is found only if the current hierarchy has that id; otherwise no focus is
        // requested.
        if (view != null) {
            view.setFocusable(true);
            view.requestFocus();
        }
    }

    /**
     * Bound to the main looper so the runnable changes preference views on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Refreshes the summaries of the bluetooth sensor, laps and announcer package entries. It then
     * reposts itself for one second later, so the chain continues until onPause removes it. When
     * there is no fragment it only reposts.
     */
    private final Runnable mTimerHandler = new Runnable() {
        public void run() {
            if (myFragment != null) {
                final Preference pref = myFragment.findPreference(getString(R.string.pref_bluetooth_sensor_package));
                    if (pref != null) {
                    pref.setSummary(Preferences.packageInfo("org.ralverex.sportygo.wear.bluetooth_sensor_package", pref.getContext()));
                }
                // A single lookup feeds both laps entries, because only one of them is in the
                // category at any time.
                final String lapsPackage = Preferences.packageInfo("org.ralverex.sportygo.wear.laps_package", myFragment.getContext());
                if (mPrefLapsSettings != null) {
                    mPrefLapsSettings.setSummary(lapsPackage);
                }
                if (mPrefLapsPackage != null) {
                    mPrefLapsPackage.setSummary(lapsPackage);
                }
                final String announcerPackage = Preferences.packageInfo("org.ralverex.sportygo.wear.announcer_package", myFragment.getContext());
                if (mPrefAnnouncerSettings != null) {
                    mPrefAnnouncerSettings.setSummary(announcerPackage);
                }
                if (mPrefAnnouncerPackage != null) {
                    mPrefAnnouncerPackage.setSummary(announcerPackage);
                }
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Starts the refresh timer and swaps entries by package state. For each category both entries
     * are removed and then exactly one is re-added: the settings entry if the package is enabled,
     * otherwise the package entry. Removing first stops repeated resumes from adding duplicates. A
     * null category skips its block.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Preferences.updateBilling(this);
        // The first timer tick comes after one second; the blocks below set the summaries at once
        // instead.
        mHandler.postDelayed(mTimerHandler, 1000);
        if (mLapsCategory != null) {
            final String summary = Preferences.packageInfo("org.ralverex.sportygo.wear.laps_package", myFragment.getContext());
            if (mPrefLapsSettings != null) {
                mPrefLapsSettings.setSummary(summary);
            }
            if (mPrefLapsPackage != null) {
                mPrefLapsPackage.setSummary(summary);
            }
            mLapsCategory.removePreference(mPrefLapsPackage);
            mLapsCategory.removePreference(mPrefLapsSettings);
            if (Preferences.packageEnabled("org.ralverex.sportygo.wear.laps_package")) {
                mLapsCategory.addPreference(mPrefLapsSettings);
            } else {
                mLapsCategory.addPreference(mPrefLapsPackage);
            }
        }
        if (mAnnouncerCategory != null) {
            final String summary = Preferences.packageInfo("org.ralverex.sportygo.wear.announcer_package", myFragment.getContext());
            if (mPrefAnnouncerSettings != null) {
                mPrefAnnouncerSettings.setSummary(summary);
            }
            if (mPrefAnnouncerPackage != null) {
                mPrefAnnouncerPackage.setSummary(summary);
            }
            mAnnouncerCategory.removePreference(mPrefAnnouncerPackage);
            mAnnouncerCategory.removePreference(mPrefAnnouncerSettings);
            if (Preferences.packageEnabled("org.ralverex.sportygo.wear.announcer_package")) {
                mAnnouncerCategory.addPreference(mPrefAnnouncerSettings);
            } else {
                mAnnouncerCategory.addPreference(mPrefAnnouncerPackage);
            }
        }
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause so that no tick runs while paused; this balances the
        // postDelayed in onResume.
        mHandler.removeCallbacks(mTimerHandler);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the static references so that they do not hold this screen's preferences after the
        // activity is gone.
        mLapsCategory = null;
        mPrefLapsPackage = null;
        mPrefLapsSettings = null;
        mAnnouncerCategory = null;
        mPrefAnnouncerPackage = null;
        mPrefAnnouncerSettings = null;
        myFragment = null;
        super.onDestroy();
    }

    public void onBackPressed() {
        finish();
    }

    @Override
    protected boolean isValidFragment(final String fragmentName) {
        // PreferenceActivity instantiates a fragment by class name only when this returns true, so
        // just these two names are accepted.
        return PreferenceFragment.class.getName().equals(fragmentName) || GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Replaces the summary with the "not available" text when the device lacks the given system
     * feature; otherwise the XML summary is kept. A null preference, context or package manager
     * leaves it unchanged.
     */
    private static void configureInternalSensor(final Preference pref, final String type) {
        if (pref != null) {
            final Context context = pref.getContext();
            if (context != null) {
                final PackageManager manager = context.getPackageManager();
                if (manager != null) {
                    if (!manager.hasSystemFeature(type)) {
                        pref.setSummary(context.getString(R.string.info_not_available));
                    }
                }
            }
        }
    }

    /**
     * The listener formats the new value into the summary and returns true, so the change is
     * saved. The starting summary comes from the stored string, or from the default resource when
     * nothing is stored. The stored value must be a String for getString to work.
     */
    private static void configureFormattedSummary(final PreferenceFragment preferenceFragment, final int id, final int format, final int def) {
        final Preference pref = preferenceFragment.findPreference(preferenceFragment.getString(id));
        if (pref != null) {
            pref.setOnPreferenceChangeListener((preference, value) -> {
                preference.setSummary(String.format(Locale.ENGLISH, preferenceFragment.getString(format), value.toString()));
                return true;
            });
            final String key = pref.getKey();
            final SharedPreferences preferences = pref.getSharedPreferences();
            final String defaultValue = preferenceFragment.getString(def);
            final String current = preferences.getString(key, defaultValue);
            pref.setSummary(String.format(Locale.ENGLISH, preferenceFragment.getString(format), current));
        }
    }

    /**
     * Maps a stored value to its display text by position in two parallel arrays. For example,
     * with values {"1","2"} and texts {"One","Two"}, the value "2" matches at index 1 and shows
     * "Two". An unmatched value, or an index past the end of texts, shows the raw value. Calling
     * the listener directly sets the first summary without saving anything.
     */
    private static void configureListSummary(final PreferenceFragment preferenceFragment, final int id, final int valuesId, final int textsId, final int current) {
        final Preference pref = preferenceFragment.findPreference(preferenceFragment.getString(id));
        if (pref != null) {
            final String[] values = preferenceFragment.getResources().getStringArray(valuesId);
            final String[] texts = preferenceFragment.getResources().getStringArray(textsId);
            final Preference.OnPreferenceChangeListener listener = (preference, value) -> {
                String summary = value.toString();
                int index = 0;
                for (final String entry : values) {
                    if (entry.equals(summary)) {
                        if (index < texts.length) {
                            summary = texts[index];
                        }
                        break;
                    }
                    ++index;
                }
                preference.setSummary(summary);
                return true;
            };
            pref.setOnPreferenceChangeListener(listener);
            final String key = pref.getKey();
            final SharedPreferences preferences = pref.getSharedPreferences();
            final String defaultValue = preferenceFragment.getString(current);
            listener.onPreferenceChange(pref, preferences.getString(key, defaultValue));
        }
    }

    /**
     * Uses the same value-to-text lookup, and also sets the entry's icon to the chosen background
     * drawable, or to icon_empty when there is none. Every call, including the first direct call
     * below, sets the styles-changed flag.
     */
    private static void configureStylesBackground(final Context context, final Preference pref) {
        final Preference.OnPreferenceChangeListener listener = (preference, value) -> {
            final String[] values = context.getResources().getStringArray(R.array.values_styles_background);
            final String[] texts = context.getResources().getStringArray(R.array.texts_styles_background);
            String summary = value.toString();
            int index = 0;
            for (final String entry : values) {
                if (entry.equals(summary)) {
                    if (index < texts.length) {
                        summary = texts[index];
                    }
                    break;
                }
                ++index;
            }
            preference.setSummary(summary);
            Drawable drawable = Preferences.getStylesBackgroundDrawable(context, value.toString());
            if (drawable == null) {
                drawable = AppCompatResources.getDrawable(context, R.drawable.icon_empty);
            }
            preference.setIcon(drawable);
            Preferences.setStylesChanged(true);
            return true;
        };
        pref.setOnPreferenceChangeListener(listener);
        listener.onPreferenceChange(pref, Preferences.getStylesBackground(context));
    }

    /**
     * Inflates pref_general and configures each section in turn. Every lookup here must follow
     * addPreferencesFromResource, and several assume that the key exists in the XML.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            // Published before the statics below so that the activity's timer and onResume can
            // reach this fragment.
            myFragment = this;
            Preference pref = findPreference(getString(R.string.pref_bluetooth_sensor_package));
            pref.setSummary(Preferences.packageInfo("org.ralverex.sportygo.wear.bluetooth_sensor_package", getContext()));
            pref = findPreference(getString(R.string.pref_store_strava));
            // Turning the entry on shows "logging in" and starts the login, passing the preference
            // so it can be updated later. Turning it off shows "log in" and logs out. Returning
            // true saves the toggle either way.
            pref.setOnPreferenceChangeListener((preference, value) -> {
                if ((Boolean) value) {
                    preference.setSummary(getString(R.string.summary_logging_in));
                    Strava.LogIn(getContext(), preference);
                } else {
                    preference.setSummary(getString(R.string.summary_log_in));
                    Strava.LogOut(getContext());
                }
                return true;
            });
            // The first summary reflects whether a token exists, not the stored checkbox value.
            pref.setSummary(Strava.hasToken() ? getString(R.string.summary_log_out) : getString(R.string.summary_log_in));
            pref = findPreference(getString(R.string.pref_store_trainingpeaks));
            // TrainingPeaks uses the same on/off handling as the Strava entry above.
            pref.setOnPreferenceChangeListener((preference, value) -> {
                if ((Boolean) value) {
                    preference.setSummary(getString(R.string.summary_logging_in));
                    TrainingPeaks.LogIn(getContext(), preference);
                } else {
                    preference.setSummary(getString(R.string.summary_log_in));
                    TrainingPeaks.LogOut(getContext());
                }
                return true;
            });
            pref.setSummary(TrainingPeaks.hasToken() ? getString(R.string.summary_log_out) : getString(R.string.summary_log_in));
            pref = findPreference(getString(R.string.pref_store_finalsurge));
            // FinalSurge uses the same on/off handling as the Strava entry above.
            pref.setOnPreferenceChangeListener((preference, value) -> {
                if ((Boolean) value) {
                    preference.setSummary(getString(R.string.summary_logging_in));
                    FinalSurge.LogIn(getContext(), preference);
                } else {
                    preference.setSummary(getString(R.string.summary_log_in));
                    FinalSurge.LogOut(getContext());
                }
                return true;
            });
            pref.setSummary(FinalSurge.hasToken() ? getString(R.string.summary_log_out) : getString(R.string.summary_log_in));
            // The category is found by a literal key rather than a string resource, so it must
            // match the XML exactly.
            mLapsCategory = (PreferenceCategory) myFragment.findPreference("laps_category");
            mPrefLapsPackage = findPreference(getString(R.string.pref_laps_package));
            mPrefLapsSettings = findPreference(getString(R.string.pref_laps_settings));
            configureListSummary(this, R.string.pref_laps_length, R.array.values_laps_length, R.array.texts_laps_length, R.string.default_laps_length);
            pref = findPreference(getString(R.string.pref_laps_speaker));
            // Only turning the entry on plays the two test announcements, one through Speaker and
            // one through LogService; turning it off just saves.
            pref.setOnPreferenceChangeListener((preference, value) -> {
                if ((Boolean) value) {
                    Speaker.speak("'SPORTY GO' is using the watch speaker");
                    LogService.speak(getContext(), "'SPORTY GO' is using the phone speaker");
                }
                return true;
            });
            // The announcer category is also found by a literal key, which must match the XML
            // exactly.
            mAnnouncerCategory = (PreferenceCategory) myFragment.findPreference("announcer_category");
            mPrefAnnouncerPackage = findPreference(getString(R.string.pref_announcer_package));
            mPrefAnnouncerSettings = findPreference(getString(R.string.pref_announcer_settings));
            configureListSummary(this, R.string.pref_announcer_interval, R.array.values_announcer_interval, R.array.texts_announcer_inveral, R.string.default_announcer_interval);
            // Sensors
            configureInternalSensor(findPreference(getString(R.string.pref_internal_gps)), "android.hardware.location.gps");
            configureInternalSensor(findPreference(getString(R.string.pref_internal_hr)), "android.hardware.sensor.heartrate");
            configureInternalSensor(findPreference(getString(R.string.pref_internal_steps)), "android.hardware.sensor.stepcounter");
            // General
            pref = findPreference(getString(R.string.pref_reading_rate));
            // The stored value is in milliseconds, so getSeconds converts it before formatting;
            // the first summary divides the current reading rate by 1000 in the same way.
            pref.setOnPreferenceChangeListener((preference, value) -> {
                preference.setSummary(generateSummary(getContext(), R.string.summary_reading_rate, getSeconds(value.toString())));
                return true;
            });
            pref.setSummary(generateSummary(getContext(), R.string.summary_reading_rate, Preferences.getDataReadingRate(getContext()) / 1000));
            // Running
            configureListSummary(this, R.string.pref_average_span, R.array.values_average_span, R.array.texts_average_span, R.string.default_average_span);
            pref = findPreference(getString(R.string.pref_running_sensor_spm));
            // A true value shows "SPM" and false shows "RPM". The first call uses the stored flag,
            // defaulting to true.
            Preference.OnPreferenceChangeListener listener = (preference, value) -> {
                preference.setSummary((Boolean) value ? "SPM" : "RPM");
                return true;
            };
            pref.setOnPreferenceChangeListener(listener);
            listener.onPreferenceChange(pref, Preferences.isEnabled(getContext(), R.string.pref_running_sensor_spm, true));
            // Units
            configureListSummary(this, R.string.pref_speed_unit, R.array.values_speed_unit, R.array.texts_speed_unit, R.string.default_speed_unit);
            configureListSummary(this, R.string.pref_pace_unit, R.array.values_pace_unit, R.array.texts_pace_unit, R.string.default_pace_unit);
            configureListSummary(this, R.string.pref_distance_unit, R.array.values_distance_unit, R.array.texts_distance_unit, R.string.default_distance_unit);
            // Personal Data
            configureFormattedSummary(this, R.string.pref_personal_rhr, R.string.summary_personal_rhr, R.string.default_personal_rhr);
            configureFormattedSummary(this, R.string.pref_personal_mhr, R.string.summary_personal_mhr, R.string.default_personal_mhr);
            configureFormattedSummary(this, R.string.pref_personal_age, R.string.summary_personal_age, R.string.default_personal_age);
            configureFormattedSummary(this, R.string.pref_personal_weight, R.string.summary_personal_weight, R.string.default_personal_weight);
            configureFormattedSummary(this, R.string.pref_personal_height, R.string.summary_personal_height, R.string.default_personal_height);
            // Wheel Size
            configureFormattedSummary(this, R.string.pref_wheel_diameter, R.string.summary_wheel_diameter, R.string.default_wheel_diameter);
            // Corrections
            configureFormattedSummary(this, R.string.pref_stride_correction, R.string.summary_stride_correction, R.string.default_stride_correction);
            configureFormattedSummary(this, R.string.pref_altitude_correction, R.string.summary_altitude_correction, R.string.default_altitude_correction);
            configureFormattedSummary(this, R.string.pref_calories_correction, R.string.summary_calories_correction, R.string.default_calories_correction);
            // User Interface
            final PreferenceCategory category = (PreferenceCategory) findPreference("user_interface");
            // Sorts the stem buttons by vertical position: at or above 40% of screen height counts
            // as top, at or below 60% counts as bottom. For a height of 450, y ≤ 180 is top and y
            // ≥ 270 is bottom, while y = 225 counts as neither. A null ButtonInfo means that
            // button is absent.
            float height = getResources().getDisplayMetrics().heightPixels;
            final int[] buttonIds = new int[]{KeyEvent.KEYCODE_STEM_1, KeyEvent.KEYCODE_STEM_2, KeyEvent.KEYCODE_STEM_3};
            int topButtons = 0;
            int bottomButtons = 0;
            for (int buttonId : buttonIds) {
                WearableButtons.ButtonInfo info = WearableButtons.getButtonInfo(getContext(), buttonId);
                if (info != null) {
                    if (info.getY() <= (0.4 * height)) {
                        ++topButtons;
                    } else if (info.getY() >= (0.6 * height)) {
                        ++bottomButtons;
                    }
                }
            }
            int backButtons = 0;
            // A back button is assumed only on Samsung models whose name starts with "SM-R"; the
            // button count and model are logged in that case.
            if (Build.MANUFACTURER.equals("samsung") && Build.MODEL.startsWith("SM-R")) {
                backButtons = 1;
                Log.w("Sporty Go", " Buttons=" + WearableButtons.getButtonCount(getContext()) + " Model=" + Build.MODEL + " Manufacureur=" + Build.MANUFACTURER);
            }
            // Without a matching button, the related entries are removed from the user_interface
            // category rather than just disabled, so they never appear.
            if (topButtons > 0) {
                configureListSummary(this, R.string.pref_upper_button_single, R.array.values_button_functions, R.array.texts_button_functions, R.string.default_upper_button_single);
                configureListSummary(this, R.string.pref_upper_button_double, R.array.values_button_functions, R.array.texts_button_functions, R.string.default_upper_button_double);
                configureListSummary(this, R.string.pref_upper_button_long, R.array.values_button_functions, R.array.texts_button_functions, R.string.default_upper_button_long);
            } else {
                category.removePreference(findPreference(getString(R.string.pref_upper_button_single)));
                category.removePreference(findPreference(getString(R.string.pref_upper_button_double)));
                category.removePreference(findPreference(getString(R.string.pref_upper_button_long)));
            }
            if (bottomButtons > 0) {
                configureListSummary(this, R.string.pref_lower_button_single, R.array.values_button_functions, R.array.texts_button_functions, R.string.default_lower_button_single);
                configureListSummary(this, R.string.pref_lower_button_double, R.array.values_button_functions, R.array.texts_button_functions, R.string.default_lower_button_double);
                configureListSummary(this, R.string.pref_lower_button_long, R.array.values_button_functions, R.array.texts_button_functions, R.string.default_lower_button_long);
            } else {
                category.removePreference(findPreference(getString(R.string.pref_lower_button_single)));
                category.removePreference(findPreference(getString(R.string.pref_lower_button_double)));
                category.removePreference(findPreference(getString(R.string.pref_lower_button_long)));
            }
            if (backButtons > 0) {
                configureListSummary(this, R.string.pref_back_button_single, R.array.values_button_functions, R.array.texts_button_functions, R.string.default_back_button_single);
                configureListSummary(this, R.string.pref_back_button_double, R.array.values_button_functions, R.array.texts_button_functions, R.string.default_back_button_double);

            } else {
                category.removePreference(findPreference(getString(R.string.pref_back_button_single)));
                category.removePreference(findPreference(getString(R.string.pref_back_button_double)));
            }
            // Runs last, and its first direct call marks the styles as changed.
            configureStylesBackground(getContext(), findPreference(getString(R.string.pref_styles_background)));
        }

        @Override
        public void onDestroy() {
            // Clears the static reference so that the activity's timer stops using this fragment's
            // context.
            myFragment = null;
            super.onDestroy();
        }
    }
}
