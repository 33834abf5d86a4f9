/*
 * Java view of a native hardware-info struct at a known address: get() copies the native bytes
 * into these fields, and set() writes the fields back.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDHardwareInfo extends JNIPointer {

    public int type;
    public int versionMajor;
    public int versionMinor;
    public int versionPatch;

    // Stores only the native address; the fields keep their defaults until get() is called.
    public EDHardwareInfo(long pObject) {
    	this.pointer = pObject;
    }

	@Override
	public void get() {
		AuscultationFilterInterface.memmove(this, pointer, AuscultationFilterInterface.SIZE_OF_EDHARDWAREINFO);
	}

	@Override
	public void set() {
		AuscultationFilterInterface.memmove(pointer, this, AuscultationFilterInterface.SIZE_OF_EDHARDWAREINFO);
	}
}
