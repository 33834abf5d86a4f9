/*
 * Chains four identical second-order high-pass stages, each feeding the next, and resets all of
 * them at construction and on reset().
 */
package com.pelbefen.filter

internal class EighthOrderHighPassButterworthFilter constructor(
    samplingRate: Int,
    cutoffFrequency: Int
) {

    private val highPassFilter1 = SecondOrderHighPassButterworthFilter(samplingRate, cutoffFrequency)

    private val highPassFilter2 = SecondOrderHighPassButterworthFilter(samplingRate, cutoffFrequency)

    private val highPassFilter3 = SecondOrderHighPassButterworthFilter(samplingRate, cutoffFrequency)

    private val highPassFilter4 = SecondOrderHighPassButterworthFilter(samplingRate, cutoffFrequency)

    init {
        reset()
    }

    fun reset() {
        highPassFilter1.reset()
        highPassFilter2.reset()
        highPassFilter3.reset()
        highPassFilter4.reset()
    }

    fun processSample(sampleValue: Double): Double {
        // Only the last stage's output is clamped to the 16-bit range, for example 40000.0 becomes
        // 32767.0, while the inner stages stay unclamped.
        return highPassFilter1.processSample(sampleValue).let { highPassFilter2.processSample(it) }.let { highPassFilter3.processSample(it) }.let { highPassFilter4.processSample(it) }.toShortClampedDouble()
    }
}
