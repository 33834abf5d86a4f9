package com.pelbefen.filter

/**
 * Cuts the QRS complex out of the ECG so that the smoothing after it sees no sharp peak.
 *
 * The output is the input delayed by ecgBufferLength samples. The sample on which a QRS complex is
 * reported counts as the peak. Once postPeakQRSSampleCount more samples have arrived, the buffer
 * holds the span from prePeakQRSSampleCount samples before the peak to postPeakQRSSampleCount
 * after it, and that span is replaced by a straight line between its neighbours. With (60, 15, 44)
 * the span fills the whole buffer, and the left neighbour is the sample leaving it.
 */
internal class QRSComplexRemover(
    private val ecgBufferLength: Int,
    private val prePeakQRSSampleCount: Int,
    private val postPeakQRSSampleCount: Int,
) {
    private val buffer = ArrayDeque<Double>(ecgBufferLength)

    /**
     * Samples since the last reported peak, or NO_PEAK once its span has been replaced.
     */
    private var timeSincePeak = NO_PEAK

    init {
        require(prePeakQRSSampleCount + postPeakQRSSampleCount < ecgBufferLength) {
            "The QRS span must fit in the buffer."
        }
        reset()
    }

    fun reset() {
        buffer.clear()
        repeat(ecgBufferLength) { buffer.addLast(0.0) }
        timeSincePeak = NO_PEAK
    }

    fun processSample(sampleValue: Double, qrsComplexDetected: Boolean): Double {
        val output = buffer.removeFirst()
        buffer.addLast(sampleValue)

        if (qrsComplexDetected) {
            timeSincePeak = 0
        } else if (timeSincePeak != NO_PEAK) {
            timeSincePeak++
        }

        if (timeSincePeak == postPeakQRSSampleCount) {
            val end = ecgBufferLength - 1
            val start = end - postPeakQRSSampleCount - prePeakQRSSampleCount
            val y0 = if (start > 0) buffer[start - 1] else output
            val y1 = buffer[end]
            val steps = end - start + 1
            for (i in start until end) {
                buffer[i] = y0 + (y1 - y0) * (i - start + 1) / steps
            }
            timeSincePeak = NO_PEAK
        }
        return output
    }

    companion object {
        private const val NO_PEAK = -1
    }
}
