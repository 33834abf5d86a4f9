package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDBasicBaselineWanderAndSmoothingFilter {
	public boolean initialized; ///Whether the filter has been initialized. 
	// Created with the struct, so the wrapped filter is never null when it is copied.
	public EDDirectFormIITransposedStandardDiffEqFilter filter = new EDDirectFormIITransposedStandardDiffEqFilter(); ///The filter itself. 
}
