package com.pelbefen.filter

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sign

/**
 * A soft-knee limiter that processes PCG sample to prevent distortion
 *
 * @param threshold The threshold above which soft limiting is applied
 * @param kneeWidth The width of the soft-knee region
 */
class SoftKneeLimiter(private val threshold: Double, private val kneeWidth: Double) {
    /**
     * Knee spans threshold ± kneeWidth/2: threshold 1.0 and width 0.4 give 0.8 to 1.2.
     */
    private val kneeStart = threshold - (kneeWidth / 2.0)
    private val kneeEnd = threshold + (kneeWidth / 2.0)

    /**
     * Processes a value, applying hard or soft limiting depending on its magnitude
     * @param sampleValue The sample value to process
     */
    fun processSample(sampleValue: Double): Double {



        var finalValue = sampleValue

        val absValue = abs(finalValue)

        // Checked first, so a kneeWidth of 0 never reaches the division below and acts as a hard
        // limit.
        if (absValue > kneeEnd) {
            // Hard limiting
            finalValue = threshold * sign(finalValue)
        } else if (absValue > kneeStart) {

            // Soft knee compression
            val ratio = (absValue - kneeStart) / kneeWidth
            val compression = ratio.pow(2) // Quadratic compression for smooth transition
            // Rises from kneeStart to threshold across the knee, meeting both neighbouring
            // regions: |x| = 1.0 above gives 0.8 + 0.25 * 0.2 = 0.85.
            finalValue = sign(finalValue) * (kneeStart + compression * (threshold - kneeStart))

        }

        return finalValue.toShortClampedDouble()
    }
}
