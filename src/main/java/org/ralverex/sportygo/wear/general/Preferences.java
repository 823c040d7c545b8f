/*
 * Reads and writes the app's default SharedPreferences on behalf of the rest of the watch app, and
 * tracks which paid feature packages are unlocked by purchase or by a running trial. All state is
 * static, so one BillingService, three TrialTimers, a style-changed flag and the high-contrast
 * flag are shared by every caller in the process. initBilling and initTrials must run before the
 * package queries mean anything; until then isPurchased, packageEnabled and packageInfo act as if
 * nothing was bought and no timer exists. updateWorkoutDataPrefs copies personal and sensor
 * settings into a WorkoutData, parsing the numbers that are stored as strings.
 */
package org.ralverex.sportygo.wear.general;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.wearable.phone.PhoneDeviceType;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.WorkoutData;

public class Preferences {
    /**
     * Set and read only through setStylesChanged and isStylesChanged, and nothing here clears it
     * on its own, so whoever reacts to the change must reset it.
     */
    private static boolean mStylesChanged;
    /**
     * Null until initBilling runs. Every billing call checks for null first, so purchases count as
     * not owned until it exists.
     */
    private static BillingService mBillingService;
    /**
     * The three trial timers stay null until initTrials. getTimer can then return null, which is
     * why every package method checks the timer before using it.
     */
    private static TrialTimer mTrialBluetoothSensorPackage;
    private static TrialTimer mTrialLapsPackage;
    private static TrialTimer mTrialAnnouncerPackage;

    /**
     * These SKU strings serve both as billing item ids and as the keys getTimer uses to pick a
     * trial timer.
     */
    public static final String IAP_BLUETOOTH_SENSOR_PACKAGE = "org.ralverex.sportygo.wear.bluetooth_sensor_package";
    public static final String IAP_LAPS_PACKAGE = "org.ralverex.sportygo.wear.laps_package";
    public static final String IAP_ANNOUNCER_PACKAGE = "org.ralverex.sportygo.wear.announcer_package";

    /**
     * Starts true, then is overwritten from the stored preference (default false) by
     * updateWorkoutDataPrefs and isHighContrastChanged. Until either runs, the three-argument
     * getColor picks the high-contrast colour.
     */
    public static boolean highContrast = true;

    public static int getColor(Context context, int id) {
        return context.getResources().getColor(id, context.getTheme());
    }

    /**
     * Chooses between the two colour resources using the static highContrast flag, so its result
     * follows the most recent refresh of that flag, not the stored preference at the time of the
     * call.
     */
    public static int getColor(Context context, int id, int idHighContrast) {
        return context.getResources().getColor(
            highContrast ?
                idHighContrast :
                id, context.getTheme()
        );
    }

    /**
     * Maps a SKU to its trial timer. Any SKU that matches none of the three constants falls
     * through to the Bluetooth sensor timer, so an unknown item reports that package's trial
     * state.
     */
    private static TrialTimer getTimer(String itemSku) {
        if (itemSku.equals(IAP_BLUETOOTH_SENSOR_PACKAGE)) {
            return mTrialBluetoothSensorPackage;
        } else
        if (itemSku.equals(IAP_LAPS_PACKAGE)) {
            return mTrialLapsPackage;
        } else
        if (itemSku.equals(IAP_ANNOUNCER_PACKAGE)) {
            return mTrialAnnouncerPackage;
        }

        return mTrialBluetoothSensorPackage;
    }

    /**
     * Turns the package preference on for each item that billing reports as purchased. It only
     * ever writes true, so an item that is no longer reported as purchased keeps its earlier
     * stored value. apply() writes asynchronously.
     */
    private static void updatePackages(Context context, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();

        if (isPurchased(IAP_BLUETOOTH_SENSOR_PACKAGE)) {
            editor.putBoolean(context.getString(R.string.pref_bluetooth_sensor_package), true);
        }
        if (isPurchased(IAP_LAPS_PACKAGE)) {
            editor.putBoolean(context.getString(R.string.pref_laps_package), true);
        }
        if (isPurchased(IAP_ANNOUNCER_PACKAGE)) {
            editor.putBoolean(context.getString(R.string.pref_announcer_package), true);
        }

        editor.apply();
    }

