/*
 * Java mirror of a native median calculator struct: a float EDBuffer window, the current median,
 * and the window-adjustment settings.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDMedianCalculator
{
    public EDBuffer buffer;
    public float currentMedian;

    public boolean initialized;
    public boolean adjustWindow;
    public int originalBufferLengthInput;

    public EDMedianCalculator()
    {
        this.buffer = new EDBuffer();
    }
}
