/*
 * Java mirror of a native sixth-order high-pass Butterworth struct built from three second-order
 * high-pass sections, 3 × 2 = 6.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

// The Sixth Order Filter struct
@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDSixthOrderHighPassButterworthFilter {
    public boolean initialized;
    public EDSecondOrderHighPassButterworthFilter lowPassFilter1;
    public EDSecondOrderHighPassButterworthFilter lowPassFilter2;
    public EDSecondOrderHighPassButterworthFilter lowPassFilter3;

    // Creates all three sections, so each has an object for native copies.
    public EDSixthOrderHighPassButterworthFilter() {
        this.lowPassFilter1 = new EDSecondOrderHighPassButterworthFilter();
        this.lowPassFilter2 = new EDSecondOrderHighPassButterworthFilter();
        this.lowPassFilter3 = new EDSecondOrderHighPassButterworthFilter();
    }
}
