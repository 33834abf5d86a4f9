/*
 * Java mirror of a native ECG noise filter struct holding sample counters, threshold and state
 * bytes, and the transition and hold-off counters.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDECGNoiseFilter
{
    // Java short and byte fields map to 16-bit and 8-bit JNI types.
    public short sampleCount;
    public double currentSample;

    public boolean thresholdCrossed;

    public byte currentState;

    public byte currentTransitionState;
    public byte transitionSamples;
    public byte transitionCount;

    public short holdoffCount;
    public byte currentOutputState;
    public short phaseShift;

    public boolean isSampleCountReached;
    public boolean initialized;

}
