/*
 * Drives the main watch screen of a workout app. It binds to the Workout service and sends it user
 * commands as intent extras, then redraws a set of pager screens from the data and triggers the
 * service pushes back. The visible screen list, the top navigation drawer and the bottom action
 * drawer are kept in step: updateScreens rebuilds the list, the switch methods pick the current
 * screen, and updateCurrentScreen makes that screen the content view's background and touch
 * handler. Hardware buttons and rotary scrolling become single, double, long and scroll events for
 * ButtonFunction. Each resume sends "init" and each pause sends "uninit", unless a helper activity
 * caused the pause.
 */
package org.ralverex.sportygo.wear.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.ArraySet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentActivity;
import androidx.wear.ambient.AmbientModeSupport;
import androidx.wear.widget.drawer.WearableActionDrawerView;
import androidx.wear.widget.drawer.WearableNavigationDrawerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.cloud.FinalSurge;
import org.ralverex.sportygo.wear.cloud.Strava;
import org.ralverex.sportygo.wear.cloud.TrainingPeaks;
import org.ralverex.sportygo.wear.core.Alert;
import org.ralverex.sportygo.wear.core.Laps;
import org.ralverex.sportygo.wear.core.Workout;
import org.ralverex.sportygo.wear.core.WorkoutData;
import org.ralverex.sportygo.wear.general.ButtonFunction;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.service.Speaker;

/**
 * The activity itself is the callback for menu clicks, drawer selection, header updates, service
 * binding, workout data, lap changes, screen touches and ambient mode.
 */
