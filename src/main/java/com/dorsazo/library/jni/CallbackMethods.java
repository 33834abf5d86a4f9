/*
 * Answers the native hardware-info callback by writing fixed values into the struct at the given
 * address and returning that same address.
 */
package com.dorsazo.library.jni;

public class CallbackMethods {

	private static final String TAG = "CallbackMethods";
	
	public long GetHardwareInfoCallback(long edHardwareInfo2) {
		
		EDHardwareInfo edHardwareInfo = new EDHardwareInfo(edHardwareInfo2);
		edHardwareInfo.versionMajor = 1;
		edHardwareInfo.versionMinor = 2;
		edHardwareInfo.versionPatch = 3;
		edHardwareInfo.type = 0;
		edHardwareInfo.set();
		return edHardwareInfo2;
	}

}
