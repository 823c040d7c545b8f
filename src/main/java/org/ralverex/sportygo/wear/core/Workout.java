package org.ralverex.sportygo.wear.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.cloud.SummaryFile;
import org.ralverex.sportygo.wear.cloud.TcxFile;
import org.ralverex.sportygo.wear.general.BatteryUsage;
import org.ralverex.sportygo.wear.general.Feedback;
import org.ralverex.sportygo.wear.general.LogService;
import org.ralverex.sportygo.wear.general.Preferences;
import org.ralverex.sportygo.service.Speaker;
import org.ralverex.sportygo.wear.general.TrialTimer;
import org.ralverex.sportygo.wear.ui.WearMainActivity;

import java.util.Objects;

/**
 * A foreground service that provides workout logic.
 */
public class Workout extends Service implements
        WorkoutData.DataChangeListener,
        TrialTimer.OnEndedListener, Laps.OnLapCompletedListener, Announcer.OnAnnouncerListener {
    // Our wear communication
    public static final String ARG_COMMAND = "command";
    public static final String COMMAND_TOGGLE = "toggle";
    public static final String COMMAND_START = "start";
    public static final String COMMAND_PAUSE = "pause";
    public static final String COMMAND_STOP = "stop";
    public static final String COMMAND_TRASH = "trash";
    public static final String COMMAND_PREF_CHANGED = "pref_changed";
    public static final String COMMAND_REFRESH_ALL = "refresh_all";
    public static final String COMMAND_INIT = "init";
    public static final String COMMAND_UNINIT = "uninit";
    public static final String COMMAND_NEXT_LAP = "end_lap";

    public class ServiceBinder extends Binder {
        public Workout getService() {
            // In-process clients get this service instance directly.
            return Workout.this;
        }
    }

    private final IBinder mBinder = new ServiceBinder();
    @Override
    public IBinder onBind(Intent intent) {
        // Binding can carry a command too; it is run before the binder is returned.
        if(intent != null) {
            String command = intent.getStringExtra(ARG_COMMAND);
            onCommand(command);
        }
        return mBinder;
    }

    // Battery Usage
    BatteryUsage mBatteryUsage = new BatteryUsage();

    // Tcx
    TcxFile mTcxFile = new TcxFile();

    // Summary
    SummaryFile mSummaryFile = new SummaryFile();

    // Workout Data
    WorkoutData mWorkoutData = new WorkoutData();

    // Laps
    Laps mLaps = new Laps();

    // Announcer
    Announcer mAnnouncer = new Announcer();

    // Notification
    private static final int WAKELOCK_MAXIMUM = 4 * 60 * 60 * 1000; // 4hours
    /**
     * Non-null exactly while the foreground notification built by showNotification is shown.
     */
    Notification.Builder mNotificationBuilder = null;

    // Location sensor
    SensorLocation mSensorLocation = null;
    SensorInternal mSensorInternal = null;

    // Bluetooth
    Bluetooth mBluetooth = null;

    /**
     * Get our bluetooth object be accessed from an activity
     */
    public Bluetooth getBluetooth() {
        return mBluetooth;
    }

    /**
     * Get our workout object be accessed from an activity
     */
    public WorkoutData getWorkoutData() {
        return mWorkoutData;
    }

    /**
     * A called activity can connect to the workout data received event
     */
    public void setListener(WorkoutData.Listener listener) {
        mWorkoutData.setListener(listener);
    }

    /**
     * A called activity can connect to laps changed event
     */
    public void addLapsChangedListener(Laps.OnLapsChangedListener listener) {
        mLaps.addOnLapsChangedListener(listener);
    }

    /**
     * A called activity can disconnect from laps changed event
     */
    public void removeLapsChangedListener(Laps.OnLapsChangedListener listener) {
        mLaps.removeOnLapsChangedListener(listener);
    }

    /**
     * A wake lock when start the workout recording
     */
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Start Service
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Listeners
        mWorkoutData.setDataChangeListener(this);
        mLaps.addOnLapCompletedListener(this);
        mAnnouncer.addOnAnnouncerListener(this);

        LogService.log(this, "Started");

        // Defaults
        Preferences.initTrials(this, this);
        Preferences.setDefaults(this);
        Preferences.updateWorkoutDataPrefs(this, mWorkoutData);

        // Sensors
        mBatteryUsage.Start(this);
        mSensorLocation = new SensorLocation(this, mWorkoutData);
        mSensorInternal = new SensorInternal(this, mWorkoutData);
        mBluetooth = new Bluetooth(this, mWorkoutData);
    }

    // Timer to dispatch workout data change into local timer
    private final Handler mHandler = new Handler();

    /**
     * True only while the one-second heartbeat is scheduled. The heartbeat sends changes itself,
     * so onDataChanged skips its delayed update while this is set.
     */
    private boolean mTimerInitiated = false;

    /**
     * Each run re-posts itself, so it keeps running until Stop, Trash or Pause removes the
     * callback.
     */
    private final Runnable mTimerHandler = new Runnable() {
        // Workout heartbeat, runs every second while recording
        public void run() {
            // Tick
            mWorkoutData.tick();
            // Battery
            mWorkoutData.setBatteryUsage(mBatteryUsage);
            // Handle
            if(mWorkoutData.changed) mWorkoutData.sendChanges(Workout.this);
            // Writing TCX and summary data
            mTcxFile.WriteTrackpoint(mWorkoutData);
            mSummaryFile.Write(mWorkoutData);
            // Re-Post
            mHandler.postDelayed(mTimerHandler, 1_000);
        }
    };

    private boolean mUpdateInitiated = false;
    private final Object mUpdateLock = new Object();
    private final Runnable mUpdateHandler = new Runnable() {
        public void run() {
            synchronized (mUpdateLock) {
                // Cleared before sending, so a change that arrives during or after this send
                // schedules a new update instead of being lost.
                mUpdateInitiated = false;
                // Handle
                if(mWorkoutData.changed) mWorkoutData.sendChanges(Workout.this);
            }
        }
    };

    /**
     * Stop the listeners and sensors on destroy
     */
    @Override
    public void onDestroy() {
        LogService.log(this, "Stopped");

        // Remove laps - lap Trial Timers are not removed
        mLaps.removeOnLapCompletedListener(this);
        mAnnouncer.removeOnAnnouncerListener(this);

        // Sensors
        if(mSensorLocation != null) {
            mSensorLocation.Stop();
            mSensorLocation = null;
        }

        // Sensors
        if(mSensorInternal != null) {
            mSensorInternal.Stop();
            mSensorInternal = null;
        }

        // Bluetooth
        if(mBluetooth != null) {
            mBluetooth.Stop();
            // Stop is called before Done, then the reference is cleared so later calls see null.
            mBluetooth.Done();
            mBluetooth = null;
        }
        mBatteryUsage.Stop();

        // Stop other stuff
        super.onDestroy();
    }

    /**
     * This is on trial timer ended and will cleanup
     * the package objects after the trial period is done
     */
    @Override
    public void onTrialTimerEnded(TrialTimer timer) {
        // Any exception from the release or reset calls is swallowed, including the case where
        // mBluetooth is already null after onDestroy.
        try {
            // Independent checks with exact id matches; an unknown id does nothing.
            if (Objects.equals(timer.id, "org.ralverex.sportygo.wear.bluetooth_sensor_package")) {
                LogService.log(this, "Bluetooth Sensor Package - Trial Time Ended");

                // Stop the trial (which is simply releasing the hrm and footpod but normally
                // the trial is stopped from the grey-area inside the bluetooth fragment)
                mBluetooth.ReleaseAll();
            }
            if (Objects.equals(timer.id, "org.ralverex.sportygo.wear.laps_package")) {
                LogService.log(this, "Laps Package - Trial Time Ended");

                // Stop the trial
                mLaps.reset(this);
            }
            if (Objects.equals(timer.id, "org.ralverex.sportygo.wear.announcer_package")) {
                LogService.log(this, "Announcer Package - Trial Time Ended");

                // Stop the trial
                mAnnouncer.reset(this);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * This is on lap completion and will speak and update tcx
     */
    @Override
    public void onLapCompleted(Laps laps, Lap lap) {
        // End
        mTcxFile.EndLap(mWorkoutData, lap);
        // Start
        mTcxFile.StartLap(mWorkoutData, lap);

        // Speak
        if (lap != null && Preferences.packageEnabled("org.ralverex.sportygo.wear.laps_package")) {
            String display = lap.generateTextToSpeech();
            if (Preferences.isEnabled(this, R.string.pref_laps_speaker, true)) {
                Speaker.speak(display);
            }
            if (Preferences.isEnabled(this, R.string.pref_laps_vibrate, true)) {
                Feedback.strongFeedback(this, 250);
            }
            LogService.speak(this, display);
        }
    }

    /**
     * This is on custom timer announcing.
     * The values are speaked and added to the logservice
     */
    @Override
    public void onAnnouncing(String display) {
        // Speak
        Speaker.speak(display);

        // Feedback
        if (Preferences.isEnabled(this, R.string.pref_laps_vibrate, true)) {
            Feedback.strongFeedback(this, 250);
        }
        LogService.speak(this, display);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String command = intent.getStringExtra(ARG_COMMAND);
            onCommand(command);
        }
        // The system will not recreate the service after killing it. Only commands from explicit
        // starts or binds are handled.
        return START_NOT_STICKY;
    }

    /**
     * This is when UI is closed
     * The bluetooth service is closed if there is no workout
     * or trial is active
     */
    public void CloseUI() {
        // Bluetooth is released if no workout is recording, or if the package is in trial even
        // during a workout.
        if (!mWorkoutData.started || Preferences.packageIsInTrial("org.ralverex.sportygo.wear.bluetooth_sensor_package")) {
            // Bluetooth
            mBluetooth.ReleaseAll();
        }
    }

    /**
     * A handle to a commands
     */
    private void onCommand(String command) {
        if (command != null) {
            LogService.log(this, "Command: " + command);
            switch (command) {
                case COMMAND_STOP:
                    // Catch stop event from the WorkoutActivity(Wear) when long pressed
                    Stop();
                    break;
                case COMMAND_TRASH:
                    // Catch trash event from the WorkoutActivity(Wear) when long pressed
                    Trash();
                    break;
                case COMMAND_PAUSE:
                    // Called to pause from the notification or other sources
                    Pause();
                    break;
                case COMMAND_START:
                    // Called to start from the notification or other sources
                    Start();
                    break;
                case COMMAND_TOGGLE:
                    // Hardware button - alternates start and pause
                    if (mWorkoutData.started && !mWorkoutData.paused)
                        Pause();
                    else
                        Start();
                    break;
                case COMMAND_PREF_CHANGED:
                    // Workout data preferences
                    Preferences.updateWorkoutDataPrefs(this, mWorkoutData);
                    break;
                case COMMAND_INIT:
                    Init();
                    break;
                case COMMAND_UNINIT:
                    Uninit();
                    break;
                case COMMAND_NEXT_LAP:
                    mLaps.endLap(mWorkoutData);
                    break;
            }
        }
    }

    /**
     * Notification with updating workout start/pause/end events
     */
    private void showNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            NotificationChannel channel = new NotificationChannel(
                    "sportygo_workout",
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_MIN);

            nm.createNotificationChannel(channel);
        }

        // The text
        String text = getString(R.string.info_workout_recording) + "\r\n" +
                      getString(R.string.info_location_usage);

        // Build notification
        mNotificationBuilder =
                new Notification.Builder(this, "sportygo_workout")
                        .setSmallIcon(R.drawable.sportygo_notification)
                        .setOngoing(true)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentIntent(PendingIntent.getActivity(this, 0,
                                new Intent(this, WearMainActivity.class),
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                        .setContentText(text);
        Notification notification = mNotificationBuilder.build();
        // The notification id 1 must match the ids used in notify and cancel below.
        startForeground(1, notification);
    }

    private void hideNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        stopForeground(true);
        // Clearing the builder turns changeNotificationText into a no-op until the next
        // showNotification.
        if (mNotificationBuilder != null) {
            mNotificationBuilder = null;
        }
        if (nm != null) {
            nm.cancel(1);
        }
    }

    private void changeNotificationText(String text) {
        // The text is only updated while the foreground notification exists.
        if (mNotificationBuilder != null) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                mNotificationBuilder.setContentText(text);
                nm.notify(1, mNotificationBuilder.build());
            }
        }
    }

    private void AwakeStart() {
        // Any lock still held is released before a new one is taken, so repeated starts do not
        // stack locks.
        AwakeStop();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SportyGo::Workout");
            if (mWakeLock != null) {
                // Timed acquire: 4 * 60 * 60 * 1000 = 14,400,000 ms, after which the system lets
                // the lock go even if AwakeStop never runs.
                mWakeLock.acquire(WAKELOCK_MAXIMUM);
            }
        }
    }

    private void AwakeStop() {
        // Stop to track ahead and cool down on power
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    public void onDataChanged(String key) {
        // key must not be null. Laps and announcer are only re-evaluated for these two keys.
        if(key.equals("distance") || key.equals("duration")) {
            // We only update on distance or duration change
            mLaps.update(mWorkoutData);
            mAnnouncer.update(mWorkoutData);
        }

        // Make sure we add a delay to update when not in workout
        synchronized (mUpdateLock) {
            // Combines bursts of changes outside a recording into at most one pending send per
            // second.
            if(!mUpdateInitiated && !mTimerInitiated) {
                mUpdateInitiated = true;
                mHandler.postDelayed(mUpdateHandler, 1_000);
            }
        }
    }

    private void Init() {
        LogService.log(this, "Workout Init");
        // Only runs while no workout is started, and relies on the sensors created in onCreate.
        if(!mWorkoutData.started) {
            // Start sensors
            mSensorLocation.Init();
            mSensorInternal.Init();

            // Start bluetooth
            if(Preferences.packageEnabled("org.ralverex.sportygo.wear.bluetooth_sensor_package"))
                mBluetooth.Init();

            // Init
            mWorkoutData.init(this);
        }
    }

    private void Uninit() {
        LogService.log(this, "Workout Uninit");
        // Bluetooth is stopped here whether or not its package is enabled.
        if(!mWorkoutData.started) {
            // Stop the sensors
            mSensorLocation.Stop();
            mSensorInternal.Stop();

            // Stop bluetooth
            mBluetooth.Stop();

            // Uninit
            mWorkoutData.uninit();

            // Vibrate - Stop
            Feedback.vibrate(this, 50, 75);
        }
    }

    private void Start() {
        LogService.log(this, "Workout Start");
        if(!mWorkoutData.started) {
            // Notification
            showNotification();

            // Vibrate - Start
            Feedback.vibrate(this, 150, 25);

            // Start
            mWorkoutData.start(this);

            // Laps
            mLaps.reset(this);

            // Announcer
            mAnnouncer.reset(this);

            // Start new files
            mSummaryFile.Create(this, mWorkoutData);
            mTcxFile.Create(this, mWorkoutData);
        } else {
            // Resume path: files, laps and announcer keep their state. Only the first start resets
            // them and creates new files.
            changeNotificationText(getString(R.string.info_workout_recording));

            // Vibrate - Start
            Feedback.vibrate(this, 50, 25);

            // Resume
            mWorkoutData.resume();
        }

        // Keep Awake
        AwakeStart();

        // Start sensors
        if (mSensorLocation != null)
            mSensorLocation.Start(!mWorkoutData.isIndoor());  // We use the location to determine pace and distance unless indoor activity type
        if (mSensorInternal != null)
            mSensorInternal.Start();
        if (mBluetooth != null) {
            // Start if enabled
            if(Preferences.packageEnabled("org.ralverex.sportygo.wear.bluetooth_sensor_package"))
                mBluetooth.Start();
        }

        // Instant update
        mWorkoutData.sendChanges(this);

        // Start heartbeat
        mTimerInitiated = true;
        // Removing before posting keeps a single heartbeat chain when Start runs again on resume.
        mHandler.removeCallbacks(mTimerHandler);
        mHandler.postDelayed(mTimerHandler, 1_000);
    }

    private void Stop() {
        LogService.log(this, "Workout Stop");
        if(mWorkoutData.started) {
            // Last beat
            mTimerInitiated = false;
            mHandler.removeCallbacks(mTimerHandler);

            // Stop
            mWorkoutData.stop();

            // Stop sensors
            if (mSensorLocation != null)
                mSensorLocation.Stop();
            if (mSensorInternal != null)
                mSensorInternal.Stop();
            if (mBluetooth != null)
                mBluetooth.Stop();

            // Instant update
            mWorkoutData.sendChanges(this);

            // Stop recording file(s)
            mSummaryFile.Write(mWorkoutData);
            mSummaryFile.Close();
            mTcxFile.Close(mWorkoutData);
            mSummaryFile.Upload(this);

            // Hide
            hideNotification();

            // Keep Awake
            AwakeStop();

            // Vibrate - Stop
            Feedback.vibrate(this, 150, 75);
        }
    }

    private void Trash() {
        LogService.log(this, "Workout Trash");
        if(mWorkoutData.started) {
            // Last beat
            mTimerInitiated = false;
            mHandler.removeCallbacks(mTimerHandler);

            // Stop the workout
            mWorkoutData.stop();

            // Stop sensors
            if (mSensorLocation != null)
                mSensorLocation.Stop();
            if (mSensorInternal != null)
                mSensorInternal.Stop();
            if (mBluetooth != null)
                mBluetooth.Stop();

            // Instant update
            mWorkoutData.sendChanges(this);

            // Trash recording file(s)
            mSummaryFile.Trash();
            mTcxFile.Trash();

            // Hide
            hideNotification();

            // Keep Awake
            AwakeStop();

            // Vibrate - Stop
            Feedback.vibrate(this, 150, 75);
        }
    }

    private void Pause() {
        // Sensors are paused rather than stopped and the files stay open, so Start resumes into
        // the same recording.
        if(mWorkoutData.started) {
            // Notification
            changeNotificationText(getString(R.string.info_workout_paused));

            // Last beat
            mTimerInitiated = false;
            mHandler.removeCallbacks(mTimerHandler);

            // Pause the workout data
            mWorkoutData.pause();

            // Disconnect sensors
            if (mSensorLocation != null)
                mSensorLocation.Pause();
            if (mSensorInternal != null)
                mSensorInternal.Pause();
            if (mBluetooth != null)
                mBluetooth.Pause();

            // Instant update
            mWorkoutData.sendChanges(this);

            // Sleep
            AwakeStop();

            // Vibrate - Stop
            Feedback.vibrate(this, 50, 75);
        }
    }

}
