/*
 * Java mirror of a native biquad low-pass filter struct, copied to and from C through HawtJNI by
 * field name.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDBiquadLowPassFilter {
    public boolean initialized;
    public int filterMode;
    public float samplingRate;
    public float m_b0;
    public float m_b1;
    public float m_b2;
    public float m_a1;
    public float m_a2;
    // Previous inputs (x) and previous outputs (y), kept between samples.
    public float m_x1;
    public float m_x2;
    public float m_y1;
    public float m_y2;
}
