/*
 * Holds one 16-bit sample value with an optional gain and its sampling rate, copied either in
 * place by from or into a new object.
 */
package com.pelbefen.filter

/**
 * Holds an audio or ECG sample.
 *
 */
class AuscultationSample {
    var int16Value: Short = 0
        internal set
    var gain: Double? = null
        internal set
    var samplingRate: Int = 0
        internal set

    /**
     * Leaves samplingRate unchanged, so a cleared sample keeps its rate.
     */
    fun clear() {
        int16Value = 0
        gain = null
    }

    fun from(sample: AuscultationSample) {
        samplingRate = sample.samplingRate
        int16Value = sample.int16Value
        gain = sample.gain
    }

    fun copy(): AuscultationSample {
        val sampleCopy = AuscultationSample()
        sampleCopy.samplingRate = samplingRate
        sampleCopy.int16Value = int16Value
        sampleCopy.gain = gain
        return sampleCopy
    }
}
