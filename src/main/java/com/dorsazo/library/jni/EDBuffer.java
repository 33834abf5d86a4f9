/*
 * Java mirror of a native float buffer struct: a pointer to a C circular buffer, plus the running
 * sum, the mean and the fill counts.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.FieldFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDBuffer {

    // The native address is held in a Java long and cast to the circular-buffer pointer type.
    public
    @JniField(flags={FieldFlag.POINTER_FIELD}, cast="struct s_circularBuffer *")
    long byteBuffer;

    public float sum;
    public float mean;
    public int maxCount;
    public int count;
    public boolean initialized;

}
