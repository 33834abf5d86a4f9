/*
 * Java mirror of the native ECG stream filter struct, which composes the gain calculator, the
 * mains filter, both baseline-wander filters, the noise filter and the signal-quality calculator,
 * together with the pulse and initialization counters.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDECGStreamFilter
{
    public EDHardwareECGGainCalculator gainCalculator;
    public EDMainsFilter mainsFilter;
    public EDBasicBaselineWanderAndSmoothingFilter basicBaselineWanderAndSmoothingFilter;
    public EDAdvancedBaselineWanderAndSmoothingFilter advancedBaselineWanderAndSmoothingFilter;
    public EDECGNoiseFilter noiseFilter;
    public EDSignalQualityCalculator signalQualityCalculator;

    public int pulseCount;

    public int initializationCount;

    public boolean initialized;

    float ecgSQI;

    public boolean isSignalInverted;

    // Constructs all six nested structs, so each has a Java object for native data to be copied
    // into and out of.
    public EDECGStreamFilter()
    {
        this.gainCalculator = new EDHardwareECGGainCalculator();
        this.mainsFilter = new EDMainsFilter();
        this.basicBaselineWanderAndSmoothingFilter = new EDBasicBaselineWanderAndSmoothingFilter();
        this.advancedBaselineWanderAndSmoothingFilter = new EDAdvancedBaselineWanderAndSmoothingFilter();
        this.noiseFilter = new EDECGNoiseFilter();
        this.signalQualityCalculator = new EDSignalQualityCalculator();
    }
}
