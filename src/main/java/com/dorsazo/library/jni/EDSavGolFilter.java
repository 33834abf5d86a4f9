/*
 * Java mirror of a native filter struct holding a package-private EDBuffer and an initialized
 * flag.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDSavGolFilter
{
    EDBuffer buffer;
    public boolean initialized;

    public EDSavGolFilter()
    {
        this.buffer = new EDBuffer();
    }
}
