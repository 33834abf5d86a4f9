/*
 * Java mirror of a native delay-buffer struct: an embedded EDBuffer plus the current float value.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDDelayBuffer
{
    public EDBuffer buffer;
    public boolean initialized;
    public float currentValue;

    // Allocates the nested EDBuffer for struct copies.
    public EDDelayBuffer()
    {
        this.buffer = new EDBuffer();
    }
}
