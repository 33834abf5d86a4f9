package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDAuscultationRecordingData {
	public @JniField(cast="enum EDAuscultationFilterChannel") int filterChannel; //The filter channel the heartRate/audio /ECG values were recorded at. 
	public boolean isMeanHeartRateAvailable;
	// Read this only when isMeanHeartRateAvailable is true. A Java byte is signed, so a rate of
	// 200 reads as -56; use meanHeartRate & 0xFF to get the rate back.
	public byte    meanHeartRate; //The average heart rate recorded during this session.
	public boolean isAudioWAVFileAvailable;
	public EDWAVFile audioWAVFile = new EDWAVFile(); //The audio WAV file.
	public boolean isECGWAVFileAvailable;
	public EDWAVFile ECGWAVFile = new EDWAVFile(); //The ECG WAV file.
}
