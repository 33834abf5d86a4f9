/*
 * Java mirror of a native sixth-order low-pass Butterworth struct built from three second-order
 * low-pass sections, 3 × 2 = 6.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDSixthOrderLowPassButterworthFilter {
    public boolean initialized;
    public EDSecondOrderLowPassButterworthFilter lowPassFilter1;
    public EDSecondOrderLowPassButterworthFilter lowPassFilter2;
    public EDSecondOrderLowPassButterworthFilter lowPassFilter3;

    // Creates all three sections, so each has an object for native copies.
    public EDSixthOrderLowPassButterworthFilter() {
        this.lowPassFilter1 = new EDSecondOrderLowPassButterworthFilter();
        this.lowPassFilter2 = new EDSecondOrderLowPassButterworthFilter();
        this.lowPassFilter3 = new EDSecondOrderLowPassButterworthFilter();
    }
}
