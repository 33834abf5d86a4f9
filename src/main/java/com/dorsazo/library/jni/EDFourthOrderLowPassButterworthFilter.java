/*
 * Java mirror of a native fourth-order low-pass Butterworth struct made of two second-order
 * low-pass sections, 2 × 2 = 4.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDFourthOrderLowPassButterworthFilter
{
    public boolean initialized;
    public EDSecondOrderLowPassButterworthFilter lowPassFilter1;
    public EDSecondOrderLowPassButterworthFilter lowPassFilter2;

    // Creates both sections, so each has an object for native copies.
    public EDFourthOrderLowPassButterworthFilter()
    {
        this.lowPassFilter1 = new EDSecondOrderLowPassButterworthFilter();
        this.lowPassFilter2 = new EDSecondOrderLowPassButterworthFilter();
    }
}
