/*
 * Decodes running sensor notifications into speed, step cadence and optional distance for
 * WorkoutData. A lower source is dropped for 2 s after the last accepted value, and all three
 * values are cleared after 10 s without data.
 */
package org.ralverex.sportygo.wear.core;

import java.util.Locale;

public class BluetoothRunning extends BluetoothService
{
	private final WorkoutData mWorkoutData;
	private int priority = -1;
	
	BluetoothRunning(WorkoutData target)
	{
		mWorkoutData = target;
	}
	
	@Override
	String getUuid()
	{
		return "00001814-0000-1000-8000-00805F9B34FB";
	}
	
	@Override
	String getName()
	{
		return "SPM";
	}
	
	@Override
	String getCharacteristics()
	{
		return "00002A53-0000-1000-8000-00805F9B34FB";
	}
	
	@Override
	public boolean decodeData(String caller, int source, byte[] data, StringBuilder msg)
	{
		final byte flags = data[0];
		// Byte 1 is the fraction in 1/256 and byte 2 the whole part, so 0x80 0x03 gives 3.5 m/s.
		// Byte 3 is steps per minute.
		float speed = (data.length > 2) ? ((data[1] & 0xFF) / 256.0f + (data[2] & 0xFF)) : 0.0f;
		int index = 3;
		float spm = 0.0f;
		if (data.length > 3) { spm = data[index] & 0xFF; index++; }
		msg.append(String.format(Locale.ENGLISH, "%.0fspm %.1fm/s", spm, speed));
		if (source < priority && elapsedTimeMillis() < 2000) return false;
		mLastValueChanged = System.currentTimeMillis();
		priority = source;
		// Flag bit 0 marks a 2-byte field that is skipped. Bit 1 marks a 4-byte little-endian
		// distance in tenths of a metre, so 12345 gives 1234.5 m.
		if ((flags&0x01)!=0) index +=2;
		float distance = 0.0f;
		if ((flags&0x02)!=0)
		{
			distance = ((data[index] & 0xFF) + ((data[index + 1] & 0xFF) << 8) + ((data[index + 2] & 0xFF) << 16) + ((data[index + 3] & 0xFF) << 24))/10.0f;
			mWorkoutData.setDistance(distance, caller,true);
		}
		mWorkoutData.setRunCadence(spm, caller);
		mWorkoutData.setSpeed(speed, caller,true);
		return true;
	}
	
	@Override
	public void checkTimeOut()
	{
		if (mLastValueChanged == 0) return;
		if (elapsedTimeMillis() < 10000) return;
		mWorkoutData.resetRunCadence();
		mWorkoutData.resetSpeed();
		mWorkoutData.resetDistance();
		mLastValueChanged = 0;
	}
	
	@Override
	void done()
	{
		mWorkoutData.resetRunCadence();
		mWorkoutData.resetSpeed();
		mWorkoutData.resetDistance();
		mLastValueChanged = 0;
	}
}
