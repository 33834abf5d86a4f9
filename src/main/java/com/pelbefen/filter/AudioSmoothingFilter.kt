package com.pelbefen.filter

import com.pelbefen.filter.AudioUpsamplingFilter.Companion.AUDIO_SAMPLING_RATE

/**
 * This filter consists of multiple parts and is specifically fitted for a sampling frequency of 4 kHz.
 * Conversely, it does not work on any other sampling frequency like 8 or 16 kHz.
 *
 * It consists of the following steps:
 * 1. Low-Pass Filter:
 *    Uses an eight-order low-pass Butterworth EighthOrderLowPassButterworthFilter to smooth the signal by limiting high-frequency components, thereby removing noise and smoothing the audio signal.
 * 2. High-Pass Filter:
 *    Uses an eight-order high-pass Butterworth EighthOrderHighPassButterworthFilter to remove low-frequency components, thereby removing baseline wander and stabilizing the signal.
 * 3. ECG Signal Delay:
 *    Only executed if enabled.
 *    Applies a simple delay to the processed filtered audio signal to align its timing with the ECG signal.
 * 4. Audio Signal Normalization:
 *    Uses two NormalizationGainCalculators and two LimitedQueues to normalize the unfiltered and the filtered audio signal.
 * 5. Post-Normalization EQ Filter:
 *    Applies the filters of the current AudioEqualizationMode and its gain to the normalized unfiltered audio signal.
 */
class AudioSmoothingFilter {
    /**
     * Samples seen since this path's gain was last recalculated. The counter returns to zero
     * whenever that gain is recomputed.
     */
    private var normalizationWindowCount = 0
    private var audioNormalizationWindowCount = 0

    private val limiter = SoftKneeLimiter(LIMITER_THRESHOLD, LIMITER_KNEE_WIDTH)

    internal var eqMode: AudioEqualizationMode = AudioEqualizationMode.NONE
        set(value) {
            // Setting the same mode again does nothing, so the active mode's filter state is not
            // cleared mid-stream.
            if (field == value) return

            // The newly selected chain starts from zero state instead of carrying samples from its
            // last use.
            value.filterChain.reset()
            value.also { field = it }
            biquadLowPassFilter.update(field)
            biquadHighPassFilter.update(field)
        }

    // Eight-order Butterworth filters for smoothing the signal and removing baseline wander.
    private val lowPassFilter = EighthOrderLowPassButterworthFilter(AUDIO_SAMPLING_RATE, LOW_PASS_FILTER_CUTOFF)
    private val highPassFilter = EighthOrderHighPassButterworthFilter(AUDIO_SAMPLING_RATE, HIGH_PASS_FILTER_CUTOFF)

    /**
     * eqMode is declared above these filters, so they start configured for NONE.
     */
    private val biquadHighPassFilter = BiquadHighPassFilter(AUDIO_SAMPLING_RATE, eqMode)
    private val biquadLowPassFilter = BiquadLowPassFilter(AUDIO_SAMPLING_RATE, eqMode)

    /**
     * 800 samples at 4000 Hz delay the filtered signal by 0.2 s.
     */
    private val delayBuffer = DelayBuffer(0.0, DELAY_SAMPLES)

    private val normalizationGainCalculator = NormalizationGainCalculator()
    private val audioNormalizationGainCalculator = NormalizationGainCalculator()

    /**
     * 4000 entries, one second of input at 4 kHz, feed each gain calculation.
     */
    private val normalizationBuffer = LimitedQueue<Double>(NORMALIZATION_BUFFER_SIZE)
    private val audioNormalizationBuffer = LimitedQueue<Double>(NORMALIZATION_BUFFER_SIZE)
    /**
     * Gains stay at 1.0 until the first recalculation, so about the first second passes unscaled.
     */
    private var normalizationGain = 1.0
    private var audioNormalizationGain = 1.0

