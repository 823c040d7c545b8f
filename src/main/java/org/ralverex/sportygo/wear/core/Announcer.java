/*
 * Builds a spoken-style workout summary at a fixed interval and hands it to registered listeners.
 * reset reads the enable flag, the interval and the field and unit choices from preferences, and
 * must run before update. update compares elapsed workout time with the next due mark and, once it
 * is reached, joins the time, distance, speed, pace and heart-rate parts in that order.
 */
package org.ralverex.sportygo.wear.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.general.Preferences;

public class Announcer {
	
	public interface OnAnnouncerListener {
		void onAnnouncing(String text);
	}
	
	private boolean enabled = false;
	private float mInterval = 0; // seconds
	private boolean mUnits = false;
	private boolean mPace = false;
	private boolean mSpeed = false;
	private boolean mDistance = false;
	private boolean mHR = false;
	private boolean mTime = false;
	private String mUnitPace = "";
	private String mUnitSpeed = "";
	private String mUnitDistance = "";
	/**
	 * Null listeners are ignored, but the same listener added twice is called twice.
	 */
	private final List<OnAnnouncerListener> mOnAnnouncerListener = new ArrayList<OnAnnouncerListener>();

	void addOnAnnouncerListener(OnAnnouncerListener listener) {
		if (listener != null) mOnAnnouncerListener.add(listener);
	}
	void removeOnAnnouncerListener(OnAnnouncerListener listener) {
		mOnAnnouncerListener.remove(listener);
	}
	
	void reset(Context context) {
		// Zeroing last_time restarts the schedule from the workout's start.
		last_time = 0;
		enabled = Preferences.packageEnabled("org.ralverex.sportygo.wear.announcer_package");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null) {
			try {
				// The preference holds minutes, so 1.5 gives an mInterval of 90 seconds;
				// unparsable text sets 0, which turns update into a no-op.
				double min = Float.parseFloat(preferences.getString(context.getString(R.string.pref_announcer_interval), context.getString(R.string.default_announcer_interval)));
				mInterval = (float) (min * 60);
			} catch (NumberFormatException e) {
				mInterval = 0;
			}
			mUnits = preferences.getBoolean(context.getString(R.string.pref_announcing_units), true);
			mPace = preferences.getBoolean(context.getString(R.string.pref_announcing_pace), false);
			mSpeed = preferences.getBoolean(context.getString(R.string.pref_announcing_speed), false);
			mDistance = preferences.getBoolean(context.getString(R.string.pref_announcing_distance), false);
			mHR = preferences.getBoolean(context.getString(R.string.pref_announcing_hr), false);
			mTime = preferences.getBoolean(context.getString(R.string.pref_announcing_time), true);
			mUnitPace = preferences.getString(context.getString(R.string.pref_pace_unit), context.getString(R.string.default_pace_unit));
			mUnitSpeed = preferences.getString(context.getString(R.string.pref_speed_unit), context.getString(R.string.default_speed_unit));
			mUnitDistance = preferences.getString(context.getString(R.string.pref_distance_unit), context.getString(R.string.default_distance_unit));
		}

		Log.i("Announcer", "enabled="+enabled);
	}

	private float last_time = 0;
	public void update(WorkoutData wod) {
		if (enabled && mInterval > 0.0f) {
			final float time = wod.milliSeconds/1000.0f;
			if (time - last_time >= mInterval) {
				final float distance = Float.isNaN(wod.distance) ? 0f : wod.distance;
				// last_time advances by exactly one interval rather than jumping to the current
				// time. With an interval of 60 and a first check at 185 seconds, the following
				// calls still announce once each, for 60, 120 and 180.
				last_time += mInterval;
				StringBuilder text = new StringBuilder();
				if (mTime) {
					// Minutes are truncated, so 119 seconds is spoken as 1 minute.
					final int v = (int)(time/60f);
					text.append("time: ");
					text.append(v);
					if (mUnits) {
						text.append(v == 1 ? " minute" : " minutes");
					}
					text.append(", ");
				}
				if (mDistance) {
					// The distance is multiplied by 0.001 for km and otherwise by 0.000621371, so
					// 1609 gives 0.9998, which formats as "1.0" and is spoken as 1.
					final float v = (float) (distance * (mUnitDistance.equals("km") ? 0.001 : 0.000621371));
					String str = String.format(Locale.ENGLISH, "%.1f", v);
					text.append("distance: ");
					// A value that formats with a trailing ".0" is spoken as a rounded whole
					// number, e.g. 2.96 becomes 3.
					if (str.endsWith(".0")) {
						text.append(Math.round(v));
					} else {
						text.append(str);
					}
					if (mUnits) {
						if (mUnitDistance.equals("km")) {
							text.append(" kilometer");
						} else {
							text.append(" miles");
						}
					}
					text.append(", ");
				}
				if (mSpeed) {
					// speedAverage is scaled by 3.6 for km/h and by 2.23694 otherwise; the
					// rounding to one decimal works as for distance.
					final double v = (double) wod.speedAverage * (mUnitSpeed.equals("km/h") ? 3.6f : 2.23694f);
					String str = String.format(Locale.ENGLISH, "%.1f", v);
					text.append("speed: ");
					if (str.endsWith(".0")) {
						text.append(Math.round(v));
					} else {
						text.append(str);
					}
					if (mUnits) {
						if (mUnitSpeed.equals("km/h")) {
							text.append(" kilometer per hour");
						} else {
							text.append(" miles per hour");
						}
					}
					text.append(", ");
				}
				if (mPace) {
					// Pace is 60 divided by the scaled average speed. At 3 with km, 60/10.8 =
					// 5.556 gives m 5 and s 33, spoken as "pace: 5 33". A zero speed gives "0 00".
					double v = wod.speedAverage != 0d ? 60d/(wod.speedAverage * (mUnitPace.equals("min/mi") ? 2.23694f : 3.6d)) : 0d;
					final int m = (int) v;
					final int s = (int) ((v - m) * 60d);
					text.append(String.format(Locale.ENGLISH, "pace: %d %02d", m, s));
					if (mUnits) {
						if (mUnitPace.equals("min/mi")) {
							text.append(" per mile");
						} else {
							text.append(" per kilometer");
						}
					}
					text.append(", ");
				}
				if (mHR) {
					text.append(String.format(Locale.ENGLISH, "heart rate: %d", wod.hr));
					text.append(", ");
				}
				// Each enabled part ends with ", ". The text is empty only when every part is off,
				// and then no listener is called.
				final String str = text.toString();
				if (str.length() > 0) {
					final Iterator<OnAnnouncerListener> eventListeners = mOnAnnouncerListener.iterator();
					while(eventListeners.hasNext()) {
						eventListeners.next().onAnnouncing(str);
					}
				}
			}
		}
	}
	

}
