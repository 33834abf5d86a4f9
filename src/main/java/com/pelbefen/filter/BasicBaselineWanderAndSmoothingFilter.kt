package com.pelbefen.filter

/**
 * First stage of the 500 Hz ECG path: a 0.5 to 40 Hz band-pass that removes baseline wander below
 * 0.5 Hz and smooths away content above 40 Hz. Its coefficients are the product of a second-order
 * Butterworth high-pass at 0.5 Hz and a second-order Butterworth low-pass at 40 Hz, both from the
 * prewarped bilinear transform (as in SecondOrderButterworthFilter).
 */
internal class BasicBaselineWanderAndSmoothingFilter {
    private val filter = DirectFormIITransposedStandardDiffEqFilter(COEFFICIENT_ARRAY_A, COEFFICIENT_ARRAY_B)

    fun reset() {
        filter.reset()
    }

    fun processSample(sampleValue: Double): Double {
        return filter.processSample(sampleValue)
    }

    companion object {
        /**
         * A[0] is 1.0, so the filter's normalization leaves both arrays unchanged.
         */
        private val COEFFICIENT_ARRAY_A = doubleArrayOf(
            1.0,
            -3.298399321050977,
            4.08591973801465,
            -2.274974631783172,
            0.4874614674155013
        )
        /**
         * The high-pass [1, -2, 1] times the low-pass [1, 2, 1] is [1, 0, -2, 0, 1].
         */
        private val COEFFICIENT_ARRAY_B = doubleArrayOf(
            0.04592729852375691,
            0.0,
            -0.09185459704751384,
            0.0,
            0.04592729852375691
        )
    }
}