    /**
     * Any change resets the whole filter, so delay and filter state never mix samples from before
     * and after the switch.
     */
    internal var isDelayFilterEnabled = false
        set(value) {
            if (field == value) return

            value.also { field = it }
            reset()
        }

    init {
        reset()
    }

    data class AudioSmoothingFilterSample(
        val gain: Double?,
        val value: Double
    )

    /**
     * After a reset, the filtered gain stays at 1.0 until its cleared buffer again holds 4000
     * samples.
     */
    fun reset() {
        lowPassFilter.reset()
        highPassFilter.reset()
        delayBuffer.reset()

        normalizationBuffer.clear()
        audioNormalizationBuffer.clear()
        normalizationGain = 1.0
        audioNormalizationGain = 1.0
    }

    /**
     * Processes a single sample from the audio signal.
     * The filters chain of the recorded audio signal follows a specific sequence:
     *   - Apply low-pass filter to suppress noise (unfiltered to filtered)
     *   - Apply high-pass filter to filtered sample
     *   - Apply delay for ECG signal
     *   - Apply normalization using two separate buffers for unfiltered and filtered data (filtered sample)
     *   - Apply EQ filters for the equalized sample
     *
     * For the processing of the filtered and normalized sample, the sample is first delayed to align it with the ECG signal.
     * Then, each sample is processed using two separate buffers and gain calculators:
     * - One for the unfiltered sample and one for the filtered sample data.
     */
    fun processSample(sampleValue: Double): AudioSmoothingFilterResult {
        val unfilteredSample = sampleValue
        // Normalization of the raw input runs independently of the low-pass and high-pass path.
        val unfilteredNormalizedSample = processSampleForAudioNormalization(unfilteredSample)

        val filteredSample = lowPassFilter.processSample(sampleValue)
        val filteredAndHighPassFiltered = highPassFilter.processSample(filteredSample)
        // The delay comes before normalization, so the filtered gain is computed from delayed
        // samples.
        val filteredAndDelayed = delaySample(filteredAndHighPassFiltered)
        val filteredNormalizedSample = processSampleForNormalization(filteredAndDelayed)

        // EQ works on the normalized raw input, not on the filtered signal.
        val filteredAndEqualized = processSampleForEqualization(unfilteredNormalizedSample.value, eqMode)

        return AudioSmoothingFilterResult(
            unfilteredNormalizedSample,
            filteredAndDelayed.toShortClampedDouble(),
            filteredNormalizedSample,
            filteredAndEqualized.toShortClampedDouble(),
            audioNormalizationGain
        )
    }

    /**
     * Filter state is shared with processSample, so calling this directly advances the same biquad
     * and chain state. With NONE, the input is only clamped.
     */
    fun processSampleForEqualization(sampleValue: Double, eqMode: AudioEqualizationMode): Double {
        var result = sampleValue

        if (eqMode != AudioEqualizationMode.NONE) {
            if (eqMode.isBiquad) {
                // Apply a biquad low- and high-pass filter
                result = biquadLowPassFilter.processSample(result)
                result = biquadHighPassFilter.processSample(result)
            } else {
                result = eqMode.filterChain.processSample(result)
            }
            // The mode gain is applied after filtering and before the final clamp to the 16-bit
            // range.
            result *= eqMode.gain
        }
        return result.toShortClampedDouble()
    }

    fun processSampleForNormalization(filteredSample: Double): AudioSmoothingFilterSample {
        normalizationBuffer.add(filteredSample)
        var filteredSampleGain: Double? = null
        normalizationWindowCount += 1

        // Both conditions must hold. While the buffer fills, the counter passes 500, so the first
        // gain is computed on sample 4000, then on samples 4500, 5000 and so on.
        if (normalizationWindowCount >= NORMALIZATION_WINDOW_SIZE && normalizationBuffer.isFull) {
            normalizationGain = normalizationGainCalculator.calculateGainForSignal(normalizationBuffer.toList())
            // The gain is reported only on the sample that recomputed it. All other samples carry
            // null.
            filteredSampleGain = normalizationGain
            normalizationWindowCount = 0
        }
        // A new gain already scales the sample that triggered it.
        return AudioSmoothingFilterSample(filteredSampleGain, (filteredSample * normalizationGain).toShortClampedDouble())
    }

