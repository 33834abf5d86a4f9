package com.pelbefen.filter

/**
 * IMA ADPCM codec for one channel: each 16-bit sample becomes a 4-bit code, two codes to a byte
 * with the earlier sample in the low nibble. The state (the predicted sample and the index into
 * the 89-entry step size table) carries from one buffer to the next until reset. Encoding tracks
 * the state exactly as decoding does, so a decoder fed the codes in order reproduces the
 * encoder's predictions.
 */
class ADPCM {
    private var predictedSample = 0
    private var stepSizeIndex = 0

    fun getPredictedSample(): Int = predictedSample

    fun getStepSizeIndex(): Int = stepSizeIndex

    fun reset() {
        predictedSample = 0
        stepSizeIndex = 0
    }

    fun decodeBuffer(samples: ByteArray): ShortArray = ShortArray(samples.size * 2) { i ->
        val byte = samples[i / 2].toInt()
        decodeSample(if (i % 2 == 0) byte and 0x0F else (byte shr 4) and 0x0F)
    }

    /**
     * An odd count leaves the last high nibble 0.
     */
    fun encodeBuffer(samples: ShortArray): ByteArray = ByteArray((samples.size + 1) / 2) { i ->
        val low = encodeSample(samples[2 * i].toInt())
        val high = if (2 * i + 1 < samples.size) encodeSample(samples[2 * i + 1].toInt()) else 0
        (low or (high shl 4)).toByte()
    }

    private fun encodeSample(sample: Int): Int {
        val step = STEP_SIZES[stepSizeIndex]
        var difference = sample - predictedSample
        var code = 0
        if (difference < 0) {
            code = 8
            difference = -difference
        }
        if (difference >= step) {
            code = code or 4
            difference -= step
        }
        if (difference >= step shr 1) {
            code = code or 2
            difference -= step shr 1
        }
        if (difference >= step shr 2) {
            code = code or 1
        }
        decodeSample(code)
        return code
    }

    private fun decodeSample(code: Int): Short {
        val step = STEP_SIZES[stepSizeIndex]
        var difference = step shr 3
        if ((code and 4) != 0) difference += step
        if ((code and 2) != 0) difference += step shr 1
        if ((code and 1) != 0) difference += step shr 2
        predictedSample = (if ((code and 8) != 0) predictedSample - difference else predictedSample + difference).toShortClampedInt()
        stepSizeIndex = (stepSizeIndex + INDEX_ADJUSTMENTS[code and 7]).coerceIn(0, STEP_SIZES.size - 1)
        return predictedSample.toShort()
    }

    companion object {
        /**
         * Step index change for the magnitude bits of a code.
         */
        private val INDEX_ADJUSTMENTS = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)

        private val STEP_SIZES = intArrayOf(
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
        )
    }
}
