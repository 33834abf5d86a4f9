/*
 * Java mirror of a native fourth-order high-pass Butterworth struct made of two second-order
 * high-pass sections, 2 × 2 = 4.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDFourthOrderHighPassButterworthFilter {
    public boolean initialized;
    public EDSecondOrderHighPassButterworthFilter lowPassFilter1;
    public EDSecondOrderHighPassButterworthFilter lowPassFilter2;

    // Creates both sections, so each has an object for native copies.
    public EDFourthOrderHighPassButterworthFilter() {
        this.lowPassFilter1 = new EDSecondOrderHighPassButterworthFilter();
        this.lowPassFilter2 = new EDSecondOrderHighPassButterworthFilter();
    }
}
