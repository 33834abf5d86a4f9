package com.pelbefen.filter

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

private const val MEL_SPEC_SAMPLING_RATE = 2000.0

// Slaney mel scale: linear below 1 kHz (3 mels per 200 Hz), logarithmic above.
private const val MEL_LINEAR_HZ_PER_MEL = 200.0 / 3
private const val MEL_LOG_START_HZ = 1000.0
private const val MEL_LOG_START = MEL_LOG_START_HZ / MEL_LINEAR_HZ_PER_MEL
private val MEL_LOG_STEP = ln(6.4) / 27.0

/**
 * Mel filter bank of MelSpectrogram: MEL_SPEC_MATRIX_ROWS triangular filters over the
 * SPECTROGRAM_MATRIX_ROWS bins of a 128-point FFT at 2 kHz, spaced evenly on the Slaney mel scale
 * from 0 Hz to 1 kHz. Each triangle is scaled by 2 / (its width in Hz), so every filter has the
 * same area.
 */
internal val MEL_SPEC_FILTER_BANK: Array<DoubleArray> = createMelFilterBank(
    MelSpectrogram.MEL_SPEC_MATRIX_ROWS,
    MelSpectrogram.SPECTROGRAM_MATRIX_ROWS,
    MEL_SPEC_SAMPLING_RATE
)

private fun hzToMel(hz: Double): Double =
    if (hz < MEL_LOG_START_HZ) hz / MEL_LINEAR_HZ_PER_MEL
    else MEL_LOG_START + ln(hz / MEL_LOG_START_HZ) / MEL_LOG_STEP

private fun melToHz(mel: Double): Double =
    if (mel < MEL_LOG_START) mel * MEL_LINEAR_HZ_PER_MEL
    else MEL_LOG_START_HZ * exp(MEL_LOG_STEP * (mel - MEL_LOG_START))

private fun createMelFilterBank(melCount: Int, binCount: Int, samplingRate: Double): Array<DoubleArray> {
    val nyquist = samplingRate / 2
    val maxMel = hzToMel(nyquist)
    // melCount + 2 edges: filter m rises from edge m to edge m + 1 and falls to edge m + 2.
    val edges = DoubleArray(melCount + 2) { melToHz(maxMel * it / (melCount + 1)) }
    return Array(melCount) { m ->
        DoubleArray(binCount) { bin ->
            val frequency = nyquist * bin / (binCount - 1)
            val rising = (frequency - edges[m]) / (edges[m + 1] - edges[m])
            val falling = (edges[m + 2] - frequency) / (edges[m + 2] - edges[m + 1])
            max(0.0, min(rising, falling)) * 2 / (edges[m + 2] - edges[m])
        }
    }
}
