/*
 * Compares each new reading against a lower and an upper threshold and reports crossings to one
 * listener; while a reading stays beyond a threshold, the report repeats only once mTriggerAgain
 * milliseconds have passed since the last one.
 */
package org.ralverex.sportygo.wear.core;

public class Alert {
	private String mName;
	private String mMessageMin = ""; 
	private String mMessageMax = "";
	private float mValue = Float.NaN;
	private float mMin = Float.NaN;
	private float mMax = Float.NaN;
	private Listener mListener = null;
	private long mLastTrigger = 0;
	private long mTriggerAgain = 10000;	
	
	public interface Listener {
		void onAlertMin(Alert alert, String message);
		void onAlertMax(Alert alert, String message);
	}

	Alert(String name) {
		mName = name;
	}
	
	void setListener(Listener listener) {
		mListener = listener;
	}
	
	public void setMin(float min) {
		mMin = min;
	}
	public void setMax(float max) {
		mMax = max;
	}
	
	/**
	 * An unchanged value returns early, so repeats need a changed reading. Any comparison with a
	 * NaN limit is false, so an unset side never fires. Both sides share mLastTrigger.
	 */
	void setValue(float value) {
		if (mValue == value) return;
		long ms = System.currentTimeMillis();
		if (value >= mMax) {
			if (Float.isNaN(mValue) || mValue < mMax || ms - mLastTrigger >= mTriggerAgain) {
				if (mListener != null) {
					mListener.onAlertMax(this, mMessageMax);
					mLastTrigger = ms;
				}
			}
		} else
		if (value <= mMin) {
			if (Float.isNaN(mValue) || mValue > mMin || ms - mLastTrigger >= mTriggerAgain) {
				if (mListener != null) {
					mListener.onAlertMin(this, mMessageMin);
					mLastTrigger = ms;
				}
			}
		}
		mValue = value; 
	}

}
