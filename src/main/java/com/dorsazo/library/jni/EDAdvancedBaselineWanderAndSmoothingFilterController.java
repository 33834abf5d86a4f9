/*
 * Java mirror of the zeroed native controller struct: three nested EDBuffer members, three flags
 * and three int counters. The initializer creates each EDBuffer up front, so no nested struct is
 * null when it is copied.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = {ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDAdvancedBaselineWanderAndSmoothingFilterController {
	public EDBuffer ECGDataBuffer;
	public EDBuffer signalQualityBuffer;
	public EDBuffer rPeakHistoryBuffer;
	public boolean filterEnabled;
	public boolean heartRateDetected;
	public boolean initialized;
	public int updatePeriod;
	public int samplesSinceLastUpdate;
	public int samplesSinceRPeak;
	
	{
		ECGDataBuffer = new EDBuffer();
		signalQualityBuffer = new EDBuffer();
		rPeakHistoryBuffer = new EDBuffer();
	}
}
