/*
 * Base for Java objects bound to a native address, whose subclasses copy struct data in with get()
 * and out with set().
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.FieldFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

@JniClass(flags = ClassFlag.CLASS_SKIP)
public abstract class JNIPointer {
	
	/**
	 * FIELD_SKIP keeps the address out of subclasses' generated struct copies.
	 */
	@JniField(flags = FieldFlag.FIELD_SKIP)
	public long pointer;
	
	public abstract void get();
	public abstract void set();
}
