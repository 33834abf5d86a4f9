/*
 * Java mirror of a native eighth-order low-pass Butterworth struct built from four second-order
 * low-pass sections.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDEighthOrderLowPassButterworthFilter
{
    public boolean initialized;
    // Four second-order sections, 4 × 2 = 8, give the eighth order.
    public EDSecondOrderLowPassButterworthFilter lowPassFilter1;
    public EDSecondOrderLowPassButterworthFilter lowPassFilter2;
    public EDSecondOrderLowPassButterworthFilter lowPassFilter3;
    public EDSecondOrderLowPassButterworthFilter lowPassFilter4;

    // Creates all four sections, so each nested struct has an object before any native copy.
    public EDEighthOrderLowPassButterworthFilter()
    {
        this.lowPassFilter1 = new EDSecondOrderLowPassButterworthFilter();
        this.lowPassFilter2 = new EDSecondOrderLowPassButterworthFilter();
        this.lowPassFilter3 = new EDSecondOrderLowPassButterworthFilter();
        this.lowPassFilter4 = new EDSecondOrderLowPassButterworthFilter();
    }
}
