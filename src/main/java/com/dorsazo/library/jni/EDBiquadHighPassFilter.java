package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDBiquadHighPassFilter {
	public boolean initialized; ///Whether the filter is initialized.

	/// Samples 1 and 2 back from the most recent input sample for use in the biquad calculation
	public float m_x1, m_x2;

	/// Samples 1 and 2 back from the most recent output sample for use in the biquad calculation
	public float m_y1, m_y2;

	/// 
	/// Parameters b0, b1 and b2 in biquad equation
	/// 
	public float m_b0, m_b1, m_b2;

	/// 
	/// Parameters a1 and a2 in biquad equation
	/// 
	public float m_a1, m_a2;

	/**
	* Sampling rate in Hz
	*/
	public float samplingRate;
	/**
	 * The filter mode.
	 */
	public int filterMode;
	
}
