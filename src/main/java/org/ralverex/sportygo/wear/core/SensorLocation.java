/*
 * Turns location fixes and NMEA satellite sentences into position, altitude, distance, speed and
 * satellite values on a shared WorkoutData. Start registers with the fused location client, or
 * with the platform "gps" provider when the force-watch-GPS preference is on, and adds an NMEA
 * listener. Both location paths end in onLocationChanged. mStarted and mPaused drive the
 * lifecycle: Pause drops the registrations but keeps the accumulated distance for a later Start,
 * while Stop also clears the published values. onNmeaMessage counts satellites from GSV sentences
 * and derives a fix flag and a quality figure from GSA sentences.
 */
package org.ralverex.sportygo.wear.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.general.Preferences;

public class SensorLocation implements LocationListener, OnNmeaMessageListener {
    private final Context mCtx;
    private final LocationManager mLocationManager;
    private final WorkoutData mWorkoutData;
    /**
     * Last accepted fix, used as the origin for the next distance step; it is nulled by Start,
     * Pause and Stop, so the first fix after them adds no distance.
     */
    private Location mLocation = null;
    /**
     * Accumulated distance in metres; it survives Pause and is cleared by a Start that is not
     * resuming.
     */
    private float mDistance = 0.f;

    private FusedLocationProviderClient mFusedLocationProviderClient = null;
    private boolean mStarted=false, mPaused=false;


    /**
     * The fused client delivers fixes in batches; each one goes through onLocationChanged in
     * order.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(final LocationResult locationResult) {
            for (final Location location : locationResult.getLocations())
                onLocationChanged(location);
        }
    };

// satellite info stuff
    private final int SAT_GPS = 0, SAT_GLONASS = 1, SAT_BEIDOU = 2;
    /**
     * Per constellation: satellites in view taken from message 1 of a GSV sequence, satellites
     * with SNR above zero, and the message number expected next.
     */
    private final int[] mSatCount = {0, 0, 0};
    private final int[] mSatUsed = {0, 0, 0};
    private final int[] mSatIndex = {0, 0, 0};
    private int getSatCount() { return mSatCount[SAT_GLONASS]+mSatCount[SAT_GPS]+mSatCount[SAT_BEIDOU]; }
    private int getSatUsed() { return mSatUsed[SAT_GLONASS]+mSatUsed[SAT_GPS]+mSatUsed[SAT_BEIDOU]; }
// -------------------------------------------------------------------

    SensorLocation(final Context context, final WorkoutData wd) {
        mCtx = context;
        mWorkoutData = wd;
        mLocationManager = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
    }

    void Init() { Start(true);}

