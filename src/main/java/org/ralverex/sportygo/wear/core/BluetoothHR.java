/*
 * Feeds heart rate notifications into WorkoutData, using a source-priority gate with a 5 s hold,
 * and clears the value after 10 s without accepted data.
 */
package org.ralverex.sportygo.wear.core;

public class BluetoothHR extends BluetoothService
{
	private final WorkoutData mWorkoutData;
	private int priority = -1;
	
	BluetoothHR(WorkoutData target)
	{
		mWorkoutData = target;
	}
	
	@Override
	String getUuid()
	{
		return "0000180D-0000-1000-8000-00805F9B34FB";
	}
	
	@Override
	String getName()
	{
		return "HR";
	}
	
	@Override
	String getCharacteristics()
	{
		return "00002A37-0000-1000-8000-00805F9B34FB";
	}
	
	@Override
	public boolean decodeData(String caller, int source, byte[] data, StringBuilder msg)
	{
		// Byte 1 is read as unsigned 0-255 bpm. msg is filled before the gate, so rejected
		// readings are still described.
		final int hr = data[1] & 0xFF;
		msg.append(hr);
		msg.append("bpm");
		if (source < priority && elapsedTimeMillis() < 5000) return false;
		mLastValueChanged = System.currentTimeMillis();
		priority = source;
		mWorkoutData.setHR(hr, caller);
		return true;
	}
	
	@Override
	public void checkTimeOut()
	{
		if (mLastValueChanged == 0) return;
		if (elapsedTimeMillis() < 10000) return;
		mLastValueChanged = 0;
		mWorkoutData.resetHR();
	}
	
	@Override
	void done()
	{
		mLastValueChanged = 0;
		mWorkoutData.resetHR();
	}
}
