package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

/**
 * Field names must match the native struct. ZERO_OUT clears the native copy before Java values are
 * written into it.
 */
@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDAudioDynamicRangeCompressor {
	public boolean initialized; ///Whether the filter is initialized.

	//Parameters
	public short Fs;
	public float R; //compressor ratio
	public float T; //threshold in dB
	public float W; //soft knee width
	public float staticGain; //Linear valued max gain
	public float dynamicGain; //Linear valued dynamic gain
	public float Ta; //Attack time
	public float Tr; //Release time
	public float alphaA; ///A filter tuning value for attacks
	public float alphaR; ///A filter tuning value for releases
	public float gc; ///The transfer function derived gain value.
	public float gLin; ///The linear domain compressor gain
	public float gs; ///The smoothed, time-adjusted gain.
	public float gsPrev; ///The previous output sample.
	public float xsc; ///Sidechain signal.
	public float currentSample; ///The current sample.
	public float compressedSample; ///The compressed sample.  
	public float softKneeLower; //Lower soft-knee region.  
	public float softKneeUpper; //Upper soft-knee region.  

	public float xdB; //Input sample in dB.
	public boolean initialRun; ///Whether this is the first run through the filter.
	// Created with the compressor, so this nested struct is never null when it is copied to native
	// code.
	public EDAudioDistortionDetector distortionDetector = new EDAudioDistortionDetector();
}
