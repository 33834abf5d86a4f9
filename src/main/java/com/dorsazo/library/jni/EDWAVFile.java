/*
 * Java mirror of a native WAV file struct: the address of a native char buffer and its data size
 * as an int.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDWAVFile
{
    public
    @JniField(cast="char *")
    long data;
    public int dataSize;
}
