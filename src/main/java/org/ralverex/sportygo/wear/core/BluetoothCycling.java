/*
 * Decodes cycling sensor notifications into wheel and crank cadence for WorkoutData. decodeData
 * reads a flags byte, then an optional 6-byte wheel block and an optional 4-byte crank block. It
 * compares each block with the counter and event time stored from the previous kept sample to get
 * revolutions per minute. checkTimeOut clears both cadences after 10 s without accepted data, and
 * done clears them at once.
 */
package org.ralverex.sportygo.wear.core;

public class BluetoothCycling extends BluetoothService
{
	private final WorkoutData mWorkoutData;
	/**
	 * Revolution count and event time (in 1/1024 s ticks, as decodeData divides by 1024) of the
	 * last stored wheel sample, plus the wall-clock time it was stored; the crank fields mirror
	 * these.
	 */
	private int m_lastCounter;
	private int m_lastTime;
	private long m_lastMeasurement;
	private int m_lastCrankCounter;
	private int m_lastCrankTime;
	private long m_lastCrankMeasurement;
	private int priority = -1;
	
	BluetoothCycling(WorkoutData target)
	{
		mWorkoutData = target;
		m_lastCounter = 0;
		m_lastTime = 0;
		m_lastMeasurement = 0;
		m_lastCrankCounter = 0;
		m_lastCrankTime = 0;
		m_lastCrankMeasurement = 0;
	}
	
	@Override
	String getUuid()
	{
		return "00001816-0000-1000-8000-00805F9B34FB";
	}
	
	@Override
	String getName()
	{
		return "RPM";
	}
	
	@Override
	String getCharacteristics()
	{
		return "00002A5B-0000-1000-8000-00805F9B34FB";
	}
	
	@Override
	public boolean decodeData(String caller, int source, byte[] data, StringBuilder msg)
	{
		// Data from a lower source is dropped while the last accepted value is under 2 s old;
		// after that any source takes over.
		if (source < priority && elapsedTimeMillis() < 2000) return false;
		final byte flags = data[0];
		final long now = System.currentTimeMillis();
		final long dt_wdiff = now - m_lastMeasurement;
		
		int index = 1;
		if ((flags&0x01)>0)
		{
			final int revolutions = (data[index] & 0xFF) + ((data[index+1] & 0xFF)<<8) + ((data[index+2] & 0xFF)<<16) + ((data[index+3] & 0xFF)<<24);
			final int lastWheelEvent = (data[index+4] & 0xFF) + ((data[index+5] & 0xFF)<<8);
			// If the counter went backwards, dr is negative, so this sample is kept only once the
			// last stored one is over 2 s old.
			int r = (revolutions<m_lastCounter)?0:revolutions;
			int dr = r - m_lastCounter;
			// Event time wraps at 65536: stored 65000 and now 100 gives 100+65536-65000 = 636
			// ticks. Likewise, 3 revolutions over 2048 ticks give 3*60/2 = 90 rpm.
			int dt = (lastWheelEvent<m_lastTime)?(lastWheelEvent+65536):lastWheelEvent;
			dt = dt - m_lastTime;
			float rpm = (dt > 0) ? (dr * 60.0f / (dt/1024.0f)) : 0.0f;
			// Samples with no new revolutions still refresh the stored state every 2 s, so a
			// stopped wheel is reported as 0 rpm.
			if (dt_wdiff > 2000 || rpm > 0.0f || dr > 0)
			{
				if((rpm>=0) && (rpm < 500)) mWorkoutData.setWheelCadence(rpm, caller);
				m_lastCounter = revolutions;
				m_lastTime = lastWheelEvent;
				m_lastMeasurement = now;
			}
			
			index=index+6;
		}
		if ((flags&0x02)>0)
		{
			final int crankRevolutions = (data[index] & 0xFF) + ((data[index+1] & 0xFF)<<8);
			final int lastCrankEvent = (data[index+2] & 0xFF) + ((data[index + 3] & 0xFF)<<8);
			final long dt_cdiff = now - m_lastCrankMeasurement;
			
			int r = (crankRevolutions<m_lastCrankCounter)?0:crankRevolutions;
			int dr = r - m_lastCrankCounter;
			int dt = (lastCrankEvent<m_lastCrankTime)?(lastCrankEvent+65536):lastCrankEvent;
			dt = dt - m_lastCrankTime;
			float rpm = (dt > 0) ? (dr * 60.0f / (dt/1024.0f)) : 0.0f;
			if (dt_cdiff > 2000 || rpm > 0.0f || dr > 0)
			{
				if((rpm>=0) && (rpm < 500)) mWorkoutData.setCrankCadence(rpm, caller);
				m_lastCrankCounter = crankRevolutions;
				m_lastCrankTime = lastCrankEvent;
				m_lastCrankMeasurement = now;
			}
		}
		mLastValueChanged = System.currentTimeMillis();
		priority = source;
		return true;
	}
	
	@Override
	public void checkTimeOut()
	{
		if (mLastValueChanged == 0) return;
		if (elapsedTimeMillis() < 10000) return;
		mWorkoutData.resetWheelCadence();
		mWorkoutData.resetCrankCadence();
		mLastValueChanged = 0;
	}
	
	@Override
	void done()
	{
		mWorkoutData.resetWheelCadence();
		mWorkoutData.resetCrankCadence();
		mLastValueChanged = 0;
	}
}
