package com.pelbefen.filter

import kotlin.math.exp
import kotlin.math.pow

/** Initializes the mixing weight calculator with an adjustable Gaussian filter standard deviation.
 * */
internal class MixingWeightsCalculator(private val sigma: Double)
{
    /**
     * With sigma 10, u starts at 1001, and the weight exp(-(971)^2 / 200) is effectively 0 until
     * the first detection.
     */
    companion object { private const val INITIAL_COUNT = 1000 }

    /** Keep track of the last time a potential heartbeat was detected. */
    private var countSinceLastDetection = INITIAL_COUNT

    /** Resets the detection counter. */
    fun reset()
    {
        countSinceLastDetection = INITIAL_COUNT
    }

    /** Uses the aECG sample's detected R-peaks to determine the feto-maternal mixing weights, alpha
     * and beta. Only alpha (feto) is returned; beta (maternal) can simply be (1 - alpha).
     *
     * The mixing weights are calculated using a Gaussian filter where position of the input, u, is
     * calculated using the distance in samples the current sample is from the last detected R-peak.
     *
     * - u = the distance between the current sample and the last detected R-peak.
     * - Mus = a scalar based on the sigma. In this case, simply 3 times the standard deviation
     * - sigma = standard deviation of the Gaussian filter.*/
    fun processSample(detectedQRSComplex: Boolean) : Double
    {
        // The counter is incremented before the detection check, so u is 0 on the detection sample
        // itself.
        countSinceLastDetection += 1

        // Update the counter if a known heartbeat is detected.
        if (detectedQRSComplex)
            countSinceLastDetection = 0

        // Gaussian filter of sample with respect to the detected heartbeat:
        // exp(-(u - mus)^2 / (2 * sigma^2)).
        val mus = 3 * sigma
        // The Gaussian peaks at 1.0 when u = 3 * sigma. For example, sigma 10 gives 1.0 thirty
        // samples after the R-peak and exp(-4.5), about 0.011, on the R-peak itself.
        return exp(-(countSinceLastDetection - mus).pow(2) / (2 * sigma.pow(2))).toShortClampedDouble()
    }
}