public class WearMainActivity extends FragmentActivity implements MenuItem.OnMenuItemClickListener, WearableNavigationDrawerView.OnItemSelectedListener, Header.Listener,
        ServiceConnection, WorkoutData.Listener, Laps.OnLapsChangedListener, Screen.OnTouchListener, AmbientModeSupport.AmbientCallbackProvider {

    /**
     * Set just before a helper activity starts, so the pause that launch causes skips "uninit".
     * onPause clears it, so it covers one pause only.
     */
    public static boolean pausedWhileStartingHelperActivity = false;
    public static final String TAG = "Sporty Go! Wear App";
    public static final int SETTINGS_ACTIVITY = 101;
    /**
     * The runtime permission request uses 101 and the disclosure activity uses 102.
     * SETTINGS_ACTIVITY also equals 101, but it returns through onActivityResult, while permission
     * answers return through onRequestPermissionsResult.
     */
    private final int PERMISSION_REQUEST = SETTINGS_ACTIVITY;
    private final int PERMISSION_DISCLOSURE = PERMISSION_REQUEST + 1;
    public static final String EXTRA_COMPLICATION_ARG = "SPORTYGO_WEAR_COMPLICATION_ARG";

    /**
     * Null before onServiceConnected and after a disconnect or destroy, and get() may also return
     * null, so every use checks both.
     */
    private WeakReference<Workout> mWorkoutRef = null;
    private AmbientModeSupport.AmbientController mAmbientController;

    /**
     * Sends one command string to the Workout service by startService, which starts the service if
     * needed. startService can throw IllegalStateException when a background start is not allowed;
     * the command is then only logged and dropped.
     */
    public void callWorkout(String command)
    {
        try {
            Intent intent = new Intent(getApplicationContext(), Workout.class);
            intent.putExtra("command", command);
            startService(intent);
        } catch (IllegalStateException ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);

        // Enables ambient mode
        mAmbientController = AmbientModeSupport.attach(this);
        mAmbientController.setAutoResumeEnabled(true);

        // Content view whose background is the current Screen drawable; see updateCurrentScreen.
        mScreenHandler = findViewById(R.id.content);

        mOverlayHeader = new Header(this);
        mOverlayHeader.setListener(this);

        // The screens are built before the drawer exists. updateScreens skips the null adapter,
        // and updateScreenIndex finds no match while mCurrentScreen is still null, so neither
        // touches the drawer yet.
        initScreens();
        updateScreens();

        // Initialize the widget that selects between pages.
        mWearableNavigationDrawer = findViewById(R.id.top_navigation_drawer);
        mWearableNavigationDrawer.setAdapter((mNavigationAdapter = new NavigationAdapter()));
        mWearableNavigationDrawer.addOnItemSelectedListener(this);

        mWearableActionDrawer = findViewById(R.id.bottom_action_drawer);
        updateActionMenu(R.menu.action_menu_start, R.drawable.bg_menu_start);
        mWearableActionDrawer.setOnMenuItemClickListener(this);

        // Selects the screen whose id is 0, if it is in the visible list. The drawer and action
        // menu must already be set up at this point.
        switchToScreen(0);

        // The service arrives later through onServiceConnected. Until then mWorkoutRef stays null,
        // and updateCurrentScreen pushes no workout data.
        bindService(new Intent(getApplicationContext(), Workout.class), this, Context.BIND_AUTO_CREATE);

        Strava.Init(this, "YOUR_STRAVA_CLIENT_ID", "YOUR_STRAVA_CLIENT_SECRET");
        TrainingPeaks.Init(this, "YOUR_TRAININGPEAKS_CLIENT_ID", "YOUR_TRAININGPEAKS_CLIENT_SECRET");
        FinalSurge.Init(this, "YOUR_FINALSURGE_APP_KEY", "YOUR_FINALSURGE_APP_SECRET");
        Preferences.initBilling(this);

        {
            // On a first run, or without fine location, the disclosure activity is shown, and its
            // result in onActivityResult can add the location permissions. Otherwise only missing
            // body-sensor and storage permissions are requested here.
            boolean firstRun = Preferences.isFirstRun(this);
            boolean locationGranted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (!firstRun && locationGranted) {
                Set<String> permissions = new ArraySet<>();
                if (checkSelfPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED)
                    permissions.add(Manifest.permission.BODY_SENSORS);
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissions.size() > 0)
                    requestPermissions(permissions.toArray(new String[0]), PERMISSION_REQUEST);
            } else {
                startActivityForResult(new Intent(this, PermissionActivity.class), PERMISSION_DISCLOSURE);
            }
        }

        mSpeaker.init(getApplicationContext());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Tells the service CloseUI and removes both listeners before unbinding, so the service no
        // longer calls back into this activity.
        if (mWorkoutRef != null && mWorkoutRef.get() != null)
        {
            mWorkoutRef.get().CloseUI();
            mWorkoutRef.get().setListener(null);
            mWorkoutRef.get().removeLapsChangedListener(this);
        }
        mSpeaker.done();
        TrainingPeaks.Done();
        Strava.Done();
        FinalSurge.Done();
        mWorkoutRef = null;
        unbindService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Preferences.updateBilling(this);

        try
        {
            // Starts the header and sends "init". updateScreens then rebuilds the list from the
            // service's current started state. Any exception in these steps is only printed.
            mOverlayHeader.Start();
            callWorkout("init");
            updateScreens();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // onPause hid every screen, so this re-applies the current screen's stored peek state to
        // the action drawer and shows the screen again.
        if (mCurrentScreen != null) {
            if (mCurrentScreen.peekActionMenu)
                peekActionMenu();
            else
                hideActionMenu();

            mCurrentScreen.onShow(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        for (Screen sc : mScreens)
            sc.onHide();
        mOverlayHeader.Stop();

        // When the pause came from startInternalActivity, "uninit" is skipped so the service stays
        // initialized behind the helper activity. The flag is then cleared for the next pause.
        if (!pausedWhileStartingHelperActivity)
            callWorkout("uninit");
        pausedWhileStartingHelperActivity = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result entry decides. If that permission was granted, "init" is resent so
        // the service can use it.
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                callWorkout("init");
        }
    }

    /**
     * Opens a helper activity with no history and marks the coming pause as helper-caused. The
     * diary and bluetooth package items use it.
     */
    public void startInternalActivity(Intent intent)
    {
        pausedWhileStartingHelperActivity = true;
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Like startInternalActivity, but the result returns to onActivityResult; the settings item
     * uses it with SETTINGS_ACTIVITY.
     */
    public void startInternalActivityForResult(Intent intent, int result)
    {
        pausedWhileStartingHelperActivity = true;
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, result);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Workout items become service commands. The other items open helper activities or the
        // navigation drawer, or end the app's tasks with finishAffinity.
        switch (menuItem.getItemId())
        {
            case R.id.menu_workout_start:
                callWorkout("start");
                break;
            case R.id.menu_workout_stop:
                callWorkout("stop");
                break;
            case R.id.menu_workout_pause:
                callWorkout("pause");
                break;
            case R.id.menu_workout_trash:
                callWorkout("trash");
                break;
            case R.id.menu_settings:
                startInternalActivityForResult(new Intent(getApplicationContext(), Settings.class), SETTINGS_ACTIVITY);
                break;
            case R.id.menu_screens:
                hideActionMenu();
                mWearableNavigationDrawer.getController().openDrawer();
                break;
            case R.id.menu_next_lap:
                callWorkout("end_lap");
                break;
            case R.id.menu_diary:
                startInternalActivity(new Intent(getApplicationContext(), Diary.class));
                break;
            case R.id.menu_bluetooth_package:
                startInternalActivity(new Intent(getApplicationContext(), BluetoothPackageCheck.class));
                break;
            case R.id.menu_close:
                finishAffinity();
                break;
            default:
                break;
        }

        // Whatever item was chosen, the action drawer ends up peeking, and the current screen's
        // peek flag is set true.
        mActionPeeking = false;
        peekActionMenu();

        return true;
    }

    /**
     * Times are in ms. A key held for 750 ms is a long press, and a release with no second press
     * within 400 ms is a single press. mKeyCode holds the key awaiting a decision, or 0 when there
     * is none.
     */
    final int KEY_LONGPRESS_TIMEOUT = 750;
    final int KEY_DOUBLEPRESS_TIMEOUT = 400;
    int mKeyCode = 0;
    /**
     * Posted on key up. If no second press cancels it within KEY_DOUBLEPRESS_TIMEOUT, it reports a
     * single press and clears the pending key.
     */
    Runnable mKeyTimeout = () -> {
        onKeySinglePress(mKeyCode);
        mKeyCode = 0;
    };
    /**
     * Posted on key down. It fires if the key is still held after KEY_LONGPRESS_TIMEOUT, and it
     * clears mKeyCode so the later key up falls through to super.
     */
    Runnable mKeyLongTimeout = () -> {
        onKeyLongPress(mKeyCode);
        mKeyCode = 0;
    };

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        Log.e("Sporty Go", "Key Down " + keyCode + " " + event.toString());
        // Handled only with no focused view, with a current screen, and on the first event of a
        // press, so auto-repeats are ignored. Both timers are cancelled first, so a new press
        // always ends the previous wait.
        if (getCurrentFocus() == null && mCurrentScreen != null && event.getRepeatCount() == 0) {
            mHandler.removeCallbacks(mKeyTimeout);
            mHandler.removeCallbacks(mKeyLongTimeout);
            if (mKeyCode != 0 && mKeyCode != keyCode) {
                // Another button: the first one's press was a single press
                onKeySinglePress(mKeyCode);
                mKeyCode = 0;
            }
            // Example: A down posts the long timer, and A up within 750 ms posts the single timer.
            // A second A down within 400 ms cancels that timer and takes the double-press branch.
            // A down while B is pending reports B as a single press, then waits on A.
            if (mKeyCode == 0) {
                mKeyCode = keyCode;
                mHandler.postDelayed(mKeyLongTimeout, KEY_LONGPRESS_TIMEOUT);
            } else if (mKeyCode == keyCode) {
                onKeyDoublePress(mKeyCode);
                mKeyCode = 0;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.e("Sporty Go", "Key Up " + keyCode + " " + event.toString());
        if (getCurrentFocus() == null && mCurrentScreen != null && event.getRepeatCount() == 0) {
            // Only the pending key's release counts. After a long press mKeyCode is 0, so that
            // release is left to super.
            if (mKeyCode == keyCode) {
                mHandler.removeCallbacks(mKeyLongTimeout);
                mHandler.postDelayed(mKeyTimeout, KEY_DOUBLEPRESS_TIMEOUT);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * All three press types go to ButtonFunction with the key code and a press-type string:
     * "single", "double" or "long".
     */
    public void onKeySinglePress(int keyCode) {
        ButtonFunction.onButton(this, keyCode, "single");
    }

    public void onKeyDoublePress(int keyCode) {
        ButtonFunction.onButton(this, keyCode, "double");
    }

    public void onKeyLongPress(int keyCode) {
        ButtonFunction.onButton(this, keyCode, "long");
    }

    /**
     * Scroll amount accumulated since the last scroll event was handed to ButtonFunction.
     */
    float mScrolled = 0;

    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_SCROLL) {
            // Each axis unit counts double. For example, events of 0.25 add 0.5 each, so the
            // second event reaches 1.0 and fires. The total is cleared when it fires, even if
            // nothing handled it.
            mScrolled += ev.getAxisValue(MotionEvent.AXIS_SCROLL) / 0.5f;
            if (Math.abs(mScrolled) >= 1.0f) {
                boolean res = false;
                if (getCurrentFocus() == null && mCurrentScreen != null)
                    res = ButtonFunction.onScroll(this, mScrolled);
                mScrolled = 0;
                // The event is consumed only when ButtonFunction handled it; otherwise it goes to
                // super.
                if (res)
                    return true;
            }
        }

        return super.onGenericMotionEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("SPORTY GO", "activity=" + requestCode + " result=" + resultCode);
        // After settings the service gets "pref_changed". A style change re-inits all four
        // screens, including ones not currently listed, and clears the flag so it applies once.
        if (requestCode == SETTINGS_ACTIVITY) {
            callWorkout("pref_changed");
            if (Preferences.isStylesChanged()) {
                Preferences.setStylesChanged(false);
                for (Screen s : mAllScreens)
                    s.init();
            }

            // A high-contrast change recolors every screen, listed or not.
            if (Preferences.isHighContrastChanged(this)) {
                for (Screen s : mAllScreens)
                    s.updateColors(this);
            }

        } else
        if (requestCode == PERMISSION_DISCLOSURE) {
            Set<String> permissions = new ArraySet<>();
            // Result code 1 from the disclosure activity adds the location permissions.
            // Body-sensor and storage permissions are asked for whatever the result.
            if (resultCode == 1) {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (checkSelfPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.BODY_SENSORS);
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Only ungranted permissions are requested, and nothing when all are granted. The
            // answer returns to onRequestPermissionsResult under PERMISSION_REQUEST.
            if (permissions.size() > 0)
                requestPermissions(permissions.toArray(new String[0]), PERMISSION_REQUEST);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTrigger(WorkoutData workoutData, int cause) {
        // Status triggers rebuild the screen list, because the landing screen is listed only while
        // no workout has started. They also pick the action menu and background for paused,
        // running or stopped, using the laps variants when the laps package is enabled.
        if (cause == WorkoutData.TRIGGER_STATUS) {
            updateScreens();
            if (workoutData.started) {
                if (workoutData.paused) {
                    if (Preferences.packageEnabled("org.ralverex.sportygo.wear.laps_package"))
                        updateActionMenu(R.menu.action_menu_paused_laps, R.drawable.bg_menu_paused);
                    else
                        updateActionMenu(R.menu.action_menu_paused, R.drawable.bg_menu_paused);
                } else {
                    // A started, unpaused workout jumps to the screen id last saved by
                    // switchToScreenIndex.
                    switchToScreen(Preferences.getScreenID(this));
                    if (Preferences.packageEnabled("org.ralverex.sportygo.wear.laps_package"))
                        updateActionMenu(R.menu.action_menu_stop_laps, R.drawable.bg_menu_stop);
                    else
                        updateActionMenu(R.menu.action_menu_stop, R.drawable.bg_menu_stop);
                }
            } else {

                // A stopped workout that is initializing returns to the screen with id 0.
                if (workoutData.initializing)
                    switchToScreen(0);

                updateActionMenu(R.menu.action_menu_start, R.drawable.bg_menu_start);
            }
        }

        // Every trigger, whether status or not, reaches every screen in the visible list.
        for (Screen screen : mScreens)
            screen.onTrigger(workoutData, cause);
    }

    @Override
    public void onChanged(WorkoutData workoutData) {
        // Data changes reach the header and only the current screen; updateCurrentScreen gives a
        // screen fresh data when it becomes current.
        mOverlayHeader.onChanged(workoutData);
        if (mCurrentScreen != null)
            mCurrentScreen.onChanged(workoutData);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be Workout.ServiceBinder. Holding the service weakly means this activity
        // does not keep the service object reachable.
        Workout.ServiceBinder binder = (Workout.ServiceBinder) service;
        mWorkoutRef = new WeakReference<>(binder.getService());
        mWorkoutRef.get().setListener(this);
        mWorkoutRef.get().addLapsChangedListener(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Both listeners are removed only if the service object can still be reached; then the
        // reference is dropped.
        if (mWorkoutRef != null && mWorkoutRef.get() != null)
        {
            mWorkoutRef.get().setListener(null);
            mWorkoutRef.get().removeLapsChangedListener(this);
        }
        mWorkoutRef = null;
    }

    /**
     * Reads mScreens directly, so the drawer reflects list changes only after
     * notifyDataSetChanged, which updateScreens calls.
     */
    private final class NavigationAdapter extends WearableNavigationDrawerView.WearableNavigationDrawerAdapter {

        @Override
        public int getCount() {
          return mScreens.size();
        }

        @Override
        public String getItemText(int pos) {
            return mScreens.get(pos).mName;
        }

        @Override
        public Drawable getItemDrawable(int pos) {
            return mScreens.get(pos).mIcon;
        }
    }

    private WearableNavigationDrawerView mWearableNavigationDrawer;
    private WearableActionDrawerView mWearableActionDrawer;

    private NavigationAdapter mNavigationAdapter;

    Header mOverlayHeader;

    /**
     * Runs the key timers on the main thread, the same thread as the key callbacks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mActionPeeking = false;

    /**
     * Initialized in onCreate and released in onDestroy.
     */
    Speaker mSpeaker = new Speaker();

    ScreenLanding mScreenLanding;
    ScreenMainData mScreenMainData;
    ScreenSixData mScreenSixData;
    ScreenLaps mScreenLaps;

    /**
     * mAllScreens holds all four screens for settings updates. mScreens is the visible, ordered
     * subset used by the drawer, triggers and next/previous navigation.
     */
    final List<Screen> mAllScreens = new ArrayList<>();
    final List<Screen> mScreens = new ArrayList<>();
    Screen mCurrentScreen = null;
    View mScreenHandler;

    private void initScreens() {
        mAllScreens.add(mScreenLanding = new ScreenLanding(this));
        mAllScreens.add(mScreenMainData = new ScreenMainData(this));
        mAllScreens.add(mScreenSixData = new ScreenSixData(this));
        mAllScreens.add(mScreenLaps = new ScreenLaps(this));

        // All screens share the one overlay header and report touches to OnScreenTouched.
        // disablePeekActionMenu is applied only to the six-data screen.
        mScreenLanding.setHeader(mOverlayHeader).setOnTouchListener(this);
        mScreenMainData.setHeader(mOverlayHeader).setOnTouchListener(this);
        mScreenSixData.setHeader(mOverlayHeader).setOnTouchListener(this).disablePeekActionMenu();
        mScreenLaps.setHeader(mOverlayHeader).setOnTouchListener(this);
    }

    private void updateScreens() {
        synchronized (mScreens) {
            mScreens.clear();
            // The landing screen is listed only when no service is bound or the workout has not
            // started. The laps screen is listed only when the laps package is enabled.
            if (mWorkoutRef == null || mWorkoutRef.get() == null || !mWorkoutRef.get().getWorkoutData().started)
                mScreens.add(mScreenLanding);
            mScreens.add(mScreenMainData);
            mScreens.add(mScreenSixData);
            if (Preferences.packageEnabled("org.ralverex.sportygo.wear.laps_package"))
                mScreens.add(mScreenLaps);
        }
        if (mNavigationAdapter != null)
            mNavigationAdapter.notifyDataSetChanged();
        // The landing screen may have been added or removed, shifting positions, so the drawer is
        // pointed at the current screen's new index.
        updateScreenIndex();
    }

    /**
     * The index is into mScreens, and an out-of-range index throws inside the try and is only
     * printed. Screens with id 0 are never saved as the preferred screen.
     */
    public void switchToScreenIndex(int pos) {
        try {
            if (mCurrentScreen != mScreens.get(pos)) {
                mCurrentScreen = mScreens.get(pos);
                updateCurrentScreen();
            }

            if (mCurrentScreen.id != 0)
                Preferences.setScreenID(WearMainActivity.this, mCurrentScreen.id);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Looks a screen up by id rather than index and moves the drawer to it. If no visible screen
     * has that id, nothing changes.
     */
    public void switchToScreen(int id) {
        try {
            int count = mScreens.size();
            for (int i = 0; i < count; i++) {
                if (mScreens.get(i).id == id) {
                    mWearableNavigationDrawer.setCurrentItem(i, false);
                    if (mCurrentScreen != mScreens.get(i)) {
                        mCurrentScreen = mScreens.get(i);
                        updateCurrentScreen();
                    }
                    break;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void updateScreenIndex() {
        int count = mScreens.size();
        for (int i = 0; i < count; i++) {
            if (mScreens.get(i) == mCurrentScreen) {
                mWearableNavigationDrawer.setCurrentItem(i, false);
                break;
            }
        }
    }

    /**
     * Pushes the latest workout data before onShow so the screen opens with current values, and
     * applies its peek preference. It then becomes the content view's background drawable and
     * touch listener.
     */
    public void updateCurrentScreen() {
        if (mCurrentScreen != null) {

            if (mWorkoutRef != null && mWorkoutRef.get() != null)
                mCurrentScreen.onChanged(mWorkoutRef.get().getWorkoutData());
            mCurrentScreen.onShow(this);

            if (mCurrentScreen.peekActionMenu)
                peekActionMenu();
            else
                hideActionMenu();

            mScreenHandler.setBackground(mCurrentScreen);
            mScreenHandler.setOnTouchListener(mCurrentScreen);
            mScreenHandler.requestFocus();
        }
    }

    /**
     * Wraps around: with 3 screens and the current one at index 2, (2+1)%3 gives 0. If the current
     * screen is not listed nothing switches, but the action drawer still closes.
     */
    public void gotoNextScreen() {
        int count = mScreens.size();
        for (int i = 0; i < count; i++) {
            if (mScreens.get(i) == mCurrentScreen) {
                switchToScreenIndex((i + 1) % mScreens.size());
                break;
            }
        }

        hideActionMenu();
    }

    public void gotoPrevScreen() {
        int count = mScreens.size();
        for (int i = 0; i < count; i++) {
            if (mScreens.get(i) == mCurrentScreen) {
                // Adding the size before subtracting keeps the result non-negative: index 0 of 3
                // gives (0+3-1)%3 = 2.
                switchToScreenIndex((i + mScreens.size() - 1) % mScreens.size());
                break;
            }
        }

        hideActionMenu();
    }

    @Override
    public void onItemSelected(int position) {
        switchToScreenIndex(position);

        // Marks the newly selected screen as peeking without opening the action drawer here.
        mActionPeeking = true;
        if (mCurrentScreen != null)
            mCurrentScreen.setPeekActionMenu(mActionPeeking);
    }

    @Override
    public void onHeaderUpdated(Header header) {
        // Redraws the content view, whose background is the current screen, whenever the header
        // changes.
        mScreenHandler.invalidate();
    }

    @Override
    public void onAlertMin(Alert alert, String message) {
    }

    @Override
    public void onAlertMax(Alert alert, String message) {
    }

    @Override
    public void onLapsChanged(Laps laps) {
        // Lap changes go to the laps screen even while it is not in the visible list.
        mScreenLaps.onLapsChanged(laps);
    }

    @Override
    public AmbientModeSupport.AmbientCallback getAmbientCallback() {
        return new AmbientModeSupport.AmbientCallback() {
            @Override
            public void onEnterAmbient(Bundle ambientDetails) {
                // Entering ambient closes the action drawer and tells the current screen. Exiting
                // restores the screen's peek state, shows it again and gives focus back to the
                // content view.
                hideActionMenu();
                if (mCurrentScreen != null)
                    mCurrentScreen.setAmbient(true);
            }

            @Override
            public void onExitAmbient() {
                if (mCurrentScreen != null) {
                    mCurrentScreen.setAmbient(false);
                    if (mCurrentScreen.peekActionMenu)
                        peekActionMenu();
                    else
                        hideActionMenu();
                    mCurrentScreen.onShow(WearMainActivity.this);
                }
                mScreenHandler.requestFocus();
            }
        };
    }

    void peekActionMenu() {
        mWearableActionDrawer.getController().peekDrawer();

        mActionPeeking = true;
        if (mCurrentScreen != null)
            mCurrentScreen.setPeekActionMenu(mActionPeeking);
    }

    void hideActionMenu() {
        mWearableActionDrawer.getController().closeDrawer();

        mActionPeeking = false;
        if (mCurrentScreen != null)
            mCurrentScreen.setPeekActionMenu(mActionPeeking);
    }

    /**
     * Decides from mActionPeeking, which peekActionMenu and hideActionMenu keep equal to the
     * current screen's peek flag.
     */
    void toggleActionMenu() {
        if (mActionPeeking)
            hideActionMenu();
        else
            peekActionMenu();
    }

    /**
     * The menu is re-inflated only when the resource id changes, and mActionMenuId starts at 0, so
     * the first call inflates. The background is replaced on every call.
     */
    public void updateActionMenu(int id, int bg) {
        if (mActionMenuId != id) {
            mActionMenuId = id;
            Menu menu = mWearableActionDrawer.getMenu();
            if (menu != null) {
                menu.clear();
                getMenuInflater().inflate(mActionMenuId, menu);
            }
        }
        mWearableActionDrawer.setBackground(AppCompatResources.getDrawable(this, bg));
        mWearableActionDrawer.invalidate();
    }

    int mActionMenuId = 0;

    @Override
    public void OnScreenTouched(View view, MotionEvent ev) {
        // Any touch on a screen toggles the action drawer between peeking and closed.
        toggleActionMenu();
    }
}
