package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDAuscultationFilterChannelData {
	// Stored as an int and cast to enum EDAuscultationFilterChannel on the native side, so it must
	// hold one of that enum's values.
	public @JniField(cast="enum EDAuscultationFilterChannel") int filterChannel; //The channel of this filtered value.
	public int     heartRate; //The average heart rate.
	// Each value here is meaningful only while its matching availability flag is true.
	public boolean isHeartRateAvailable; //Whether or not HR is available for this sample.
	public EDAuscultationSample audioSample = new EDAuscultationSample(); //The output sample for audio.
	public boolean isAudioSampleAvailable; //Whether or not output sample is available for audio.
	public EDAuscultationSample ECGSample = new EDAuscultationSample(); //The output sample for ECG.
	public int heartRateBasedSQI;
	public boolean isECGSampleAvailable; //Whether or not output sample is available for ECG.
	public boolean isECGSampleNoise; //Whether the ECG sample is considered noise.
	public EDAuscultationSample ECGSampleLead2 = new EDAuscultationSample(); //The output sample for the second ECG lead.  
}