    /**
     * Processes an individual audio sample with an internal audio normalization step. Once the buffer is full,
     * the gain is recalculated every NORMALIZATION_WINDOW_SIZE samples from the last NORMALIZATION_BUFFER_SIZE
     * samples, aiming at NORMALIZATION_DEFAULT_AUDIO_MAXIMUM_ABSOLUTE_AMPLITUDE.
     *
     * @param sample The raw audio sample.
     * @return The audio sample after applying the adaptive normalization.
     */
    fun processSampleForAudioNormalization(sample: Double): AudioSmoothingFilterSample {
        audioNormalizationBuffer.add(sample)

        var unfilteredSampleGain: Double? = null
        audioNormalizationWindowCount += 1

        if (audioNormalizationWindowCount >= NORMALIZATION_WINDOW_SIZE && audioNormalizationBuffer.isFull) {
            // Only this path passes an explicit target amplitude. The filtered path uses the
            // calculator's default.
            audioNormalizationGain = audioNormalizationGainCalculator.calculateGainForSignal(
                audioNormalizationBuffer.toList(),
                NORMALIZATION_DEFAULT_AUDIO_MAXIMUM_ABSOLUTE_AMPLITUDE
            )
            unfilteredSampleGain = audioNormalizationGain
            audioNormalizationWindowCount = 0
        }

        return AudioSmoothingFilterSample(unfilteredSampleGain, (sample * audioNormalizationGain).toShortClampedDouble())
    }

    /**
     * Makes the next processed sample recalculate both normalization gains, provided the
     * corresponding normalization buffers are full.
     */
    fun forceNormalizationRecalculation() {
        // Counters set to the window size make the count check pass on the next sample.
        normalizationWindowCount = NORMALIZATION_WINDOW_SIZE
        audioNormalizationWindowCount = NORMALIZATION_WINDOW_SIZE
    }

    private fun delaySample(sample: Double): Double {
        // When disabled, the delay buffer is not fed. Enabling it resets the buffer through the
        // setter.
        return if (isDelayFilterEnabled)
            delayBuffer.processSample(sample).toShortClampedDouble()
        else
            sample.toShortClampedDouble()
    }

    companion object {
        // Audio Sampling Configuration
        private const val LOW_PASS_FILTER_CUTOFF = 800 // Hz
        /**
         * Both cutoffs, 30 Hz and 800 Hz, lie below the 2000 Hz Nyquist limit of the 4 kHz input.
         */
        private const val HIGH_PASS_FILTER_CUTOFF = 30 // Hz
        private const val DELAY_SAMPLES = 800 // Samples

        // Normalization Configuration
        const val NORMALIZATION_WINDOW_SIZE = 500 // Number of samples between two gain recalculations
        /**
         * Tied to the sampling rate so the buffer always spans one second of input.
         */
        const val NORMALIZATION_BUFFER_SIZE = AUDIO_SAMPLING_RATE

        // Target maximum absolute amplitude of the normalized audio signal.
        const val NORMALIZATION_DEFAULT_AUDIO_MAXIMUM_ABSOLUTE_AMPLITUDE = 22936.899999999998

        // Limiter Configuration
        private const val LIMITER_RMS = 400.0 // Approximate RMS for heart and lung sounds
        private const val LIMITER_CREST_FACTOR = 4.095875

        private const val LIMITER_PEAK = 1638.3500000000001 // LIMITER_RMS * LIMITER_CREST_FACTOR
        private const val LIMITER_THRESHOLD = 1474.515
        private const val LIMITER_KNEE_WIDTH = 671.0476806250001
    }
}
