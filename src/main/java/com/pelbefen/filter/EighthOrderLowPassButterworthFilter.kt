/*
 * Runs each sample through four identical second-order low-pass stages in series, and clears all
 * four at construction and whenever reset() is called.
 */
package com.pelbefen.filter

@OptIn(ExperimentalUnsignedTypes::class)
internal class EighthOrderLowPassButterworthFilter constructor(
    samplingRate: Int,
    cutoffFrequency: Int,
) {

    private val lowPassFilter1 = SecondOrderLowPassButterworthFilter(samplingRate, cutoffFrequency)
    private val lowPassFilter2 = SecondOrderLowPassButterworthFilter(samplingRate, cutoffFrequency)
    private val lowPassFilter3 = SecondOrderLowPassButterworthFilter(samplingRate, cutoffFrequency)
    private val lowPassFilter4 = SecondOrderLowPassButterworthFilter(samplingRate, cutoffFrequency)

    init {
        reset()
    }

    fun reset() {
        lowPassFilter1.reset()
        lowPassFilter2.reset()
        lowPassFilter3.reset()
        lowPassFilter4.reset()
    }

    fun processSample(sampleValue: Double): Double {
        // The clamp applies once after the fourth stage, so for example -50000.0 leaves as
        // -32768.0 while the stage outputs in between are not limited.
        return lowPassFilter1.processSample(sampleValue).let { lowPassFilter2.processSample(it) }.let { lowPassFilter3.processSample(it) }.let { lowPassFilter4.processSample(it) }.toShortClampedDouble()
    }
}
