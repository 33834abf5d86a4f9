/*
 * Shared compile-time constants for sampling rates, delays, buffer and window sizes, and amplitude
 * defaults, read by name elsewhere.
 */
package com.pelbefen.filter

internal object Constants {
    const val SAMPLING_RATE_AUDIO = 4000
    const val SAMPLING_RATE_ECG = 500
    const val ONE_MILLIVOLT_ECG_SIGNAL_AMPLITUDE = 9400
    const val AUDIO_DELAY_SAMPLES = 800

    const val UPSAMPLING_RATE_AUDIO = 2

    const val AUDIO_NORMALIZATION_BUFFER_SIZE = 4000

    const val AUDIO_NORMALIZATION_WINDOW_SIZE = 500

    const val AUDIO_NORMALIZATION_DEFAULT_AUDIO_MAXIMUM_ABSOLUTE_AMPLITUDE = 22936.899999999998

    const val NUMBER_RECENT_HEART_RATES = 11
}
