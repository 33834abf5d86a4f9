/*
 * Java mirror of a native direct-form II transposed filter struct: two native double coefficient
 * arrays, each paired with a length, and two EDDoubleBuffer histories.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDDirectFormIITransposedStandardDiffEqFilter {

    // Holds the raw address of the native B coefficient array; the int beside it carries its
    // length.
    public
    @JniField(cast="double *")
    long EDDirectFormIITransposedStandardDiffEqCoefficientArrayB;
    public int EDDirectFormIITransposedStandardDiffEqCoefficientArrayBLength;

    public
    @JniField(cast="double *")
    long EDDirectFormIITransposedStandardDiffEqCoefficientArrayA;
    public int EDDirectFormIITransposedStandardDiffEqCoefficientArrayALength;

    public EDDoubleBuffer EDDirectFormIITransposedStandardDiffEqOutputBuffer;
    public EDDoubleBuffer EDDirectFormIITransposedStandardDiffEqInputBuffer;

    // Creates both nested buffers so each has a Java object for native data to be copied into and
    // out of.
    public EDDirectFormIITransposedStandardDiffEqFilter() {
        this.EDDirectFormIITransposedStandardDiffEqOutputBuffer = new EDDoubleBuffer();
        this.EDDirectFormIITransposedStandardDiffEqInputBuffer = new EDDoubleBuffer();
    }
}
