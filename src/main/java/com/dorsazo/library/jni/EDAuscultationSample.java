package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

/**
 * Represents an audio or ECG sample from one moment in time.
 */
@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDAuscultationSample {
	/// For audio samples, this is what to write to the audio stream.  When clipping would have occured, we 
	/// hard-side to the minimum/maximum, meaning we get distortion instead of clipping.
	public short int16Value;

	/// For ECG samples, this is what to write to visualize the ECG stream.
	public float float32PCMValue;

	/// Represents the signal quality metric for each audio sample.  
	public EDSignalQuality signalQuality = new EDSignalQuality();
	// signalQuality holds a value only while this flag is true.
	public boolean isSignalQualityAvailable;

	/// The received sampling rate that was received for computing the sample rate.
	public int samplingRate;
}
