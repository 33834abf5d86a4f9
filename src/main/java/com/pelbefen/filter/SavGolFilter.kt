package com.pelbefen.filter

/**
 * Savitzky-Golay smoothing: a least-squares quadratic fit over a centred window of 61 samples,
 * evaluated at the centre. The output is the smoothed sample 30 samples back, which with the
 * 60-sample delay of QRSComplexRemover matches the 90-sample PHASE_SHIFT of
 * AdvancedBaselineWanderAndSmoothingFilter. The window starts filled with zeros.
 */
internal class SavGolFilter {
    private val buffer = DoubleArray(WINDOW_LENGTH)

    /**
     * The slot the next sample is written to, which after the write holds the oldest sample.
     */
    private var index = 0

    fun reset() {
        buffer.fill(0.0)
        index = 0
    }

    fun processSample(sampleValue: Double): Double {
        buffer[index] = sampleValue
        index = (index + 1) % WINDOW_LENGTH

        var result = 0.0
        for (i in 0 until WINDOW_LENGTH) {
            result += COEFFICIENTS[i] * buffer[(index + i) % WINDOW_LENGTH]
        }
        return result.toShortClampedDouble()
    }

    companion object {
        private const val HALF_WINDOW = 30
        private const val WINDOW_LENGTH = 2 * HALF_WINDOW + 1

        /**
         * Quadratic smoothing weights for offsets i = -m..m:
         * (3(3m² + 3m - 1) - 15i²) / ((2m - 1)(2m + 1)(2m + 3)). They sum to 1, so a constant
         * passes unchanged.
         */
        private val COEFFICIENTS = DoubleArray(WINDOW_LENGTH) { k ->
            val m = HALF_WINDOW.toDouble()
            val i = (k - HALF_WINDOW).toDouble()
            (3 * (3 * m * m + 3 * m - 1) - 15 * i * i) / ((2 * m - 1) * (2 * m + 1) * (2 * m + 3))
        }
    }
}
