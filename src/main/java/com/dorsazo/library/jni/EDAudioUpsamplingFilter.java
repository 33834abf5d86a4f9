package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDAudioUpsamplingFilter {
	public boolean initialized; ///Whether the audio upsampling filter is initialized.
	// Allocated here so the nested lowpass struct is never null.
	public EDEighthOrderLowPassButterworthFilter lowPassFilter = new EDEighthOrderLowPassButterworthFilter(); ///8th order lowpass Butterworth Filter
}
