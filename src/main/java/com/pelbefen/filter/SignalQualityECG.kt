/*
 * Keeps a separate good/bad quality state for ECG leads 1 and 2, driven by a stream of SQI values.
 * Each lead has its own SQI queue, verdict queue and state flag. setEcgSqi feeds these and
 * getEcgGoodState reads the flag. Any lead number other than 1 or 2 throws
 * IllegalArgumentException.
 */
package com.pelbefen.filter

class SignalQualityECG {
    private val ecgSQIBuffer = LimitedQueue<Double>(ECG_SQI_BUFFER_SIZE)
    private val ecgGoodBuffer = LimitedQueue<Boolean>(ECG_SQI_HYSTERESIS_COUNT)
    private var ecgGood = false
    private val ecgLead2SQIBuffer = LimitedQueue<Double>(ECG_SQI_BUFFER_SIZE)
    private val ecgLead2GoodBuffer = LimitedQueue<Boolean>(ECG_SQI_HYSTERESIS_COUNT)
    private var ecgLead2Good = false

    companion object {
        const val ECG_SQI_BUFFER_SIZE = 5
        /**
         * An average must be strictly above 0.79 to count as good, so an average of exactly 0.79
         * is bad.
         */
        const val ECG_SQI_GOOD_THRESHOLD = 0.79
        const val ECG_SQI_HYSTERESIS_COUNT = 3
    }

    /**
     * Both leads restart as bad with empty queues, so each lead must refill its queues before it
     * can turn good again.
     */
    fun reset() {
        ecgSQIBuffer.clear()
        ecgGoodBuffer.clear()
        ecgGood = false
        ecgLead2SQIBuffer.clear()
        ecgLead2GoodBuffer.clear()
        ecgLead2Good = false
    }

    fun getEcgGoodState(lead: Int): Boolean {
        return when (lead) {
            1 -> ecgGood
            2 -> ecgLead2Good
            else -> throw IllegalArgumentException("Invalid lead: $lead")
        }
    }

    fun setEcgSqi(lead: Int, value: Double) {
        // Use appropriate queues based on lead value
        val sqiBuffer = when (lead) {
            1 -> ecgSQIBuffer
            2 -> ecgLead2SQIBuffer
            else -> throw IllegalArgumentException("Invalid lead: $lead")
        }

        val goodBuffer = when (lead) {
            1 -> ecgGoodBuffer
            2 -> ecgLead2GoodBuffer
            else -> throw IllegalArgumentException("Invalid lead: $lead")
        }

        sqiBuffer.add(value)

        // No average or verdict is formed until the SQI queue reports full.
        if (sqiBuffer.isFull) {
            val averageSQI = sqiBuffer.average()
            val isGood = averageSQI > ECG_SQI_GOOD_THRESHOLD

            println("ECG SQI for lead $lead: $averageSQI, good: $isGood")

            goodBuffer.add(isGood)

            // The state can change only once the verdict queue is full. A newest verdict that
            // already matches the current state changes nothing.
            if (goodBuffer.isFull) {
                // Hysteresis: the state turns bad only when all buffered results are bad, and good only when all are good

                if (!isGood && getEcgGoodState(lead) && goodBuffer.none { it }) {
                    setEcgGoodState(lead, false)
                }

                if (isGood && !getEcgGoodState(lead) && goodBuffer.all { it }) {
                    setEcgGoodState(lead, true)
                }
            }
        }
    }

    private fun setEcgGoodState(lead: Int, state: Boolean) {
        when (lead) {
            1 -> ecgGood = state
            2 -> ecgLead2Good = state
            else -> throw IllegalArgumentException("Invalid lead: $lead")
        }
    }


}
