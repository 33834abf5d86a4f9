/*
 * Java mirror of a native second-order low-pass Butterworth section: the cutoff, the sample-rate
 * coefficient, five coefficients, and two input and two output delay values.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDSecondOrderLowPassButterworthFilter
{
    public boolean initialized;
    public float cutOffFrequency;
    public float samplingRateCoefficient;
    public float m_a1;
    public float m_a2;
    public float m_b0;
    public float m_b1;
    public float m_b2;
    public float m_x1;
    public float m_x2;
    public float m_y1;
    public float m_y2;
}