    /**
     * Creates the billing service once; later calls do nothing, even when given another activity.
     * Once the purchase history is restored, the callback copies owned packages into preferences
     * through updatePackages.
     */
    public static void initBilling(final Activity activity) {
        if (mBillingService == null) {
            mBillingService = new BillingService(activity, new BillingService.OnInitializedListener() {
                @Override
                public void onBillingInitialized() {
                    Log.i("Sporty Go! Wear App", "Billing initializing");
                }

                @Override
                public void onPurchaseHistoryRestored(List<String> purchaseHistory) {
                    Log.i("Sporty Go! Wear App", "Billing purchased history restored: " + purchaseHistory.size() + " purchases");

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    if (preferences != null) {
                        updatePackages(activity, preferences);
                    }
                }
            });
        }
    }

    /**
     * Does nothing before initBilling. Otherwise it asks billing to refresh and then writes owned
     * packages to preferences at once, using whatever isPurchased reports at that moment.
     */
    public static void updateBilling(Activity activity) {
        if (mBillingService != null) {
            mBillingService.update();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            if (preferences != null) {
                updatePackages(activity, preferences);
            }
        }
    }

    /**
     * Each timer is created only if it is still null, so a second call keeps the first context and
     * listener. The values are one hour (3,600,000 ms) and two days (172,800,000 ms); both stay
     * within int range, so the int products do not overflow.
     */
    public static void initTrials(Context ctx, TrialTimer.OnEndedListener endedListener) {
        if (mTrialBluetoothSensorPackage == null) {
            mTrialBluetoothSensorPackage = new TrialTimer(
                ctx,
                IAP_BLUETOOTH_SENSOR_PACKAGE,
                endedListener,
                60 * 60 * 1000,
                2 * 24 * 60 * 60 * 1000
            );
        }

        if (mTrialLapsPackage == null) {
            mTrialLapsPackage = new TrialTimer(
                ctx,
                IAP_LAPS_PACKAGE,
                endedListener,
                60 * 60 * 1000,
                2 * 24 * 60 * 60 * 1000
            );
        }

        if (mTrialAnnouncerPackage == null) {
            mTrialAnnouncerPackage = new TrialTimer(
                ctx,
                IAP_ANNOUNCER_PACKAGE,
                endedListener,
                60 * 60 * 1000,
                2 * 24 * 60 * 60 * 1000
            );
        }
    }

