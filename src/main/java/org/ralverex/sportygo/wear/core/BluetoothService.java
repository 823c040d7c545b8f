/*
 * Base for the sensor decoders, holding the time of the last accepted value that their priority
 * gates and timeouts use.
 */
package org.ralverex.sportygo.wear.core;

abstract class BluetoothService
{
	long mLastValueChanged = 0;

	/**
	 * While mLastValueChanged is 0, this returns the whole current epoch time, so the first sample
	 * always passes the subclasses' gates.
	 */
	long elapsedTimeMillis()
	{
		return System.currentTimeMillis() - mLastValueChanged;
	}

	abstract String getUuid();
	abstract String getName();
	abstract String getCharacteristics();
	abstract boolean decodeData(String caller, int source, byte[] data, StringBuilder msg);
	abstract void checkTimeOut();
	abstract void done();
}
