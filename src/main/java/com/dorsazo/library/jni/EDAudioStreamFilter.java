package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

/**
 * Each nested filter is created with this struct, so copying it across JNI never meets a null
 * member.
 */
@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDAudioStreamFilter {
	public  boolean 				      initialized; ///Whether the filter is initialized.
	public  boolean 				      isECGDelayFilterEnabled; ///Whether or not the ECG delay filter is enabled.
	public  EDAudioSmoothingFilter				      realtimeSmoothingFilter = new EDAudioSmoothingFilter(); ///Smoothing filter for audio stream. 
	public  EDAudioUpsamplingAndSpeakerOptimizationFilter upsamplingAndSpeakerOptimizationFilter = new EDAudioUpsamplingAndSpeakerOptimizationFilter(); ///Upsampling and speaker optimization filter for the audio stream.
	public  EDSignalQualityCalculator 		      signalQualityCalculator = new EDSignalQualityCalculator(); ///Signal quality calculator (SQI calculator) for the audio stream.
}
