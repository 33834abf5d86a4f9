package com.dorsazo.library

import com.pelbefen.filter.ADPCM

/**
 * ADPCM encoder for audio sent in device packets: 16-bit samples in, 4-bit codes out, two to a
 * byte, in the same codec that AuscultationManager decodes with. The codec state carries from
 * one encode to the next until [initialize].
 */
class EDLibEncoder {
    private val codec = ADPCM()

    fun initialize() {
        codec.reset()
    }

    /** Samples outside the 16-bit range are clamped. */
    fun encode(samples: IntArray): ByteArray =
        codec.encodeBuffer(ShortArray(samples.size) { samples[it].coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort() })
}
