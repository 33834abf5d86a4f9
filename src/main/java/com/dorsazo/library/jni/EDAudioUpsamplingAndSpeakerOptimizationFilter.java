package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDAudioUpsamplingAndSpeakerOptimizationFilter {
	public boolean initialized; ///Whether this filter has been initialized from an init function.
	public EDAudioUpsamplingFilter	  			 upsamplingFilter = new EDAudioUpsamplingFilter(); //The voiceband upsampling filter
	// The compressor carries its own distortion detector, so distortion state lives inside this
	// filter.
	public EDAudioDynamicRangeCompressor dynamicRangeCompressor= new EDAudioDynamicRangeCompressor(); //The dynamic range compressor used to equalize speaker levels.
}
