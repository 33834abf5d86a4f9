/*
 * Processes blocks of 16-bit audio. When the saved filter preference is on, each sample goes
 * through an eighth-order high-pass and then an eighth-order low-pass, with an optional 800-sample
 * delay. It is then scaled by audioAmplitudeScaleFactor and clipped to the Short range.
 * filterSampleLowPassOnly runs single samples through four chained second-order low-pass stages
 * whose state is separate from the block path. The preference is read at construction and on each
 * reset, and filter state carries across calls, so blocks must arrive in stream order.
 */
package com.dorsazo.library

import com.pelbefen.filter.DelayBuffer
import com.pelbefen.filter.EighthOrderHighPassButterworthFilter
import com.pelbefen.filter.EighthOrderLowPassButterworthFilter
import com.pelbefen.filter.SecondOrderLowPassButterworthFilter
import javax.inject.Singleton

@Singleton
class EDFilterCluster(audioSampleRate: Int, highPassCutoffFrequency: Int, lowPassCutoffFrequency: Int) {

    private var filterEnabled: Boolean = false
    /**
     * The four boost stages have the same settings and are used only, in series, by
     * filterSampleLowPassOnly.
     */
    private val boostFilter0: SecondOrderLowPassButterworthFilter = SecondOrderLowPassButterworthFilter(audioSampleRate, lowPassCutoffFrequency)
    private val boostFilter1: SecondOrderLowPassButterworthFilter = SecondOrderLowPassButterworthFilter(audioSampleRate, lowPassCutoffFrequency)
    private val boostFilter2: SecondOrderLowPassButterworthFilter = SecondOrderLowPassButterworthFilter(audioSampleRate, lowPassCutoffFrequency)
    private val boostFilter3: SecondOrderLowPassButterworthFilter = SecondOrderLowPassButterworthFilter(audioSampleRate, lowPassCutoffFrequency)

    /**
     * Zero or negative values are ignored and the previous factor is kept.
     */
    var audioAmplitudeScaleFactor: Int = 1
        set(value) {
            if (value > 0) {
                field = value
            }
        }

    init {
        filterEnabled = isFilterEnabled()
        // The private init takes the low-pass cutoff before the high-pass one, the reverse of the
        // constructor's order.
        init(audioSampleRate, lowPassCutoffFrequency, highPassCutoffFrequency)
    }

    /** The band-pass and delay that stand for the native filter cluster. */
    private lateinit var highPassFilter: EighthOrderHighPassButterworthFilter
    private lateinit var lowPassFilter: EighthOrderLowPassButterworthFilter
    private val delayBuffer = DelayBuffer(initialValue = 0.0, delayCount = AUDIO_DELAY_SAMPLES)

    private fun init(sampleRate: Int, lpCutoff: Int, hpCutoff: Int) {
        highPassFilter = EighthOrderHighPassButterworthFilter(sampleRate, hpCutoff)
        lowPassFilter = EighthOrderLowPassButterworthFilter(sampleRate, lpCutoff)
    }

    /** Band-passes each sample; with delayEnabled the output is also delayed by 0.2 s at 4 kHz. */
    private fun filterAudioSamples(sample: FloatArray, delayEnabled: Boolean): DoubleArray = DoubleArray(sample.size) { i ->
        val filtered = lowPassFilter.processSample(highPassFilter.processSample(sample[i].toDouble()))
        // The delay advances only while delayEnabled is true, so a later delayed block resumes
        // with the samples the buffer still holds.
        if (delayEnabled) delayBuffer.processSample(filtered) else filtered
    }

    private fun resetFilters() {
        highPassFilter.reset()
        lowPassFilter.reset()
        delayBuffer.reset()
    }

    fun reset() {
        resetFilters()
        boostFilter0.reset()
        boostFilter1.reset()
        boostFilter2.reset()
        boostFilter3.reset()
        // The preference is read again, so a changed filter setting applies from the next block.
        filterEnabled = isFilterEnabled()
    }

    private fun isFilterEnabled(): Boolean =
            EDPrefs.getBoolean(EDBLEConstants.get(EDBLEConstants.PREFS_FILTER_ENABLED), true)

    fun filterSamples(samples: ShortArray, applyDelay: Boolean): ShortArray {
        var processedDoubles: DoubleArray = DoubleArray(samples.size)

        val floatSamplesArray: FloatArray = FloatArray(samples.size)
        // Convert the array of Short to an array of Float
        for (i in 0 until samples.size) {
            floatSamplesArray[i] = samples[i].toFloat()
        }

        // If its enabled, run the filtering. Otherwise, our double array will have no trash and will be the same length as our shorts
        processedDoubles = if (filterEnabled) {
            filterAudioSamples(floatSamplesArray, applyDelay)
        } else {
            // With filtering off, samples pass through unchanged and applyDelay is ignored.
            DoubleArray(samples.size, { i -> floatSamplesArray[i].toDouble() })
        }

        // toInt truncates toward zero after clipping, e.g. -3.7 becomes -3.
        val processedShorts: ShortArray = ShortArray(samples.size)
        for (i in 0 until samples.size) {
            // The scaled value is clipped to the 16-bit range: 20000 × 2 = 40000 becomes 32767.
            processedShorts[i] = (processedDoubles[i] * audioAmplitudeScaleFactor)
                    .coerceIn(Short.MIN_VALUE.toDouble(), Short.MAX_VALUE.toDouble()).toInt().toShort()
        }

        return processedShorts
    }

    /**
     * Each call advances all four stages; neither filterEnabled nor the scale factor applies here,
     * and toInt truncates the result, e.g. 12.9 gives 12.
     */
    fun filterSampleLowPassOnly(sample: Int): Int {
        val value0 = boostFilter0.processSample(sample.toDouble())
        val value1 = boostFilter1.processSample(value0)
        val value2 = boostFilter2.processSample(value1)
        val value3 = boostFilter3.processSample(value2)
        return value3.toInt()
    }

    companion object {
        private const val AUDIO_DELAY_SAMPLES = 800
    }
}
