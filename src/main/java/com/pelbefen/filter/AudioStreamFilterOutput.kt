/*
 * Holds one sample's results from AudioStreamFilter.processSample; the setters are internal, so
 * outside the module these fields are read-only.
 */
package com.pelbefen.filter

class AudioStreamFilterOutput {
    var upsampledAndSpeakerOptimizedSampleCount = 0
        internal set
    var unfilteredSample = AuscultationSample()
        internal set
    var filteredSample = AuscultationSample()
        internal set
    var filteredNormalizedSample = AuscultationSample()
        internal set
    var upsampledAndSpeakerOptimizedSamples = listOf<AuscultationSample>()
        internal set
}
