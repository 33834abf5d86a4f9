/*
 * HawtJNI mirror of the zeroed native s_circularBuffer struct. It holds a raw buffer address plus
 * size, head offset, tail offset and data size, all typed size_t natively but held in signed Java
 * longs.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

@JniClass(flags = {ClassFlag.STRUCT, ClassFlag.ZERO_OUT}, name="s_circularBuffer")
public class CircularBuffer {

	@JniField(cast="void *")
    public long buffer;
	
	@JniField(cast="size_t")
    public long size;
    @JniField(cast="size_t")
    public long headOffset;
    @JniField(cast="size_t")
    public long tailOffset;
    @JniField(cast="size_t")
    public long dataSize;

}
