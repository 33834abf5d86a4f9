package com.pelbefen.filter

/** Initializes the QRS Complex detector.
 *
 * @param durationBetweenHeartbeats How long after a detected heartbeat before looking for another.
 * @param maxBufferLength The length of the buffer that detects R-peaks.
 * */
internal class QRSComplexDetector(
    private val durationBetweenHeartbeats : Int,
    private val maxBufferLength : Int
)
{
    /** Keeps a buffer and checks if values are above a prominence threshold and have the highest
     * values for their region. */
    private var buffer by dequeLimiter<Double>(limit = maxBufferLength)

    /** Stores the value threshold that defines when a local maximum is considered an R-peak. */
    private var detectionThreshold = 0.0

    /** Keep track of the last time a potential heartbeat was detected. */
    private var samplesSinceLastDetection = 0

    /** Checks if a sample is a local maxima and if its value is greater than a threshold based on
     * the average value of the buffer. */
    fun processSample(sampleValue : Double) : Boolean
    {
        // Add the new sample to the sample buffer.
        buffer.addLast(sampleValue)
        // Counted even before the buffer is full, so warm-up samples count toward the spacing
        // between detections. Reading buffer[size - 2] requires maxBufferLength of at least 2.
        samplesSinceLastDetection += 1

        // Start looking for heartbeat once the sample buffer is full.
        if (buffer.size == maxBufferLength)
        {
            // Use the buffer average to determine if a potential heartbeat is detected.
            detectionThreshold = buffer.average()

            // A detected heartbeat should only be recorded if enough time has passed since the
            // previous detection.
            if (samplesSinceLastDetection >= durationBetweenHeartbeats)
            {
                // Check if the latest sample meets detection critera. This is hard coded for
                // little to no lag but makes it less flexible. Change indexed values and buffer
                // length to alter these settings.
                if ((sampleValue > detectionThreshold) && (sampleValue > buffer[buffer.size - 2]))
                {
                    // Reached only for a sample that is above the buffer mean (which includes that
                    // sample) and higher than the sample before it, so the report comes on a
                    // rising edge. Restarting the count means the next report needs
                    // durationBetweenHeartbeats more samples.
                    samplesSinceLastDetection = 0
                    return true
                }
            }
        }
        return false
    }

    /** Resets the buffer. */
    fun reset()
    {
        detectionThreshold = 0.0
        // After reset, a beat may be reported as soon as the buffer is full. A new instance
        // instead starts at 0 and must first wait durationBetweenHeartbeats samples.
        samplesSinceLastDetection = durationBetweenHeartbeats
        buffer.clear()
    }
}
