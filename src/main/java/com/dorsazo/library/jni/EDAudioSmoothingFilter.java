package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

/**
 * Both the Butterworth and the biquad filter pairs are allocated up front, so none is null
 * whichever filterMode is set.
 */
@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDAudioSmoothingFilter {
	public boolean 			       initialized; ///Whether the filter is initialized.
	public EDEighthOrderLowPassButterworthFilter lowPassFilter = new EDEighthOrderLowPassButterworthFilter(); ///8th order lowpass Butterworth Filter
	public EDEighthOrderHighPassButterworthFilter highPassFilter = new EDEighthOrderHighPassButterworthFilter(); ///8th order highpass Butterworth Filter
	public EDBiquadLowPassFilter   biquadLowPassFilter= new EDBiquadLowPassFilter(); ///Lowpass Biquad filter
	public EDBiquadHighPassFilter  biquadHighPassFilter= new EDBiquadHighPassFilter(); ///Highpass Biquad filter
	public EDDelayBuffer		   delayBuffer = new EDDelayBuffer(); ///Our delay buffer.
	public boolean			       isDelayFilterEnabled; ///Whether the delay filter is enabled.
	// A plain int whose values must match the native mode enumeration.
	public int				       filterMode; ///The filter mode.  Butterworth v Biquad
}
