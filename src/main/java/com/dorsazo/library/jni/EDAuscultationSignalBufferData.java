package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDAuscultationSignalBufferData {
	// Each value is meaningful only when its matching has...Value flag is true.
	public short ECGValue; ///The last ECG value.
	public short audioValue; ///The last audio value.
	public boolean hasECGValue; /// Whether ECG value is written.
	public boolean hasAudioValue; /// Whether audio value is written.
}
