/*
 * Java mirror of a native eighth-order high-pass Butterworth struct built from four second-order
 * high-pass sections.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDEighthOrderHighPassButterworthFilter {
    public boolean initialized;
    // Four second-order sections, 4 × 2 = 8, give the eighth order.
    public EDSecondOrderHighPassButterworthFilter lowPassFilter1;
    public EDSecondOrderHighPassButterworthFilter lowPassFilter2;
    public EDSecondOrderHighPassButterworthFilter lowPassFilter3;
    public EDSecondOrderHighPassButterworthFilter lowPassFilter4;

    // Creates all four sections, so each nested struct has an object before any native copy.
    public EDEighthOrderHighPassButterworthFilter() {
        this.lowPassFilter1 = new EDSecondOrderHighPassButterworthFilter();
        this.lowPassFilter2 = new EDSecondOrderHighPassButterworthFilter();
        this.lowPassFilter3 = new EDSecondOrderHighPassButterworthFilter();
        this.lowPassFilter4 = new EDSecondOrderHighPassButterworthFilter();
    }
}