    /**
     * Writes a default only for keys not yet stored, so user choices survive repeated calls.
     * Numeric settings are stored as strings, which is why readers such as getDataReadingRate and
     * getAverageSpan parse them.
     */
    public static void setDefaults(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (!prefs.contains(context.getString(R.string.pref_internal_hr))) {
                editor.putBoolean(context.getString(R.string.pref_internal_hr), true);
            }
            if (!prefs.contains(context.getString(R.string.pref_internal_gps))) {
                editor.putBoolean(context.getString(R.string.pref_internal_gps), true);
            }
            if (!prefs.contains(context.getString(R.string.pref_internal_steps))) {
                editor.putBoolean(context.getString(R.string.pref_internal_steps), true);
            }
            if (!prefs.contains(context.getString(R.string.pref_reading_rate))) {
                editor.putString(context.getString(R.string.pref_reading_rate), "1000");
            }
            if (!prefs.contains(context.getString(R.string.pref_average_span))) {
                editor.putString(context.getString(R.string.pref_average_span), "3000");
            }
            if (!prefs.contains(context.getString(R.string.pref_speed_unit))) {
                editor.putString(context.getString(R.string.pref_speed_unit), "km/h");
            }
            if (!prefs.contains(context.getString(R.string.pref_distance_unit))) {
                editor.putString(context.getString(R.string.pref_distance_unit), "km");
            }
            if (!prefs.contains(context.getString(R.string.pref_laps_length))) {
                editor.putString(context.getString(R.string.pref_laps_length), "km");
            }
            // Screen id defaults to 1 here, while getScreenID falls back to 2 when the key is
            // missing, so the value read depends on whether this method has run.
            if (!prefs.contains(context.getString(R.string.pref_screen_id))) {
                editor.putInt(context.getString(R.string.pref_screen_id), 1);
            }
            if (!prefs.contains(context.getString(R.string.pref_stride_correction))) {
                editor.putString(context.getString(R.string.pref_stride_correction),
                    context.getString(R.string.default_stride_correction)
                );
            }
            if (!prefs.contains(context.getString(R.string.pref_altitude_correction))) {
                editor.putString(context.getString(R.string.pref_altitude_correction),
                    context.getString(R.string.default_altitude_correction)
                );
            }
            if (!prefs.contains(context.getString(R.string.pref_high_contrast))) {
                editor.putBoolean(context.getString(R.string.pref_high_contrast), false);
            }

            editor.apply();
        }
    }

    /**
     * Returns true and stores "5.0.0" whenever the stored version string differs from it,
     * including on a fresh install where the default "" is read. Example: the first call reads ""
     * and returns true; the next call reads "5.0.0" and returns false. With no preferences it
     * always returns true.
     */
    public static boolean isFirstRun(Context context) {
        boolean result = true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String recentVersion = prefs.getString(context.getString(R.string.pref_recent_version), "");

            if (Objects.equals(recentVersion, "5.0.0")) {
                result = false;
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(context.getString(R.string.pref_recent_version), "5.0.0");
                editor.apply();
            }
        }

        return result;
    }

    /**
     * Any parse failure, a null value included, is caught and gives NaN, so WorkoutData fields can
     * hold NaN rather than the call throwing. Example: "72.5" gives 72.5f, while "abc" gives NaN.
     */
    private static float convertFromString(String value) {
        float result = Float.NaN;

        try {
            result = Float.parseFloat(value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Fills the WorkoutData from preferences, falling back to the string resource defaults for
     * keys that were never set. It also refreshes the static highContrast flag as a side effect.
     */
    public static void updateWorkoutDataPrefs(Context context, WorkoutData workoutData) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            workoutData.age = convertFromString(prefs.getString(
                context.getString(R.string.pref_personal_age),
                context.getString(R.string.default_personal_age)
            ));
            workoutData.weight = convertFromString(prefs.getString(
                context.getString(R.string.pref_personal_weight),
                context.getString(R.string.default_personal_weight)
            ));
            // The unit is taken from the string resource, not from a stored preference, so the
            // conversion depends on how the resource is set, not on user input. Example: with
            // "lbs", a stored weight of 150 becomes about 68.04 kg.
            switch (context.getString(R.string.default_weight_unit)) {
                case "lbs":
                    // pounds to kilograms
                    workoutData.weight *= 0.453592F;
            }
            workoutData.height = convertFromString(prefs.getString(
                context.getString(R.string.pref_personal_height),
                context.getString(R.string.default_personal_height)
            ));
            // Same pattern for height: with the resource set to "ft", a stored 6 becomes 182.88
            // cm. Any other unit leaves the parsed value unchanged.
            switch (context.getString(R.string.default_height_unit)) {
                case "ft":
                    // feet to centimeters
                    workoutData.height *= 30.48F;
            }

            workoutData.male = prefs.getBoolean(
                context.getString(R.string.pref_personal_male),
                true
            );
            workoutData.rhr = convertFromString(prefs.getString(
                context.getString(R.string.pref_personal_rhr),
                context.getString(R.string.default_personal_rhr)
            ));
            workoutData.mhr = convertFromString(prefs.getString(
                context.getString(R.string.pref_personal_mhr),
                context.getString(R.string.default_personal_mhr)
            ));

            workoutData.wheelDiameter = convertFromString(prefs.getString(
                context.getString(R.string.pref_wheel_diameter),
                context.getString(R.string.default_wheel_diameter)
            ));
            workoutData.strideCorrection = convertFromString(prefs.getString(
                context.getString(R.string.pref_stride_correction),
                context.getString(R.string.default_stride_correction)
            ));
            workoutData.altitudeCorrection = convertFromString(prefs.getString(
                context.getString(R.string.pref_altitude_correction),
                context.getString(R.string.default_altitude_correction)
            ));
            workoutData.caloriesCorrection = convertFromString(prefs.getString(
                context.getString(R.string.pref_calories_correction),
                context.getString(R.string.default_calories_correction)
            ));

            workoutData.setType(context, prefs.getString(
                context.getString(R.string.pref_workout_type),
                "Running"
            ));
            workoutData.setRunCadenceInSPM(prefs.getBoolean(
                context.getString(R.string.pref_running_sensor_spm),
                true
            ));
            // getAverageSpan reopens preferences and parses the stored span, falling back to 1000
            // ms if the key is missing or the value is not a number.
            workoutData.setAverageSpan(getAverageSpan(context));

            highContrast = prefs.getBoolean(context.getString(R.string.pref_high_contrast), false);

            // The alert bounds go through convertFromString, so a value that is not a number
            // reaches setMin or setMax as NaN.
            workoutData.hrAlert.setMin(convertFromString(prefs.getString(
                context.getString(R.string.pref_alert_hr_min),
                context.getString(R.string.default_alert_hr_min)
            )));
            workoutData.hrAlert.setMax(convertFromString(prefs.getString(
                context.getString(R.string.pref_alert_hr_max),
                context.getString(R.string.default_alert_hr_max)
            )));
        }
    }

    /**
     * Reads a boolean preference given by its string resource id. With no preferences it returns
     * false, whatever defaultValue is.
     */
    public static boolean isEnabled(Context context, int prefId, boolean defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences != null &&
               preferences.getBoolean(
                   context.getString(prefId),
                   defaultValue
               );
    }

    /**
     * The rate is stored as a string. A missing key gives 1000, and text that does not parse as an
     * int is caught and also leaves 1000.
     */
    public static int getDataReadingRate(Context context) {
        int result = 1000;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            try {
                result = Integer.parseInt(
                    prefs.getString(
                        context.getString(R.string.pref_reading_rate),
                        "1000"
                    )
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Falls back to 1000 when the key is missing or cannot be parsed, although setDefaults writes
     * "3000" for this key, so after defaults are set the usual result is 3000.
     */
    public static int getAverageSpan(Context context) {
        int result = 1000;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            try {
                result = Integer.parseInt(
                    prefs.getString(
                        context.getString(R.string.pref_average_span),
                        "1000"
                    )
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The speed, pace, distance and background getters share one pattern: start from the resource
     * default and replace it with the stored value when preferences are available.
     */
    public static String getSpeedUnit(Context context) {
        String result = context.getString(R.string.default_speed_unit);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = prefs.getString(
                context.getString(R.string.pref_speed_unit),
                result
            );
        }

        return result;
    }

    public static String getPaceUnit(Context context) {
        String result = context.getString(R.string.default_pace_unit);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = prefs.getString(
                context.getString(R.string.pref_pace_unit),
                result
            );
        }

        return result;
    }

    public static String getDistanceUnit(Context context) {
        String result = context.getString(R.string.default_distance_unit);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = prefs.getString(
                context.getString(R.string.pref_distance_unit),
                result
            );
        }

        return result;
    }

    /**
     * Picks the short unit paired with the chosen distance unit. "km" gives "m" and every other
     * value, for example "mi", gives "ft".
     */
    public static String getShortDistanceUnit(Context context) {
        String unit = context.getString(R.string.default_distance_unit);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            unit = prefs.getString(
                context.getString(R.string.pref_distance_unit),
                unit
            );
        }

        return unit.equals("km") ? "m" : "ft";
    }

    public static String getStylesBackground(Context context) {
        String result = context.getString(R.string.default_styles_background);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = prefs.getString(
                context.getString(R.string.pref_styles_background),
                result
            );
        }

        return result;
    }

    public static String getWorkoutType(Context context) {
        String result = "Running";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = prefs.getString(
                context.getString(R.string.pref_workout_type),
                result
            );
        }

        return result;
    }

    /**
     * A null type is ignored, so the stored workout type is never removed through this method.
     */
    public static void setWorkoutType(Context context, String type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null && type != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(context.getString(R.string.pref_workout_type), type);
            editor.apply();
        }
    }

    public static boolean usingGPSforDistance(Context context) {
        boolean result = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = prefs.getBoolean(
                context.getString(R.string.pref_using_gps_distance),
                false
            );
        }

        return result;
    }

    public static boolean usingGPSforSpeed(Context context) {
        boolean result = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = prefs.getBoolean(
                context.getString(R.string.pref_using_gps_speed),
                false
            );
        }

        return result;
    }

    /**
     * Passing null reads the stored background name first. A name outside the four known textures
     * leaves resId at 0, and the method then returns null rather than a drawable.
     */
    public static Drawable getStylesBackgroundDrawable(Context context, String stylesBackground) {
        int resId = 0;
        Drawable res = null;

        if (stylesBackground == null) stylesBackground = getStylesBackground(context);

        switch (stylesBackground) {
            case "bg_blue_texture":
                resId = R.drawable.bg_blue_texture;
                break;

            case "bg_orange_texture":
                resId = R.drawable.bg_orange_texture;
                break;

            case "bg_dark_texture":
                resId = R.drawable.bg_dark_texture;
                break;

            case "bg_dark_shining":
                resId = R.drawable.bg_dark_shining;
                break;
        }

        if (resId != 0) {
            // A null theme is passed, so theme attributes in the drawable are not resolved.
            res = context.getResources().getDrawable(resId, null);
        }

        return res;
    }

    public static void setStylesChanged(boolean changed) {
        mStylesChanged = changed;
    }

    public static boolean isStylesChanged() {
        return mStylesChanged;
    }

    /**
     * Reloads highContrast from preferences and reports whether it differs from the value held
     * before. Because the field is overwritten, a second call right after returns false unless the
     * preference changed again in between.
     */
    public static boolean isHighContrastChanged(Context context) {
        boolean highContrastPrev = highContrast;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        highContrast = prefs.getBoolean(context.getString(R.string.pref_high_contrast), false);

        return (highContrast != highContrastPrev);
    }

    /**
     * Takes a raw preference key rather than a resource id. Both a missing key and missing
     * preferences count as enabled.
     */
    public static boolean isDataEnabled(String pref_id, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs == null || prefs.getBoolean(pref_id, true);
    }

    private static boolean isPurchased(String sku) {
        return mBillingService != null && mBillingService.isPurchased(sku);
    }

    /**
     * With billing not yet initialised the request is dropped and the listener is never called.
     */
    public static void purchaseItem(String sku, BillingService.OnPurchasingListener listener) {
        if (mBillingService != null) {
            mBillingService.purchaseItem(sku, listener);
        }
    }

    public static void consumeItem(String sku) {
        if (mBillingService != null) {
            mBillingService.consumeItem(sku);
        }
    }

    /**
     * Defaults to 2 when the key is missing, and setDefaults normally stores 1 first.
     */
    public static int getScreenID(Context context) {
        int result = 2;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = prefs.getInt(
                context.getString(R.string.pref_screen_id),
                2
            );
        }

        return result;
    }

    public static void setScreenID(Context context, int screenID) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(context.getString(R.string.pref_screen_id), screenID);
            editor.apply();
        }
    }

    /**
     * The id is the literal preference key, not a resource id, so callers must pass the exact
     * stored key.
     */
    public static String getValue(Context context, String id, String defaultValue) {
        String result = defaultValue;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = prefs.getString(id, defaultValue);
        }

        return result;
    }

    public static void setValue(Context context, String id, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(id, value);
            editor.apply();
        }
    }

    /**
     * The value index is stored as an int, separate from the string values handled by getValue and
     * setValue.
     */
    public static int getValueIndex(Context context) {
        int result = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = prefs.getInt(
               context.getString(R.string.pref_value_index),
               0
            );
        }

        return result;
    }

    public static void setValueIndex(Context context, int valueIndex) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(context.getString(R.string.pref_value_index), valueIndex);
            editor.apply();
        }
    }


    /**
     * With write permission granted it uses a "sportygo" folder under external storage, creating
     * it if needed. If permission is denied or mkdir fails, it returns the app's internal files
     * directory.
     */
    static File getExternalStoragePath(Context context) {
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File path = new File(Environment.getExternalStorageDirectory().toString() + "/sportygo");
            if (path.exists() || path.mkdir()) {
                return path;
            }
        }
        return context.getFilesDir();
    }

    /**
     * Keeps a second fallback to the internal files directory in case the external lookup yields
     * null.
     */
    public static File getStoragePath(Context context) {
        File externalPath = getExternalStoragePath(context);
        return externalPath != null ? externalPath : context.getFilesDir();
    }

    /**
     * Both the Bluetooth and coarse location permissions must be granted; one alone returns false.
     */
    public static boolean packageBluetoothPermissionsGranted(Context context) {
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
               context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ;
    }

    /**
     * A package counts as enabled if billing reports it purchased or if its trial timer has time
     * left. && binds tighter than ||, so each half is checked on its own.
     */
    public static boolean packageEnabled(String item) {
        TrialTimer timer = getTimer(item);

        return (mBillingService != null && mBillingService.isPurchased(item) ||
               (timer != null && timer.timeTrialLeft() > 0));
    }

    public static boolean packageTrialPossible(String item, Context context) {
        TrialTimer timer = getTimer(item);

        return timer != null && timer.canStartTrial(context);
    }

    public static boolean packageIsInTrial(String item) {
        TrialTimer timer = getTimer(item);

        return (timer != null && timer.timeTrialLeft() > 0);
    }

    public static boolean packageStartTrial(String item, Context context) {
        TrialTimer timer = getTimer(item);

        return timer != null && timer.startTrial(context);
    }

    /**
     * Converts the trial length from milliseconds to whole minutes, so 3,600,000 ms gives 60. With
     * no timer it returns 0.
     */
    public static long packageTrialMinutes(String item) {
        TrialTimer timer = getTimer(item);

        return timer != null ? timer.timeForTrial() / 60000 : 0;
    }

    /**
     * A purchase takes priority over any trial. Otherwise the remaining trial time is shown if
     * any; after that comes either an offer of a new trial or the wait until one is possible.
     */
    public static String packageInfo(String item, Context context) {
        if (mBillingService != null && mBillingService.isPurchased(item)) {
            return context.getString(R.string.info_purchased);
        }

        TrialTimer timer = getTimer(item);
        if (timer != null) {
            // Milliseconds are cut down to whole seconds and then split into minutes and seconds.
            // Example: 3,725,000 ms gives 3725 s, passed as 62 and 5.
            long timeTrial = timer.timeTrialLeft() / 1000;

            if (timeTrial > 0) {
                // Locale.ENGLISH keeps the digits in the formatted text ASCII whatever the device
                // locale is.
                return String.format(
                    Locale.ENGLISH,
                    context.getString(R.string.info_trial_left),
                    timeTrial / 60,
                    timeTrial % 60
                );
            } else {
                // The wait is split into hours, minutes and seconds. Example: 7,384,000 ms gives
                // 7384 s and 123 minutes, passed as 2, 3 and 4.
                long timeNext = timer.timeUntilNewTrial() / 1000;
                long timeNextMinutes = timeNext / 60;

                long trialMinutes = timer.timeForTrial() / 60000;

                if (timeNext <= 0) {
                    return String.format(
                        Locale.ENGLISH,
                        context.getString(R.string.info_trial),
                        trialMinutes
                    );
                } else {
                    return String.format(
                        Locale.ENGLISH,
                        context.getString(R.string.info_next_trial),
                        timeNextMinutes / 60,
                        timeNextMinutes % 60,
                        timeNext % 60
                    );
                }
            }
        } else {
            // Reached only when no timer exists, that is before initTrials.
            return context.getString(R.string.info_not_purchased);
        }
    }

    /**
     * An instance method, unlike the rest of the class, so it needs a Preferences object to call.
     * It is true only when the paired phone is reported as Android.
     */
    public boolean hasAndroidCompanion(Context context) {
        return PhoneDeviceType.getPhoneDeviceType(context) == PhoneDeviceType.DEVICE_TYPE_ANDROID;
    }

    /**
     * The lookup ignores case because the type is lowercased with the default locale first.
     * "biking" and "cycling" share one icon, and any unknown name gets the generic icon.
     */
    public static int getActivityIconId(String activityType) {
        String activity = activityType.toLowerCase();

        switch (activity) {
            case "alpine ski":
                return R.drawable.icon_alpine_ski;
            case "nordic ski":
                return R.drawable.icon_nordic_ski;
            case "running":
                return R.drawable.icon_running;
            case "walking":
                return R.drawable.icon_walking;
            case "hiking":
                return R.drawable.icon_hiking;
            case "treadmill":
                return R.drawable.icon_treadmill;
            case "biking":
            case "cycling":
                return R.drawable.icon_cycling;
            case "spinbike":
                return R.drawable.icon_spinbike;
            case "rowing":
                return R.drawable.icon_rowing;
            case "swimming":
                return R.drawable.icon_swimming;
            case "indoor":
                return R.drawable.icon_indoor;
            default:
                return R.drawable.icon_unknown;
        }
    }
}
