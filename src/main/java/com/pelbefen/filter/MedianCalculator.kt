package com.pelbefen.filter

import kotlin.math.floor

//** Initializes the median buffer calculator with a median buffer length and a buffer delay.*/
internal class MedianCalculator(
    bufferLength: Int,
    delay: Int,
) {
    /** The number of samples that the filter will delay median detection by. */
    private val bufferWithDelay = delay + floor((bufferLength / 2.0f)).toInt()

    /** The modified buffer length to accommodate the delay. If the buffer length is smaller than
     * the number of samples used to calculate a delayed median, then the buffer is extended to
     * accommodate the delay. */
    private val modifiedBufferLength = if (bufferLength >= bufferWithDelay) bufferLength else bufferWithDelay

    /** Keeps a buffer of samples to take the median from.*/
    private val buffer by dequeLimiter<Double>(limit = modifiedBufferLength)

    /** An overwritten attribute that is only calculated once the buffer is full, then continually
     * calculated for each non-discarded sample. */
    private var currentMedian = 0.0

    /** Resets the median buffer. */
    fun reset()
    {
        currentMedian = 0.0
        buffer.clear()
    }

    /**Add new sample to the median buffer.
     * Once the buffer is full of filtered fetal samples, begin getting the median of all the
     * samples in the buffer. Returns 0.0 until the buffer is full.
     */
    fun processSample(sampleValue: Double): Double {
        // Add the new sample to the sample buffer.
        buffer.addLast(sampleValue)

        // Once the buffer is full of filtered fetal samples, begin getting the median of all the
        // samples in the buffer.
        if (buffer.size == modifiedBufferLength)
        {
            // Calculate buffer median.
            currentMedian = calculateMedian()
            // currentMedian keeps the unconverted median. Only the returned value goes through
            // toShortClampedDouble.
            return currentMedian.toShortClampedDouble()
        }
        // Returns 0.0 until the buffer holds modifiedBufferLength samples. For example,
        // bufferLength 4 and delay 4 give max(4, 4 + 2) = 6, so the first median comes on the
        // sixth sample.
        return 0.0
    }

    /** Calculates the median of the buffer. */
    private fun calculateMedian() : Double
    {
        val bufferSize = buffer.size

        // Sort the buffer and convert to array for indexing.
        val sortedBuffer = buffer.sorted().toTypedArray()

        // Calculate buffer median.
        if (buffer.size % 2 == 0)
        {
            val medianIndex = bufferSize / 2
            // An even count averages the two middle values. With 6 samples these are sorted
            // indices 2 and 3.
            return (sortedBuffer[medianIndex] + sortedBuffer[medianIndex - 1]) / 2
        }
        else
        {
            // An odd count takes the middle value. With 5 samples this is sorted index 2.
            return sortedBuffer[bufferSize / 2]
        }
    }
}
