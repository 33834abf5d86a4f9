/*
 * Java mirror of a native struct that stores the previous float value and an initialized flag.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDDiffCalculator {
    public float lastValue;
    public boolean initialized;
}
