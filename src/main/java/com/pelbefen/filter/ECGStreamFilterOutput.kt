/*
 * Carries one processed ECG sample pair with flags for smoothing, QRS detection, signal quality
 * and noise.
 */
package com.pelbefen.filter

public data class ECGStreamFilterOutput(
    val unfilteredSample: AuscultationSample,
    val filteredSample: AuscultationSample,
    val isAdvancedSmoothingFilterActive: Boolean,
    val detectedQRS: Boolean,
    val isRawSignalQualityValueAvailable: Boolean,
    val rawSignalQualityValue: Double,
    val isECGSignalNoise: Boolean,
)
