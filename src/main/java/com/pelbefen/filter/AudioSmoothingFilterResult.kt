/*
 * Carries what AudioSmoothingFilter.processSample yields per input sample: both normalized
 * samples, the delayed filtered value, the equalized value and the raw-signal gain.
 */
package com.pelbefen.filter

data class AudioSmoothingFilterResult(
    val unfilteredNormalizedSample: AudioSmoothingFilter.AudioSmoothingFilterSample,
    val filteredSample: Double,
    val filteredNormalizedSample: AudioSmoothingFilter.AudioSmoothingFilterSample,
    val equalizedSample: Double,
    val audioNormalizationGain: Double
)
