/*
 * Double-precision twin of EDBuffer: a circular-buffer pointer plus the running sum, the mean and
 * the counts.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.FieldFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDDoubleBuffer {

    // The native address is kept in a long and cast to the circular-buffer pointer type.
    public
    @JniField(flags={FieldFlag.POINTER_FIELD}, cast="struct s_circularBuffer *")
    long byteBuffer;

    public double sum;
    public double mean;
    public int maxCount;
    public int count;
    public boolean initialized;

}
