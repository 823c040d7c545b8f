package org.ralverex.sportygo.wear.core;

public class BluetoothCycling extends BluetoothService
{
	private final WorkoutData mWorkoutData;
	private int m_lastCounter;
	private int m_lastTime;
	private long m_lastMeasurement;
	private int m_lastCounter2;
	private int m_lastTime2;
	private long m_lastMeasurement2;
	private int priority = -1;
	
	BluetoothCycling(WorkoutData target)
	{
		mWorkoutData = target;
		m_lastCounter = 0;
		m_lastTime = 0;
		m_lastMeasurement = 0;
		m_lastCounter2 = 0;
		m_lastTime2 = 0;
		m_lastMeasurement2 = 0;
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
		if (source < priority && elapsedTimeMillis() < 2000) return false;
		final byte flags = data[0];
		final long now = System.currentTimeMillis();
		final long dt_wdiff = now - m_lastMeasurement;
		
		int index = 1;
		if ((flags&0x01)>0)
		{
			final int revolutiuons = (data[index] & 0xFF) + ((data[index+1] & 0xFF)<<8) + ((data[index+2] & 0xFF)<<16) + ((data[index+3] & 0xFF)<<24);
			final int lastWheelEvent = (data[index+4] & 0xFF) + ((data[index+5] & 0xFF)<<8);
			int r = (revolutiuons<m_lastCounter)?0:revolutiuons;
			int dr = r - m_lastCounter;
			int dt = (lastWheelEvent<m_lastTime)?(lastWheelEvent+65536):lastWheelEvent;
			dt = dt - m_lastTime;
			float rpm = (dt > 0) ? (dr * 60.0f / (dt/1024.0f)) : 0.0f;
			if (dt_wdiff > 2000 || rpm > 0.0f || dr > 0)
			{
				if((rpm>=0) && (rpm < 500)) mWorkoutData.setWheelCadence(rpm, caller);
				m_lastCounter = revolutiuons;
				m_lastTime = lastWheelEvent;
				m_lastMeasurement = now;
			}
			
			index=index+6;
		}
		if ((flags&0x02)>0)
		{
			final int rpm = (data[index] & 0xFF) + ((data[index+1] & 0xFF)<<8);
			final int lastCrankEvent = (data[index+2] & 0xFF) + ((data[index + 3] & 0xFF)<<8);
			final long dt_cdiff = now - m_lastMeasurement2;
			
			int r = (rpm<m_lastCounter2)?0:rpm;
			int dr = r - m_lastCounter2;
			int dt = (lastCrankEvent<m_lastTime2)?(lastCrankEvent+65536):lastCrankEvent;
			dt = dt - m_lastTime2;
			float rpm2 = (dt > 0) ? (dr * 60.0f / (dt/1024.0f)) : 0.0f;
			if (dt_cdiff > 2000 || rpm2 > 0.0f || dr > 0)
			{
				if((rpm2>=0) && (rpm2 < 500)) mWorkoutData.setCrankCadence(rpm2, caller);
				m_lastCounter2 = rpm;
				m_lastTime2 = lastCrankEvent;
				m_lastMeasurement2 = now;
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
