/*
 * Returns each value delayCount calls after it was given, and returns initialValue until the
 * buffer fills. With delayCount 2, inputs a, b, c yield initialValue, initialValue, a.
 */
package com.pelbefen.filter

class DelayBuffer<T>(private val initialValue: T,
                     private val delayCount: Int) {

    private val buffer by dequeLimiter<T>(delayCount)
    private var currentValue: T = initialValue

    fun reset() {
        currentValue = initialValue
        buffer.clear()
    }

    fun processSample(value: T): T {
        if (buffer.size == delayCount) {
            currentValue = buffer.removeFirst()
        }
        buffer.addLast(value)
        return currentValue
    }
}
