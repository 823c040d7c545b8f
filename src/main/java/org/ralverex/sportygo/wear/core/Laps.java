package org.ralverex.sportygo.wear.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.general.Preferences;

/**
 * Splits a workout into laps, either by a fixed distance or manually. mLaps is the lock for all
 * lap state, and listeners are called after it is released.
 */
public class Laps
{
	public interface OnLapCompletedListener
	{
		void onLapCompleted(Laps laps,Lap lap);
	}
	
	public interface OnLapsChangedListener
	{
		void onLapsChanged(Laps laps);
	}
	
	private final List<OnLapCompletedListener> mOnLapCompletedListener = new ArrayList<>();
	private final List<OnLapsChangedListener> mOnLapsChangedListener = new ArrayList<>();
	
	void addOnLapCompletedListener(OnLapCompletedListener listener)
	{
		if (listener!=null) mOnLapCompletedListener.add(listener);
	}
	
	void removeOnLapCompletedListener(OnLapCompletedListener listener)
	{
		mOnLapCompletedListener.remove(listener);
	}
	
	void addOnLapsChangedListener(OnLapsChangedListener listener)
	{
		if (listener!=null) mOnLapsChangedListener.add(listener);
	}
	
	void removeOnLapsChangedListener(OnLapsChangedListener listener)
	{
		mOnLapsChangedListener.remove(listener);
	}
	
	public final ArrayList<Lap>   mLaps           = new ArrayList<>();    // Distance/duration of complete laps.
	private boolean enabled = false;              // Enabled
	private float distanceLength = 1000.0f;       // Lap length in meters, set to NaN for manual laps.
	public  String lapName        = "";           // Name/ID of the current lap, i.e. "Lap #3"
	public  float  distance       = 0.0f;         // Distance at last update(), units=meters.
	public  float  duration       = 0.0f;         // Duration at last update(), units=seconds.
	private float powerSum        = 0.0f;         // Sum of power values.
	private float powerDiv        = 0.0f;         // Power values count.
	private float hrSum           = 0.0f;         // Sum of HR values.
	private float hrDiv           = 0.0f;         // HR values count.
	public  double lat            = Double.NaN;   // Current lat.
	public  double lon            = Double.NaN;   // Current lon.
	public  float  altitude       = Float.NaN;    // Current altitude.
	public  long   locationTimestamp = 0;         // location timestamp
	public  float  lastLapTime    = 0.0f;         // Time when the last lap was ended, units=seconds.
	public  float  lastLapDistance = 0.0f;        // Distance when the last lap was ended, units=meters.
	
	void reset(Context context)
	{
		// When the package is disabled nothing is reset, and every method returns early.
		enabled = Preferences.packageEnabled("org.ralverex.sportygo.wear.laps_package");
		if (!enabled) return;
		String laps_length = Preferences.getValue(context,context.getString(R.string.pref_laps_length),context.getString(R.string.default_laps_length));
		synchronized (mLaps)
		{
			switch (laps_length)
			{
				case "manual":
					// NaN turns off automatic laps in update(), so only endLap() closes a lap.
					distanceLength = Float.NaN;
					break;
				case "500_m":
					distanceLength = 500.0f;
					break;
				case "km":
					distanceLength = 1000.0f;
					break;
				case "mi":
					distanceLength = 1609.344f;
					break;
				case "half_mi":
					distanceLength = 804.672f;
					break;
				default:
					distanceLength = 1000.0f;
					break;
			}
			lapName = "Lap #1";
			distance = 0.0f;
			duration = 0.0f;
			powerSum = 0.0f;
			powerDiv = 0.0f;
			hrSum = 0.0f;
			hrDiv = 0.0f;
			lastLapTime = 0.0f;
			lastLapDistance= 0.0f;
			mLaps.clear();
		}
		for (OnLapsChangedListener listener : mOnLapsChangedListener)
		{
			listener.onLapsChanged(this);
		}
	}
	
