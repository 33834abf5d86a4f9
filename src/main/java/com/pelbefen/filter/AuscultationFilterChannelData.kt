package com.pelbefen.filter

/**
 * Holds an audio and/or ECG sample for a filter channel.
 *
 */
class AuscultationFilterChannelData {
    internal var filterChannel = AuscultationFilterChannel.UNDEFINED

    var isAudioSampleAvailable = false
        internal set
    var isECGSampleAvailable = false
        internal set
    var audioSample: AuscultationSample = AuscultationSample()
        /**
         * This setter only ever sets the flag to true; assigning a sample is what marks it
         * available.
         */
        internal set(value) {
            field = value
            isAudioSampleAvailable = true
        }
    var ecgSample: AuscultationSample = AuscultationSample()
        internal set(value) {
            field = value
            isECGSampleAvailable = true
        }
    var ecgSampleLead2 = AuscultationSample()
        /**
         * Either ECG lead sets the same isECGSampleAvailable flag, so the flag cannot tell which
         * lead holds data.
         */
        internal set(value) {
            field = value
            isECGSampleAvailable = true
        }

    constructor(filterChannel: AuscultationFilterChannel) {
        this.filterChannel = filterChannel
    }

    /**
     * Creates a copy of this channel data using a deep copy operation for all inner sub-objects.
     *
     * @returns An `AuscultationFilterChannelData` object representing a deep copy of this channel data.
     */
    fun copy(): AuscultationFilterChannelData {
        val dataCopy = AuscultationFilterChannelData(filterChannel)
        // Samples are copied with AuscultationSample.copy(), so changing the copy's samples leaves
        // this object's samples as they were.
        dataCopy.audioSample = audioSample.copy()
        dataCopy.ecgSample = ecgSample.copy()
        dataCopy.ecgSampleLead2 = ecgSampleLead2.copy()
        // The flags are copied after the samples, whose setters mark them available.
        dataCopy.isAudioSampleAvailable = isAudioSampleAvailable
        dataCopy.isECGSampleAvailable = isECGSampleAvailable
        return dataCopy
    }
}
