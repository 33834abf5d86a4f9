/*
 * HawtJNI mirror of a zeroed typedef struct holding one ADPCM state: a predicted sample and a
 * step-size index. FIELD_SKIP keeps BYTES out of the native struct.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.FieldFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class ADPCMStateT {
	
	@JniField(flags={FieldFlag.FIELD_SKIP})
	static public int BYTES = 8;
	
    public int predictedSample;
    public int stepSizeIndex;

}