	/**
	 * Updates the current laps from the current workoutData.
	 * @param workoutData The current workoutData.
	 */
	public void update(WorkoutData workoutData)
	{
		if (!enabled) return;
		Lap newLap = null;
		synchronized (mLaps)
		{
			// A NaN workout distance counts as 0.
			float totalDistance = !Float.isNaN(workoutData.distance) ? workoutData.distance : 0.0f;
			float totalTime = workoutData.milliSeconds / 1000.0f;
			float lapTime;
			float lapDistance = totalDistance - lastLapDistance;
			
			// Check for new laps, post new laps to mLaps:
			if (!Float.isNaN(distanceLength) && (lapDistance >= distanceLength))
			{
				// An overshoot below 25% counts as exactly one lap length.
				if (lapDistance < distanceLength * 1.25) lapDistance = distanceLength;
				// Calculate the time when the lap distance was reached.
				float factor = (totalDistance > distance) ? (lastLapDistance + distanceLength - distance) / (totalDistance - distance) : 1.0f;
				// Example: previous sample 950 m at 300 s, current 1050 m at 320 s, lap length
				// 1000 and last lap end 0. The factor is 50 / 100 = 0.5, so lapTime = 310 s.
				lapTime = duration + factor * (totalTime - duration);
				newLap = new Lap();
				newLap.number = mLaps.size() + 1;
				newLap.distance = distanceLength; // use distanceLength to improve accuracy.
				newLap.duration = lapTime - lastLapTime;
				newLap.power = (powerDiv > 0) ? (powerSum / powerDiv) : Float.NaN;
				newLap.hr = (hrDiv > 0) ? (hrSum / hrDiv) : Float.NaN;
				// The end time is back-dated by the interpolated remainder, 320 - 310 = 10 s in
				// the example.
				newLap.endTimeStamp = System.currentTimeMillis() - (long) ((totalTime - lapTime) * 1000.0f);
				newLap.endDistance = lastLapDistance + distanceLength;
				// A nonzero timestamp means the previous sample had a valid position to
				// interpolate from.
				if (locationTimestamp != 0)
				{
					// To improve accuracy, we have to estimate the lat/lon when the new lap distance was reached.
					if (workoutData.locationValid)
					{
						newLap.endLat = workoutData.lat * factor + lat * (1.0f - factor);
						newLap.endLon = workoutData.lon * factor + lon * (1.0f - factor);
						newLap.endAlt = workoutData.altitudeFiltered * factor + altitude * (1.0f - factor);
					}
					else
					{
						newLap.endLat = lat;
						newLap.endLon = lon;
						newLap.endAlt = altitude;
					}
				}
				else
				{
					// No previous location is available, so the current one is used.
					if (workoutData.locationValid)
					{
						newLap.endLat = workoutData.lat;
						newLap.endLon = workoutData.lon;
						newLap.endAlt = workoutData.altitudeFiltered;
					}
				}
				mLaps.add(newLap);
				lapName = String.format(Locale.ENGLISH, "Lap #%d", mLaps.size() + 1);
				lastLapTime = lapTime;
				// An overshoot under 25% advances by exactly one lap length, so 1050 m carries 50
				// m into the next lap. A larger overshoot, such as 1300 m, is consumed whole.
				lastLapDistance += lapDistance;
				// Averages restart for each lap.
				powerSum = 0;
				powerDiv = 0;
				hrSum = 0;
				hrDiv = 0;
				workoutData.setRecentLap(newLap.duration, (newLap.duration > 0) ? (newLap.distance / newLap.duration) : Float.NaN, newLap.hr, newLap.power, String.format(Locale.ENGLISH, "Lap #%d", newLap.number));
			}
			// Update the data for the current lap:
			// Simply store those values here, they are processed later.
			distance = totalDistance;
			duration = workoutData.milliSeconds / 1000.0f;
			lat = workoutData.locationValid ? workoutData.lat : Double.NaN;
			lon = workoutData.locationValid ? workoutData.lon : Double.NaN;
			altitude = workoutData.locationValid ? workoutData.altitudeFiltered : Float.NaN;
			locationTimestamp = workoutData.locationValid ? workoutData.locationTimestamp : 0;
			// Parse the current HR & power data, to calculate the average lap values:
			if (workoutData.hr > 0)
			{
				hrSum += workoutData.hr;
				hrDiv++;
			}
			if (!Float.isNaN(workoutData.power))
			{
				powerSum += workoutData.power;
				powerDiv++;
			}
			// Post the current lap to the workout data.
			lapDistance = totalDistance - lastLapDistance;
			// This guard avoids a division by zero right after a lap boundary.
			if (totalTime > lastLapTime)
				workoutData.setCurrentLap(totalTime - lastLapTime, lapDistance / (totalTime - lastLapTime), (hrDiv > 0) ? hrSum / hrDiv : Float.NaN, (powerDiv > 0) ? powerSum / powerDiv : Float.NaN, lapName);
		}
		// Listeners run outside the lock.
		if (newLap != null)
		{
			for (OnLapCompletedListener listener : mOnLapCompletedListener)
			{
				listener.onLapCompleted(this,newLap);
			}
		}
		for (OnLapsChangedListener listener : mOnLapsChangedListener)
		{
			listener.onLapsChanged(this);
		}
	}
	
	/**
	 * Closes the current lap by hand, using the distance and duration stored by the last update().
	 * The current workoutData values are not used for these.
	 */
	void endLap(WorkoutData workoutData)
	{
		if (!enabled) return;
		// A negative lap distance is clamped to 0.
		float lapDistance = (distance > lastLapDistance) ? (distance - lastLapDistance) : 0.0f;
		float lapTime = duration - lastLapTime;
		Lap newLap = null;
		// A zero-length lap, for example from two calls without an update() between them, creates
		// nothing and notifies no listener.
		if (lapTime > 0)
		{
			synchronized (mLaps)
			{
				// Create the new lap object:
				newLap = new Lap();
				newLap.number = mLaps.size() + 1;
				newLap.distance = lapDistance;
				newLap.duration = lapTime;
				newLap.power = (powerDiv > 0) ? (powerSum / powerDiv) : Float.NaN;
				newLap.hr = (hrDiv > 0) ? (hrSum / hrDiv) : Float.NaN;
				newLap.endTimeStamp = System.currentTimeMillis();
				newLap.endDistance = distance;
				// The end position is taken from workoutData as is, without checking
				// locationValid.
				newLap.endLat = workoutData.lat;
				newLap.endLon = workoutData.lon;
				newLap.endAlt = workoutData.altitudeFiltered;
				// Store the current lap:
				mLaps.add(newLap);
				lapName = String.format(Locale.ENGLISH, "Lap #%d", mLaps.size() + 1);
				lastLapTime = duration;
				// Unlike update(), this sets the stored distance directly, so nothing carries over
				// into the next lap.
				lastLapDistance = distance;
				powerSum = 0;
				powerDiv = 0;
				hrSum = 0;
				hrDiv = 0;
				workoutData.setRecentLap(newLap.duration, (newLap.duration > 0) ? (newLap.distance / newLap.duration) : Float.NaN, newLap.hr, newLap.power, String.format(Locale.ENGLISH, "Lap #%d", newLap.number));
			}
			for (OnLapCompletedListener listener : mOnLapCompletedListener)
			{
				listener.onLapCompleted(this,newLap);
			}
			for (OnLapsChangedListener listener : mOnLapsChangedListener)
			{
				listener.onLapsChanged(this);
			}
		}
	}
}
