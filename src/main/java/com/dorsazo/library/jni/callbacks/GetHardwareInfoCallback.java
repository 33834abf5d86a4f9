package com.dorsazo.library.jni.callbacks;

/**
 * Looks up the connected device's hardware info for the filters. The long names the hardware info
 * structure the caller passes, and the same value is returned.
 */
public interface GetHardwareInfoCallback {
	long getHardwareInfo(long hardwareInfo);
}
