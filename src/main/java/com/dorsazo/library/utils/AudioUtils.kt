/*
 * Wraps a filter library's audio routines for 16-bit samples: upsampling through one filter
 * instance held by this object, equalization with the caller's mode converted to the library's
 * enum, and gain or normalization on ShortArray input. The nullable entry points return null for
 * null input. Each call converts between Kotlin array types before and after the library call.
 */
package com.dorsazo.library.utils

import com.dorsazo.library.AudioInterface
import com.pelbefen.filter.AudioUpsamplingAndSpeakerOptimizationFilter
import com.pelbefen.filter.AuscultationManager
import com.pelbefen.filter.AuscultationSample

object AudioUtils {
    fun applyUpsamplingAndSpeakerOptimization(inputAudioSamples: Array<Short>?): Array<Short>? {
        inputAudioSamples ?: return null

        // The output is twice the input length, and input sample index fills slots 2*index+i, so
        // each processSample call may return at most two samples; for example, 3 inputs give 6
        // outputs.
        val outputSamples: ShortArray = ShortArray(size = 2 * inputAudioSamples.size)

        inputAudioSamples.map { it.toDouble() }.forEachIndexed { index, input ->
            audioUpsamplingAndSpeakerOptimizationFilter.processSample(input)
                .forEachIndexed { i, sample: AuscultationSample ->
                    outputSamples[2 * index + i] = sample.int16Value
                }
        }

        return outputSamples.toTypedArray()
    }

    /**
     * This one filter instance serves every upsampling call made through this object.
     */
    private val audioUpsamplingAndSpeakerOptimizationFilter = AudioUpsamplingAndSpeakerOptimizationFilter()

    fun applyEqualization(
        inputAudioSamples: Array<Short>,
        eqMode: AudioInterface.EqualizationMode,
        gain: Double = 1.0,
    ): Array<Short> =
        AuscultationManager.applyEqualization(inputAudioSamples, eqMode.toAudioEqualizationMode(), gain)

    /**
     * The default cap is about 22936.9 when speaker is true and about 31128.7 otherwise, as
     * fractions of the 16-bit maximum 32767.
     */
    fun applyGainsOrNormalize(
        inputAudioSamples: ShortArray?,
        inputGains: List<Double>? = null,
        speaker: Boolean = false,
        maximumAbsoluteAmplitude: Double = if (speaker) 0.7 * 32767.0 else 0.95 * 32767.0,
        bufferSize: Int = 4000,
        windowSize: Int = 500,
    ): ShortArray? {
        inputAudioSamples ?: return null

        // The library takes boxed arrays, so the input is boxed here and the result is unboxed
        // back to ShortArray.
        return AuscultationManager.applyGainsOrNormalize(
            inputAudioSamples = inputAudioSamples.toTypedArray(),
            inputGains = inputGains?.toTypedArray(),
            speaker = speaker,
            maximumAbsoluteAmplitude = maximumAbsoluteAmplitude,
            bufferSize = bufferSize,
            windowSize = windowSize,
        ).toShortArray()
    }
}
