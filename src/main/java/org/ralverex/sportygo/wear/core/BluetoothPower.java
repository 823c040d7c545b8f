/*
 * Feeds power notifications into WorkoutData, dropping a lower source for 2 s after the last
 * accepted value, and clears power after 10 s without data.
 */
package org.ralverex.sportygo.wear.core;

import java.util.Locale;

public class BluetoothPower extends BluetoothService
{
	private final WorkoutData mWorkoutData;
	private int priority = -1;
	
	BluetoothPower(WorkoutData target)
	{
		mWorkoutData = target;
	}
	
	@Override
	String getUuid()
	{
		return "00001818-0000-1000-8000-00805F9B34FB";
	}
	
	@Override
	String getName()
	{
		return "Power";
	}
	
	@Override
	String getCharacteristics()
	{
		return "00002A63-0000-1000-8000-00805F9B34FB";
	}
	
	@Override
	public boolean decodeData(String caller, int source, byte[] data, StringBuilder msg)
	{
		// Bytes 2-3 are a little-endian unsigned wattage, e.g. 0xFA 0x00 gives 250; shorter
		// packets yield 0. msg is built before the priority gate.
		float power = (data.length > 3) ? ((data[2]&0xFF) + ((data[3]&0xFF)<<8)) : 0.0f;
		msg.append(String.format(Locale.ENGLISH, "%.1fWatt", power));
		if (source < priority && elapsedTimeMillis() < 2000) return false;
		mLastValueChanged = System.currentTimeMillis();
		priority = source;
		mWorkoutData.setPower(power, caller);
		return true;
	}
	
	@Override
	public void checkTimeOut()
	{
		if (mLastValueChanged == 0) return;
		if (elapsedTimeMillis() < 10000) return;
		mWorkoutData.resetPower();
		mLastValueChanged = 0;
	}
	
	@Override
	void done()
	{
		mLastValueChanged = 0;
		mWorkoutData.resetPower();
	}
}
