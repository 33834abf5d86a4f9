package com.pelbefen.filter

import kotlin.math.ceil

object SpeakerOptimizationAudioWAVFileFilter {
    fun processWAVFile(audioWAVFile: WAVFile): WAVFile {
        // Doubled because each input sample becomes two output samples, so the playing time stays
        // the same.
        val outputSamplingRate = audioWAVFile.samplingRate * 2
        // recordingLength counts data bytes, two per sample, so this is the duration in seconds.
        val outputDurationMs = ceil(audioWAVFile.recordingLength.toDouble() / (WAVFile.SAMPLE_SIZE * audioWAVFile.samplingRate)).toInt()
        val rawSamples = audioWAVFile.sampleCount
        val audioFileRecorder = WAVFileRecorder()
        audioFileRecorder.startNewRecordingSession(
            samplingRate = outputSamplingRate,
            maximumDuration = outputDurationMs
        )
        val upsamplingFilter = AudioUpsamplingFilter()
        val normalizationGainCalculator = NormalizationGainCalculator()
        // Two output slots per input sample: 100 input samples give 200 output values.
        val processedSamples = DoubleArray(rawSamples * 2)
        // Upsample by two: every input sample is followed by a zero, both run through the same filter
        for (realSampleIndex in 0 until rawSamples) {
            val sampleValue = audioWAVFile.getSample(realSampleIndex).toDouble()
            val sampleLeft = upsamplingFilter.processSample(sampleValue)
            val sampleRight = upsamplingFilter.processSample(0.0)
            processedSamples[(realSampleIndex * 2)] = sampleLeft
            processedSamples[(realSampleIndex * 2) + 1] = sampleRight
        }
        // The gain is computed over the whole upsampled signal before anything is recorded, so
        // every sample is scaled by the same factor.
        val bottomGain = normalizationGainCalculator.calculateGainForSignal(
            amplitudeArray = processedSamples.toList(),
            smoothed = false
        )
        for (sampleIndex in processedSamples.indices) {
            // The scaled value is clipped to the Short range before it is recorded.
            audioFileRecorder.recordSample((processedSamples[sampleIndex] * bottomGain)
                .coerceIn(Short.MIN_VALUE.toDouble(), Short.MAX_VALUE.toDouble()).toInt().toShort())
        }
        // completeRecordingSession throws once the session has ended, and recordSample can end it
        // itself.
        if (!audioFileRecorder.isComplete()) {
            audioFileRecorder.completeRecordingSession()
        }
        return audioFileRecorder.recordingFile
    }
}
