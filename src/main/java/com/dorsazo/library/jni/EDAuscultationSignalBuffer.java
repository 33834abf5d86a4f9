package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.FieldFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDAuscultationSignalBuffer {
	public boolean initialized; 	//Whether the circular buffer is initialized.
	// Keeps a native circular-buffer address in a long. Java never dereferences it, and it is 0 on
	// a new instance.
	public @JniField(cast="struct s_circularBuffer *", flags={FieldFlag.POINTER_FIELD}) long byteBuffer; //The byte buffer used to hold the previous, last ECG and post-Audio values
	public int count; //The number of elements in the buffer.
	public int maxCount; //The maximum number of elements in the circular buffer.
	
}
