/*
 * Java enum listing the five signal-quality classes, from unavailable and initializing to low,
 * medium and high.
 */
package com.dorsazo.library.jni;

public enum EDSignalQualityClassification
{
    EDSignalQualityClassificationUnavailable,
    EDSignalQualityClassificationInitializing,
    EDSignalQualityClassificationLow,
    EDSignalQualityClassificationMedium,
    EDSignalQualityClassificationHigh
}
