package com.pelbefen.filter

/**
 * Same averaging and hysteresis as SignalQualityECG for a single channel, with a lower good
 * threshold of 0.44.
 */
class SignalQualityPCG {
    private val sqiBuffer by dequeLimiter<Double>(PCG_SQI_BUFFER_SIZE)
    private val goodBuffer by dequeLimiter<Boolean>(PCG_SQI_HYSTERESIS_COUNT)
    internal var good = false
        private set

    companion object {
        const val PCG_SQI_BUFFER_SIZE = 5 // the size of the circular buffer used to store PCG signal quality indices (SQIs) for averaging
        const val PCG_SQI_GOOD_THRESHOLD = 0.44 // the SQI value that must be exceeded to consider the PCG signal quality good
        const val PCG_SQI_HYSTERESIS_COUNT = 3 // the number of consecutive SQI values required to transition between good and bad states (hysteresis effect)
    }

    fun reset() {
        sqiBuffer.clear()
        goodBuffer.clear()
        good = false
    }

    fun setPcgSqi(value: Double) {
        sqiBuffer.add(value)

        // Starting from false, good needs three consecutive averages above 0.44; with 5 SQIs per
        // average that is at least 7 SQIs after a reset.
        if (sqiBuffer.size == PCG_SQI_BUFFER_SIZE) {
            val averageSQI = sqiBuffer.average()
            val isGood = averageSQI > PCG_SQI_GOOD_THRESHOLD

            goodBuffer.add(isGood)

            if (goodBuffer.size == PCG_SQI_HYSTERESIS_COUNT) {
                // Hysteresis: the state turns bad only when all buffered results are bad, and good only when all are good

                if (!isGood && good)
                    if (goodBuffer.none { it }) good = false

                if (isGood && !good)
                    if (goodBuffer.all { it }) good = true
            }
        }

    }


}