    void Start(final boolean active) {
        // A Start call made after the GPS preference was turned off stops a running session before
        // the checks below.
        if (mStarted && !Preferences.isEnabled(mCtx, R.string.pref_internal_gps, true))
            Stop();

        mLocation = null;
        if (!mPaused) mDistance = 0;

        // Registration happens only on a fresh start or a resume; a Start while running and
        // unpaused just clears the distance origin and the distance without re-registering.
        if ((!mStarted || mPaused) && active && Preferences.isEnabled(mCtx, R.string.pref_internal_gps, true)) {
            if (mCtx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                // Initial values are published only on a fresh start, so values shown during a
                // pause stay visible on resume.
                if (!mStarted) {
                    mWorkoutData.setSatInfo(true, 0,0); // init values
                    mWorkoutData.setSatQuality(false, 0);
                    mWorkoutData.setSpeed(Float.NaN, "", false);
                    mWorkoutData.setAltitude(Float.NaN, "");
                    mWorkoutData.resetPosition();
                }
                // ds is passed as the update interval in milliseconds to both location paths.
                final int ds = Preferences.getDataReadingRate(mCtx);
                final boolean noGoogle = Preferences.isEnabled(mCtx, R.string.pref_force_watch_gps,
                        false);
                mFusedLocationProviderClient =
                        noGoogle ? null : LocationServices.getFusedLocationProviderClient(mCtx);

                if (mFusedLocationProviderClient != null) {
                    // The cached last fix goes through onLocationChanged, where the age check
                    // drops it if it is too old.
                    mFusedLocationProviderClient.getLastLocation()
                            .addOnSuccessListener(this::onLocationChanged);
                    final LocationRequest locationRequest = LocationRequest.create();

                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setInterval(ds);
                    locationRequest.setFastestInterval(ds);
                    mFusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback,
                            Looper.getMainLooper());
                } else {
                    // A minimum distance of 0 means updates come by time alone; a null last-known
                    // fix is ignored at the top of onLocationChanged.
                    mLocationManager.requestLocationUpdates("gps", ds, 0, this, null);
                    onLocationChanged(mLocationManager.getLastKnownLocation("gps"));
                }
                mStarted = true;
                mPaused = false;
                // The NMEA listener is added on both paths; onNmeaMessage still ignores messages
                // unless mStarted is set.
                mLocationManager.addNmeaListener(this);
            }
        }
    }

    void Stop() {
        mStarted = false;
        mPaused = false;

        // Nulling the client makes the next Start build a fresh one.
        if (mFusedLocationProviderClient != null) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            mFusedLocationProviderClient = null;
        }
        mLocationManager.removeNmeaListener(this);
        mLocationManager.removeUpdates(this);
        mWorkoutData.setSatInfo(false, 0,0);
        mWorkoutData.setSatQuality(false, 0);
        mWorkoutData.setSpeed(Float.NaN, "", false);
        mWorkoutData.setAltitude(Float.NaN, "");
        mWorkoutData.resetPosition();
        mLocation = null;
    }

    void Pause() {
        mPaused = true;

        // Unlike Stop, Pause leaves mDistance and the published values in place.
        if (mFusedLocationProviderClient != null) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            mFusedLocationProviderClient = null;
        }
        mLocationManager.removeNmeaListener(this);
        mLocationManager.removeUpdates(this);
        mLocation = null;
    }

    @Override
    public void onLocationChanged(final Location locationNew) {
        if (locationNew == null) return;

        // Integer division truncates the age, so a fix 2.9 s old counts as 2 s.
        final boolean recent = (((System.currentTimeMillis()-locationNew.getTime())/1000L) <= WorkoutData.MINIMUM_DATA_AGE_IN_SEC); // last 3 minute
        final boolean quality = locationNew.hasAccuracy() && (locationNew.getAccuracy() <= WorkoutData.MINIMUM_LOCATION_ACCURACY);
        // Position is published for every fix; the last flag says whether it was both recent and
        // accurate.
        mWorkoutData.setPosition(locationNew.getLatitude(), locationNew.getLongitude(),
                locationNew.getAccuracy(), locationNew.getTime(), recent && quality);
        final float speed = locationNew.hasSpeed() ? locationNew.getSpeed() : Float.NaN;

        if (recent) {
            if (quality) {
                if (locationNew.hasAltitude())
                    mWorkoutData.setAltitude((float)locationNew.getAltitude(), "");

                if (mLocation != null) {
                    // Example: a fix 0.8 m and 3 s from the origin is skipped and the origin kept,
                    // so jitter does not add up; a fix 5 s later is accepted and its full distance
                    // from the origin is added.
                    final float dist = locationNew.distanceTo(mLocation);
                    final float time = locationNew.getTime() - mLocation.getTime();

                    if ((dist > 1) || (time >= 5e3)) { // moved more than 1m or 5 sec since last location
                        mLocation = locationNew;
                        if (!mPaused)
                            mWorkoutData.setDistance((mDistance += dist), "", false);
                    }
                } else
                    mLocation = locationNew;
                // Accurate fixes always publish speed; inaccurate ones publish only a stop, as 0.
                setSpeed(speed, true);
            } else
                setSpeed(speed, false);
        }
    }

    private void setSpeed(final float speed, final boolean reset) {
        // A NaN speed compares false here, so it is never treated as stopped: with reset it is
        // published as NaN, otherwise nothing is sent.
        final boolean stopped = (speed < WorkoutData.MINIMUM_SPEED);

        if (reset || stopped)
            mWorkoutData.setSpeed(stopped ? 0.f : speed, "", false);
    }

    /**
     * Provider enable, disable and status callbacks are not acted on.
     */
    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    private int parseInt(String s) {
        int r = 0;
        // Leading zeros are stripped because Integer.decode reads them as octal, so "08" would
        // fail; "00" becomes empty and yields 0, and unparsable text also yields 0.
        s = s.replaceFirst("^0*", "");

        try {
            if (!s.isEmpty())
                r = Integer.decode(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return r;
    }

    @Override
    public void onNmeaMessage(final String msg, final long timestamp) {
        if (mStarted) {
            final int index;

            if (msg.startsWith("$GPGSV")) index = SAT_GPS;
            else if (msg.startsWith("$GLGSV")) index = SAT_GLONASS;
            else if (msg.startsWith("$BDGSV")) index = SAT_BEIDOU;
            else index = -1;

            if (index >= 0) { // gsv type NMEA -> sat list
                // Turning '*' into a comma splits the checksum into its own field. Field 1 is the
                // message count, field 2 the message number, field 3 the satellites in view, and
                // from index 4 come groups of four ending in SNR.
                String[] fields = msg.replace('*', ',').split(",");

                if (fields.length > 7) {
                    final int id = parseInt(fields[2]);

                    // A message number that does not match the expected one returns early, and the
                    // count keeps rising, so the rest of that sequence is skipped until the next
                    // message 1.
                    if (id == 1) { // restart
                        mSatUsed[index] = 0;
                        mSatCount[index] = parseInt(fields[3]);
                        mSatIndex[index] = 1;
                    } else
                        ++mSatIndex[index];
                    if (mSatIndex[index] != id) return;
                    final int maxid = parseInt(fields[1]);

                    // Only complete groups are read: with 21 fields, i takes the values 4, 8, 12
                    // and 16, and the trailing checksum field is never used as an SNR.
                    for (int i = 4; (i + 4) <= fields.length; i += 4) {
                        final int snr = parseInt(fields[i + 3]);

                        if (snr > 0) ++mSatUsed[index];
                    }
                    // Totals across all three constellations are published only after the last
                    // message of a sequence.
                    if (id == maxid)
                        mWorkoutData.setSatInfo(true, getSatCount(), getSatUsed());
                }
            } else { // gsa type NMEA
                final int type;

                // The chosen type only decides whether the sentence is parsed; its value is not
                // used further.
                if (msg.startsWith("$GNGSA")) type = SAT_GPS;
                else if (msg.startsWith("$GPGSA")) type = SAT_GLONASS;
                else type = -1;

                if (type >= 0) {
                    final String[] fields = msg.replace('*', ',').split(",");

                    if (fields.length >= 18) {
                        // A mode of 3 or more in field 2 counts as a fix.
                        final boolean fix = (parseInt(fields[2]) >= 3);
                        float qual = 0.f;

                        try {
                            // Example: all three values at 1.0 give 1 - 0.01 = 0.99, published as
                            // 99; an empty or unparsable field throws, so qual stays 0.
                            final float hdop = Float.parseFloat(fields[15])/99.99f;
                            final float vdop = Float.parseFloat(fields[16])/99.99f;
                            final float pdop = Float.parseFloat(fields[17])/99.99f;
                            qual = 1-(hdop+vdop+pdop)/3;
                        } catch (NumberFormatException e) {
                        }
                        mWorkoutData.setSatQuality(fix, 100f*qual);
                    }
                }
            }
        }
    }
}
