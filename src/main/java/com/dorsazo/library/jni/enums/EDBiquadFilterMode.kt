package com.dorsazo.library.jni.enums

/**
 * Biquad smoothing mode of the audio delay filter; the ordinal is what the filter receives.
 */
enum class EDBiquadFilterMode {
    EDBiquadFilterModeNone,
}
