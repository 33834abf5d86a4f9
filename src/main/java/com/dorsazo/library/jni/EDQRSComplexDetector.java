/*
 * Java mirror of a native QRS detector struct: a float EDBuffer, the detection threshold, the
 * spacing between beats and the samples since the last detection.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDQRSComplexDetector
{
    public EDBuffer buffer;
    public float detectionThreshold;
    public int durationBetweenHeartbeats;
    public int samplesSinceLastDetection;

    public boolean initialized;

    public EDQRSComplexDetector()
    {
        buffer = new EDBuffer();
    }
}
