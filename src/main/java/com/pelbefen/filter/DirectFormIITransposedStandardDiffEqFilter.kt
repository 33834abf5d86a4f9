/*
 * Runs an IIR difference equation one sample at a time. The constructor divides both coefficient
 * arrays by a[0] in place, so the caller's arrays change. Each processSample call then adds
 * b-weighted current and past inputs, subtracts a-weighted past outputs, and appends the new input
 * and output to size-limited history deques. Those deques are zero-filled on the first call and
 * again after reset clears them.
 */
package com.pelbefen.filter

import kotlin.collections.ArrayDeque

class DirectFormIITransposedStandardDiffEqFilter(
    private val coefficientArrayA: DoubleArray,
    private val coefficientArrayB: DoubleArray
) {
    /**
     * One slot per b coefficient after b[0], but never fewer than one.
     */
    private val inputBufferLimit = if (coefficientArrayB.size - 1 > 1) coefficientArrayB.size - 1 else 1
    private val inputBuffer: ArrayDeque<Double> by dequeLimiter(limit = inputBufferLimit)
    private val outputBufferLimit = if (coefficientArrayA.size - 1 > 1) coefficientArrayA.size - 1 else 1
    private val outputBuffer: ArrayDeque<Double> by dequeLimiter(limit = outputBufferLimit)

    init {
        if (coefficientArrayA.isEmpty() || coefficientArrayB.isEmpty()) {
            throw IllegalArgumentException("Coefficient arrays must not be empty")
        }
        val a0 = coefficientArrayA[0]
        for (i in coefficientArrayA.indices) {
            coefficientArrayA[i] = coefficientArrayA[i] / a0
        }

        for (i in coefficientArrayB.indices) {
            coefficientArrayB[i] = coefficientArrayB[i] / a0
        }
    }

    fun processSample(sampleValue: Double): Double {
        var y: Double = coefficientArrayB[0] * sampleValue

        if (inputBuffer.isEmpty()) {
            inputBuffer.addAll(DoubleArray(inputBufferLimit) { 0.0 }.toList())
        }

        if (outputBuffer.isEmpty()) {
            outputBuffer.addAll(DoubleArray(outputBufferLimit) { 0.0 }.toList())
        }

        val a = coefficientArrayA
        val b = coefficientArrayB

        val aOrder = a.size
        val bOrder = b.size
        val inputBufferLastIndex = inputBuffer.size
        val outputBufferLastIndex = outputBuffer.size

        // Newest values sit last, so index size - i reads the value i samples back.
        for (i in 1 until bOrder) {
            y += b[i] * inputBuffer[inputBufferLastIndex - i]
        }

        for (i in 1 until aOrder) {
            y -= a[i] * outputBuffer[outputBufferLastIndex - i]
        }

        inputBuffer.addLast(sampleValue)

        // The unconverted y is stored, so feedback uses it, not the returned value.
        outputBuffer.addLast(y)

        return y.toShortClampedDouble()
    }

    fun reset() {
        inputBuffer.clear()
        outputBuffer.clear()
    }
}
