/*
 * Enumerates the six auscultation filter channels, UNDEFINED among them.
 */
package com.pelbefen.filter

enum class AuscultationFilterChannel {
    UNFILTERED,
    FILTERED,
    UPSAMPLED_AND_SPEAKER_OPTIMIZED,
    UNDEFINED,
    DELAYED_AUDIO_FILTERED_ECG,
    FILTERED_AND_NORMALIZED_AUDIO
}
