/*
 * Java mirror of the native signal-quality calculator struct, holding a nested EDSignalQuality
 * result, an EDBuffer window, refresh and classification counters, thresholds, periods and
 * downsampling settings.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDSignalQualityCalculator {
    public boolean initialized;
    public int refreshCounter;

    public EDSignalQuality signalQuality;

    public EDBuffer buffer;
    public float weightedValue;

    public int signalClassificationCounter;
    public int signalClassificationInitializationCounter;

    public boolean initPeriodReached;
    public float initializationPeriod;

    // The native CalculateSignalQuality value is stored as a long and cast to that typedef.
    public
    @JniField(cast="CalculateSignalQuality")
    long CalculateSignalQuality;

    // A package-private int cast to the native CalculatorType.
    @JniField(cast = "CalculatorType") int calculatorType;

    public float valueHighQualityThreshold;
    public float lowQualityClassificationEstablishmentPeriod;
    public float highQualityClassificationEstablishmentPeriod;

    public int rawValue;
    public int rollingDataWindowSize;
    public int refreshPeriod;
    public int refreshRate;
    public int downsampleQuantity;
    public int downsampleWindowSize;

    // Creates the nested result and the buffer, so both can receive native data.
    public EDSignalQualityCalculator() {
        signalQuality = new EDSignalQuality();
        buffer = new EDBuffer();
    }
}
