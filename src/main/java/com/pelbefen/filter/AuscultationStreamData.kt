/*
 * Carries one stream step: heart rate with its availability flag, channel data for each filter
 * channel, and ECG noise and smoothing flags.
 */
package com.pelbefen.filter

class AuscultationStreamData {
    var heartRateAvailable = false
        internal set
    /**
     * The recorder adds heartRate to its mean only when heartRateAvailable is true.
     */
    var heartRate: Double = 0.0
        internal set
    var unfilteredChannelData = AuscultationFilterChannelData(AuscultationFilterChannel.UNFILTERED)
        internal set
    var filteredChannelData = AuscultationFilterChannelData(AuscultationFilterChannel.FILTERED)
        internal set
    var filteredNormalizedAudioChannelData = AuscultationFilterChannelData( AuscultationFilterChannel.FILTERED_AND_NORMALIZED_AUDIO)
        internal set
    var delayedAudioFilteredECGData = AuscultationFilterChannelData( AuscultationFilterChannel.DELAYED_AUDIO_FILTERED_ECG)
        internal set
    /**
     * Each of the two slots gets its own channel data object; the count below starts at the same
     * size, 2.
     */
    var upsampledAndSpeakerOptimizedChannelData = Array(2) { AuscultationFilterChannelData(
        AuscultationFilterChannel.UPSAMPLED_AND_SPEAKER_OPTIMIZED
    ) }
        internal set
    var upsampledAndSpeakerOptimizedChannelDataCount = 2
        internal set
    var isECGSignalNoise = false
        internal set
    var isAdvancedECGSmoothingFilterActive: Boolean = false
        internal set
}
