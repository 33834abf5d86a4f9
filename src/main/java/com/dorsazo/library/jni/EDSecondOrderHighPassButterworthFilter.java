package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

/**
 * One second-order section; the higher-order high-pass filters cascade two, three or four of
 * these.
 */
@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDSecondOrderHighPassButterworthFilter {
    public boolean initialized;
    public float cutOffFrequency;
    public float samplingRateCoefficient;
    public float m_a1;
    public float m_a2;
    public float m_b0;
    public float m_b1;
    public float m_b2;
    /*
     * Note that m_x1 and m_x2 represent input delays 1 and 2, and m_y1 and m_y2
     * represent the output delays 1 and 2
     */
    public float m_x1;
    public float m_x2;
    public float m_y1;
    public float m_y2;
}
