/*
 * Java mirror of a native curve-length calculator struct that embeds an EDBuffer beside a float
 * value and a flag.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDCurveLengthCalculator {
    public EDBuffer buffer;
    public float value;
    public boolean initialized;

    // Creates the nested EDBuffer so native data has an object to fill.
    public EDCurveLengthCalculator() {
        this.buffer = new EDBuffer();
    }
}
