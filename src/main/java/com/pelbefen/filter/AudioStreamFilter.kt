/*
 * Runs each 16-bit audio sample through one AudioSmoothingFilter and packs its raw, filtered and
 * filtered-normalized values into an AudioStreamFilterOutput tagged with AUDIO_SAMPLING_RATE. The
 * equalized value becomes upsampled samples through AudioUpsamplingAndSpeakerOptimizationFilter.
 * When signal quality is enabled, the filtered value also feeds a SignalQualityCalculator. The EQ,
 * delay and signal quality properties forward to these owned objects.
 */
package com.pelbefen.filter

import com.pelbefen.filter.AudioUpsamplingFilter.Companion.AUDIO_SAMPLING_RATE

class AudioStreamFilter {
    private val realtimeSmoothingFilter = AudioSmoothingFilter()
    private val upsamplingAndSpeakerOptimizationFilter = AudioUpsamplingAndSpeakerOptimizationFilter()
    private val signalQualityCalculator = SignalQualityCalculator(DataType.PCG, 0)
    /**
     * Holds the last freshly computed raw PCG quality value, or -1.0 after the calculator reports
     * null; it starts at 0.0.
     */
    private var pcgSQI = 0.0

    internal var eqMode: AudioEqualizationMode
        get() = realtimeSmoothingFilter.eqMode
        set(value) {
            // The smoothing filter's own setter also ignores equal values; a real change resets
            // the new mode's filter chain and updates both biquad filters.
            if (realtimeSmoothingFilter.eqMode != value)
                realtimeSmoothingFilter.eqMode = value
        }

    internal var ecgDelayFilterEnabled: Boolean
        get() = realtimeSmoothingFilter.isDelayFilterEnabled
        set(value) {
            // Switching the delay resets the smoothing filter's Butterworth filters, delay buffer
            // and normalization gains; setting the current value does nothing.
            realtimeSmoothingFilter.isDelayFilterEnabled = value
        }

    internal var signalQualityReceiver: SignalQualityReceiver?
        get() = signalQualityCalculator.signalQualityReceiver
        set(value) {
            signalQualityCalculator.signalQualityReceiver = value
        }

    internal var signalQualityClassifier: SignalQualityClassifier?
        get() = signalQualityCalculator.signalQualityClassifier
        set(value) {
            signalQualityCalculator.signalQualityClassifier = value
        }

    internal var signalQualityEnabled: Boolean
        get() = signalQualityCalculator.enabled
        set(value) {
            signalQualityCalculator.enabled = value
        }

    /**
     * With false, only the smoothing and upsampling stages restart and the SignalQualityCalculator
     * keeps its state.
     */
    fun reset(resetSignalQualityCalculator: Boolean) {
        realtimeSmoothingFilter.reset()
        upsamplingAndSpeakerOptimizationFilter.reset()

        if (resetSignalQualityCalculator) {
            signalQualityCalculator.reset()
        }
    }

    fun processSample(inputAudioSample: Short): AudioStreamFilterOutput {
        val resultSamples = AudioStreamFilterOutput()

        resultSamples.unfilteredSample.int16Value = inputAudioSample
        resultSamples.unfilteredSample.samplingRate = AUDIO_SAMPLING_RATE

        val filterResult = realtimeSmoothingFilter.processSample(inputAudioSample.toDouble())

        val filteredSampleValue = filterResult.filteredSample

        resultSamples.filteredSample.int16Value = filteredSampleValue.toClampedShort()
        resultSamples.filteredSample.samplingRate = AUDIO_SAMPLING_RATE

        resultSamples.filteredNormalizedSample.int16Value = filterResult.filteredNormalizedSample.value.toClampedShort()
        resultSamples.filteredNormalizedSample.samplingRate = AUDIO_SAMPLING_RATE

        // A gain is non-null only on samples where it was recalculated: the 4000-sample buffer
        // must be full, so the first gain appears at sample 4000, then at 4500, 5000 and so on.
        resultSamples.unfilteredSample.gain = filterResult.unfilteredNormalizedSample.gain
        resultSamples.filteredSample.gain = filterResult.filteredNormalizedSample.gain

        // Keep track of the latest freshly computed PCG signal quality
        if (signalQualityEnabled) {
            // Fresh results replace pcgSQI, non-fresh ones leave it unchanged, and null sets it to
            // -1.0.
            signalQualityCalculator.processSample(filteredSampleValue) { signalQuality ->
                if (signalQuality != null) {
                    if (signalQuality.isValueFreshlyComputed) {
                        pcgSQI = signalQuality.rawValue
                    }
                } else {
                    pcgSQI = -1.0
                }
            }
        }

        // UPSAMPLING_RATE is 2, matching the two samples the upsampling filter returns per input.
        resultSamples.upsampledAndSpeakerOptimizedSampleCount = 2
        resultSamples.upsampledAndSpeakerOptimizedSamples = upsamplingAndSpeakerOptimizationFilter.processSample(filterResult.equalizedSample)

        return resultSamples
    }

    /**
     * These share state with processSample, so calling them advances the same EQ filters or
     * filtered normalization buffer and counter.
     */
    fun processSampleForEqualization(sampleValue: Double, eqMode: AudioEqualizationMode) =
        realtimeSmoothingFilter.processSampleForEqualization(sampleValue, eqMode)

    fun processSampleForNormalization(sampleValue: Double) =
        realtimeSmoothingFilter.processSampleForNormalization(sampleValue)

    fun forceNormalizationRecalculation() =
        realtimeSmoothingFilter.forceNormalizationRecalculation()
}
