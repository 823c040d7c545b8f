/*
 * Keeps an average of a sampled float over a recent time window, over a recent distance window, or
 * over every nonzero sample since reset. set stamps each sample with the wall-clock time and its
 * distance position, drops samples outside the window and recomputes average. setAverageSpan
 * chooses the mode.
 */
package org.ralverex.sportygo.wear.core;

import java.util.ArrayList;

public class AvgFloat {
	static class Item {
		float v;
		long t;
		float s;
		Item(float v, long t, float s) {
			this.v = v;
			this.t = t;
			this.s = s;
			
		}
		boolean outdated(long tt, long span_t) {
			return tt - t > span_t;
		}
		boolean outOfDistance(float ss, float span_s) {
			return ss - s > span_s;
		}
	}
	
	/**
	 * A time span at or above this value uses valueSum and valueDiv instead of the sample list.
	 */
	static final long OVERALL = Integer.MAX_VALUE;
	private final ArrayList<Item> mItems = new ArrayList<Item>();
	static final int MAXITEMS = 150;
	public boolean isOverall() {
		return mAverageTimeSpan >= OVERALL;
	}
	
	float average = Float.NaN;
	float valueDiv = Float.NaN;
	float valueSum = Float.NaN;
	long lastTime = 0;
	private long mAverageTimeSpan = 3000;
	private float mAverageDistanceSpan = Float.NaN;
	
	public void reset() {
		valueDiv = valueSum = average = Float.NaN;
		lastTime = 0;
		mItems.clear();
	}

	public void set(final float value, final float s) {
		if (Float.isNaN(value)) {
			average = Float.NaN;
			return;
		}

		long t = System.currentTimeMillis();
		
		
		// After the first sample, zeros are left out of the since-reset totals, so 5, 0, 7
		// averages 6 in that mode.
		if (!Float.isNaN(valueDiv)) {
			if (value != 0) {
				valueSum += value * 1.0;
				++valueDiv;
			}
		} else {
			valueDiv = 1;
			valueSum = value;
		}
		lastTime = t;

		float sum = 0;
		float div = 0;
		// In distance mode a sample with a NaN position is not stored, and average then falls back
		// to the value itself.
		if (!Float.isNaN(mAverageDistanceSpan)) {
			if (!Float.isNaN(s)) {
				mItems.add(0,new Item(value,t,s));
				// The list is kept newest first and is capped below MAXITEMS by dropping the
				// oldest entry.
				if (mItems.size() >= MAXITEMS) {
					mItems.remove(mItems.size() - 1);
				}
				for(int i=0,e=mItems.size();i<e;++i) {
					final Item item = mItems.get(i);
					if (item.outOfDistance(s, mAverageDistanceSpan)) {
						// The index and bound step back after a removal so that the next item is
						// not skipped.
						mItems.remove(i);
						--i;
						--e;
					} else {
						sum += item.v;
						++div;
					}
					
				}
			}
		} else {
			mItems.add(0,new Item(value,t,s));
			if (mItems.size() >= MAXITEMS) {
				mItems.remove(mItems.size() - 1);
			}
			if (mAverageTimeSpan >= OVERALL) {
				sum = valueSum;
				div = valueDiv;
			} else {
				for(int i=0,e=mItems.size();i<e;++i) {
					final Item item = mItems.get(i);
					if (item.outdated(t,mAverageTimeSpan)) {
						mItems.remove(i);
						--i;
						--e;
					} else {
						sum += item.v;
						++div;
					}
					
				}
			}
		}
		average = (div > 0f) ? sum/div : value;
	}

	/**
	 * A positive argument is a time window in milliseconds. Zero or a negative value gives a
	 * distance window of its magnitude, e.g. -500 keeps samples within 500 of the newest position.
	 */
	void setAverageSpan(long averageTimeMs) {
		if (averageTimeMs > 0) {
			this.mAverageTimeSpan = averageTimeMs;			
			this.mAverageDistanceSpan = Float.NaN;
		} else {
			this.mAverageTimeSpan = 0;			
			this.mAverageDistanceSpan = -averageTimeMs;
		}
	}

}
