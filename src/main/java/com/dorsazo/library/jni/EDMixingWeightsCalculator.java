/*
 * Java mirror of a native struct keeping a float sigma, a countSinceLastDetection counter and an
 * initialized flag.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDMixingWeightsCalculator {
    public float sigma;
    public int countSinceLastDetection;
    public boolean initialized;
}
