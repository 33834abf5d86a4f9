/*
 * Java mirror of a native QRS remover struct: a float EDBuffer, the pre-peak and post-peak sample
 * counts, the time since the peak, two floats and the ECG buffer length.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDQRSComplexRemover
{
    public EDBuffer buffer;
    public int prePeakQRSSampleCount;
    public int postPeakQRSSampleCount;
    public int timeSincePeak;
    public float y0;
    public float y1;
    public int ECGBufferLength;

    public boolean initialized;

    public EDQRSComplexRemover()
    {
        this.buffer = new EDBuffer();
    }
}
