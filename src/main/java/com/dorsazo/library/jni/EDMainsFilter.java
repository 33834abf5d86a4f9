/*
 * Java mirror of a native mains filter struct: a nested direct-form II transposed filter, the
 * selected frequency as a native enum, and a flag.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDMainsFilter
{
    public EDDirectFormIITransposedStandardDiffEqFilter filter;
    // A Java int cast to the native frequency enum.
    public
    @JniField(cast="enum EDMainsFilterFrequency")
    int filterFrequency;
    public boolean initialized;

    public EDMainsFilter()
    {
        this.filter = new EDDirectFormIITransposedStandardDiffEqFilter();
    }
}
