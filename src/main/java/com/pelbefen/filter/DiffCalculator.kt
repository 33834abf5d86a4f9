/*
 * Returns the difference from the previous input, which starts at 0. Inputs 5 then 3 give 5 then
 * -2.
 */
package com.pelbefen.filter

class DiffCalculator {
    private var lastValue: Double = 0.0

    fun reset() {
        lastValue = 0.0
    }

    fun processSample(value: Double): Double {
        val result = value - this.lastValue
        this.lastValue = value
        return result.toShortClampedDouble()
    }
}
