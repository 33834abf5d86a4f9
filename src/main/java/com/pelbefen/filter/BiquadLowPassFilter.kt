/*
 * Second-order low-pass filter that processes one sample at a time, with the cutoff picked from an
 * AudioEqualizationMode and turned into coefficients in setParams. It mirrors BiquadHighPassFilter
 * in its state, setup order and update behaviour. It differs in its cutoff table, its numerator
 * terms and how processSample writes back its state.
 */
package com.pelbefen.filter

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

class BiquadLowPassFilter(samplingRate: Int, mode: AudioEqualizationMode) {
    companion object {
        /**
         * Cutoffs use the unit of samplingRate; at a rate of 4000, CUTOFF_EXTENDED gives c = 1100
         * / 2000 = 0.55 in setParams.
         */
        private const val CUTOFF_NONE = 100.0
        private const val CUTOFF_BELL = 260.0
        private const val CUTOFF_DIAPHRAGM = 550.0
        private const val CUTOFF_MIDRANGE = 575.0
        private const val CUTOFF_EXTENDED = 1100.0
    }

    /**
     * These are the two past inputs (x1 newest) and the two past outputs (y1 newest) used by the
     * difference equation.
     */
    private var x1 = 0.0
    private var x2 = 0.0
    private var y1 = 0.0
    private var y2 = 0.0

    /**
     * After setNormalizedCoefficients the leading denominator term is 1, so it isn't stored.
     */
    private var b0 = 0.0
    private var b1 = 0.0
    private var b2 = 0.0
    private var a1 = 0.0
    private var a2 = 0.0

    private var samplingRate = 0.0

    /**
     * This initializer reads the constructor parameter, not the property, so it keeps the rate
     * that reset() restores.
     */
    private val initialSamplingRate = samplingRate.toDouble()

    init {
        val cutoff = when (mode) {
            AudioEqualizationMode.BELL -> CUTOFF_BELL
            AudioEqualizationMode.DIAPHRAGM -> CUTOFF_DIAPHRAGM
            AudioEqualizationMode.MIDRANGE -> CUTOFF_MIDRANGE
            AudioEqualizationMode.EXTENDED -> CUTOFF_EXTENDED
            else -> CUTOFF_NONE
        }

        // reset() also restores samplingRate to the constructor rate; the rate has to be set
        // before setParams, otherwise c becomes infinite and clamps to 1.
        reset()
        this.samplingRate = samplingRate.toDouble()
        setParams(cutoff, 1.0)
    }

    fun update(mode: AudioEqualizationMode) {
        val cutoff = when (mode) {
            AudioEqualizationMode.BELL -> CUTOFF_BELL
            AudioEqualizationMode.DIAPHRAGM -> CUTOFF_DIAPHRAGM
            AudioEqualizationMode.MIDRANGE -> CUTOFF_MIDRANGE
            AudioEqualizationMode.EXTENDED -> CUTOFF_EXTENDED
            else -> CUTOFF_NONE
        }

        setParams(cutoff, 1.0)
    }

    fun reset() {
        x1 = 0.0
        x2 = 0.0
        y1 = 0.0
        y2 = 0.0
        samplingRate = initialSamplingRate
    }

    private fun setParams(cutoff: Double, res: Double) {
        // The cutoff over half the rate is clamped to [0, 1], and the two end values take fixed
        // coefficients instead of the trigonometric design.
        val c = (cutoff / (samplingRate / 2)).coerceIn(0.0, 1.0)
        if (c == 0.0) {
            setNormalizedCoefficients(1.0, 0.0, 0.0, 1.0, 0.0, 0.0)
            return
        }
        if (c == 1.0) {
            setNormalizedCoefficients(0.0, 0.0, 0.0, 1.0, 0.0, 0.0)
            return
        }

        // Normalized Omega
        val w = PI * c

        // Cosine of Omega
        val cosw = cos(w)

        // Alpha = sin(w) / 2 * 10^(-res / 20)
        val alpha = sin(w) * 0.5 * 10.0.pow(-res * 0.05)

        // Coefficients
        val b0 = 0.5 * (1 - cosw)
        // At zero frequency the numerator sums to 2(1 - cosw), and so does a0 + a1 + a2, which
        // gives a DC gain of exactly 1.
        val b1 = 1 - cosw
        val b2 = 0.5 * (1 - cosw)
        val a0 = 1 + alpha
        val a1 = -2 * cosw
        val a2 = 1 - alpha

        // Set Coefficients
        setNormalizedCoefficients(b0, b1, b2, a0, a1, a2)
    }

    /**
     * Whatever their names, the arguments are the numerator terms followed by the denominator
     * terms, and the fourth is the divisor.
     */
    private fun setNormalizedCoefficients(a0: Double, a1: Double, a2: Double, b0: Double, b1: Double, b2: Double) {
        val div = 1 / b0
        this.b0 = a0 * div
        this.b1 = a1 * div
        this.b2 = a2 * div
        this.a1 = b1 * div
        this.a2 = b2 * div
    }

    fun processSample(sampleValue: Double): Double {
        val xn = sampleValue
        val xn1 = this.x1
        val xn2 = this.x2

        var yn = this.y1
        val yn1 = this.y2
        // yn2 is the new output, computed from the current input, the two past inputs, and the two
        // past outputs yn and yn1.
        var yn2 = b0 * xn + b1 * xn1 + b2 * xn2 - a1 * yn - a2 * yn1
        var output = 0.0

        // If input and output are effectively zero, reset output to zero
        if (xn == 0.0 && xn1 == 0.0 && (yn2 != 0.0 || yn != 0.0) && abs(yn2) < Double.MIN_VALUE && abs(yn) < Double.MIN_VALUE) {
            if (abs(yn2) < Double.MIN_VALUE) {
                yn = 0.0
            } else {
                yn = 0.0
                output = yn2
            }
            yn2 = 0.0
        } else {
            output = yn2
        }

        this.x1 = xn
        this.x2 = xn1
        // On the ordinary path, both the stored state and the returned output hold the unclamped
        // yn2; clamping applies only to the value handed back.
        this.y1 = yn2
        this.y2 = yn

        return output.toShortClampedDouble()
    }
}
