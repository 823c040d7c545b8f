/*
 * Decodes a running sensor's notification into ground time, vertical oscillation, power and leg
 * spring stiffness, and passes them to WorkoutData with a formatted message. A lower source is
 * dropped for 2 s after the last accepted value. Timeout after 10 s, or done, clears all four
 * values.
 */
package org.ralverex.sportygo.wear.core;

import java.util.Locale;

public class BluetoothStryd extends BluetoothService
{
	private final WorkoutData mWorkoutData;
	private int priority = -1;
	
	BluetoothStryd(WorkoutData target)
	{
		mWorkoutData = target;
	}
	
	@Override
	String getUuid()
	{
		return "7e78aa18-72cd-d3b8-a81f-5b7e589bea0f";
	}
	
	@Override
	String getName()
	{
		return "Stryd";
	}
	
	@Override
	String getCharacteristics()
	{
		return "7e78aa19-72cd-d3b8-a81f-5b7e589bea0f";
	}
	
	@Override
	public boolean decodeData(String caller, int source, byte[] data, StringBuilder msg)
	{
		if (source < priority && elapsedTimeMillis() < 2000) return false;
		mLastValueChanged = System.currentTimeMillis();
		priority = source;
				
		// Bytes 4-11 hold four little-endian 16-bit values in this order; bytes 0-3 are not read.
		float groundTime = (data[4]&0xFF) + ((data[5]&0xFF)*256);	// ms
		float verticalOscillation = (data[6]&0xFF) + ((data[7]&0xFF)*256);	// mm
		float power = (data[8]&0xFF) + ((data[9]&0xFF)*256);
		float legSpringStiffness = (data[10]&0xFF) + ((data[11]&0xFF)*256);	// kN/m

		// Oscillation is shown in cm by dividing by 10, e.g. 85 becomes 8.5 cm. Each value's raw
		// byte pair follows in hex.
		String strydMessage = String.format(Locale.ENGLISH, "STRYD: ground=%.0fms [%02x %02x] verticalOsc=%.1fcm [%02x %02x] LSS=%.0fkN/m [%02x %02x];",
				groundTime, data[4]&0xFF, data[5]&0xFF, verticalOscillation/10.0f, data[6]&0xFF, data[7]&0xFF, legSpringStiffness, data[10]&0xFF, data[11]&0xFF);
		mWorkoutData.setStrydValues(groundTime, verticalOscillation, power, legSpringStiffness, strydMessage);
		return true;
	}
	
	@Override
	public void checkTimeOut()
	{
		if (mLastValueChanged == 0) return;
		if (elapsedTimeMillis() < 10000) return;
		// NaN for every value and an empty message clear the readings in WorkoutData.
		mWorkoutData.setStrydValues(Float.NaN, Float.NaN, Float.NaN, Float.NaN, "");
		mLastValueChanged = 0;
	}
	
	@Override
	void done()
	{
		mWorkoutData.setStrydValues(Float.NaN, Float.NaN, Float.NaN, Float.NaN, "");
		mLastValueChanged = 0;
	}
}
