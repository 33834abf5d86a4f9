/*
 * Java mirror of a native signal-quality result struct: percentage, raw value, classification
 * enum, a fresh-computation flag, sequence and timestamp.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDSignalQuality
{
    public float percentage;
    public int rawValue;

    // The native classification enum is carried as a Java int.
    public
    @JniField(cast="enum EDSignalQualityClassification")
    int classification;

    public boolean isValueFreshlyComputed;

    public long sequence;

    public long timeStamp;
}
