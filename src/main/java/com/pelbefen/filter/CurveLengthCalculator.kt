/*
 * Keeps a running sum of each sample's square plus C_CONSTANT. It adds the newest term on every
 * call and, once the buffer holds windowSize entries, subtracts the term of the entry at its
 * front. The sum in value stays unclamped; only the returned copy passes through
 * toShortClampedDouble.
 */
package com.pelbefen.filter

import kotlin.math.pow

class CurveLengthCalculator(private val windowSize: Int) {
    companion object {
        const val C_CONSTANT = 0.002
    }

    private var buffer by dequeLimiter<Double>(windowSize)
    private var value: Double = 0.0

    fun reset() {
        value = 0.0
        buffer.clear()
    }

    fun processSample(sampleValue: Double): Double {
        buffer.addLast(sampleValue)
        this.value += sampleValue.pow(2.0) + C_CONSTANT
        if (this.buffer.size == windowSize) {
            this.value -= this.buffer[0].pow(2.0) + C_CONSTANT
        }
        return value.toShortClampedDouble()
    }
}
