/*
 * Turns one 4 kHz sample into UPSAMPLING_RATE samples at UPSAMPLED_SAMPLING_RATE by zero stuffing
 * through one AudioUpsamplingFilter, whose low-pass state carries over between calls.
 */
package com.pelbefen.filter

class AudioUpsamplingAndSpeakerOptimizationFilter {
    private val upsamplingFilter = AudioUpsamplingFilter()

    fun reset() {
        upsamplingFilter.reset()
    }

    fun processSample(sampleValue: Double): List<AuscultationSample> {
        val samples = mutableListOf<AuscultationSample>()

        var copySample = sampleValue

        for (upsamplingIndex in 0 until AudioUpsamplingFilter.UPSAMPLING_RATE) {
            val nextAudioSample = AuscultationSample()
            // Only the first slot carries the input, so with rate 2 the filter sees x then 0.0.
            if (upsamplingIndex != 0) {
                copySample = 0.0
            }
            val upsampledCopySample = upsamplingFilter.processSample(copySample)
            nextAudioSample.samplingRate = AudioUpsamplingFilter.UPSAMPLED_SAMPLING_RATE
            nextAudioSample.int16Value = upsampledCopySample.toClampedShort()
            samples.add(nextAudioSample)
        }
        return samples
    }
}
