/*
 * Java mirror of a native gain calculator struct: a GetHardwareInfo value kept as a long, the
 * gain, an update count and a flag.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDHardwareECGGainCalculator {

    public
    @JniField(cast="GetHardwareInfo")
    long GetDeviceHardwareInfo;

    double gain;

    int updateCount;

    boolean initialized;
}
