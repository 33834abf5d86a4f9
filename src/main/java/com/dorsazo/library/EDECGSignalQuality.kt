/*
 * Smooths per-sample ECG signal quality indices into a debounced good or not-good state for each
 * of three leads. Assigning a lead's SQI property feeds setEcgSqi. That method keeps a sliding
 * window of the last five values and judges each window average against 0.79. It flips the lead's
 * StateFlow only after two verdicts in a row agree against the current state. clearEcgBuffers
 * resets every window and state, which restarts the warm-up.
 */
package com.dorsazo.library

import com.dorsazo.library.device.enums.EDECGLead

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.apache.commons.collections4.queue.CircularFifoQueue

class EDECGSignalQuality
{
    // Holds the last five lead-1 SQI values; CircularFifoQueue drops the oldest on overflow, which
    // makes this a sliding window.
    private val ecgSQIBuffer = CircularFifoQueue<Float>(ECG_SQI_BUFFER_SIZE)
    // Holds the last two window verdicts for lead 1 and acts as the hysteresis before its state
    // may change.
    private val ecgGoodBuffer = CircularFifoQueue<Boolean>(ECG_SQI_HYSTERESIS_COUNT)

    private val _ecgGoodFlow = MutableStateFlow(false)
    val ecgGoodFlow = _ecgGoodFlow.asStateFlow()

    var ecgSQIValue: Float = 0f
        set(value) {
            field = value
            setEcgSqi(lead = EDECGLead.ECGLead1, value = value)
        }

    private val ecgLead2SQIBuffer = CircularFifoQueue<Float>(ECG_SQI_BUFFER_SIZE)
    private val ecgLead2GoodBuffer = CircularFifoQueue<Boolean>(ECG_SQI_HYSTERESIS_COUNT)

    private val _ecgLead2GoodFlow = MutableStateFlow(false)
    val ecgLead2GoodFlow = _ecgLead2GoodFlow.asStateFlow()

    var ecgLead2SQIValue: Float = 0f
        set(value) {
            field = value
            setEcgSqi(lead = EDECGLead.ECGLead2, value = value)
        }

    private val ecgLead3SQIBuffer = CircularFifoQueue<Float>(ECG_SQI_BUFFER_SIZE)
    private val ecgLead3GoodBuffer = CircularFifoQueue<Boolean>(ECG_SQI_HYSTERESIS_COUNT)

    private val _ecgLead3GoodFlow = MutableStateFlow(false)
    val ecgLead3GoodFlow = _ecgLead3GoodFlow.asStateFlow()

    var ecgLead3SQIValue: Float = 0f
        set(value) {
            field = value
            setEcgSqi(lead = EDECGLead.ECGLead3, value = value)
        }

    fun clearEcgBuffers()
    {
        // ECG lead 1
        ecgSQIBuffer.clear()
        ecgGoodBuffer.clear()
        // tryEmit on a MutableStateFlow always succeeds, so collectors see false at once unless
        // the state was already false.
        _ecgGoodFlow.tryEmit(false)

        // ECG lead 2
        ecgLead2SQIBuffer.clear()
        ecgLead2GoodBuffer.clear()
        _ecgLead2GoodFlow.tryEmit(false)

        // ECG lead 3
        ecgLead3SQIBuffer.clear()
        ecgLead3GoodBuffer.clear()
        _ecgLead3GoodFlow.tryEmit(false)
    }

    fun getEcgGoodState(lead: EDECGLead) = getEcgGoodFlow(lead).value

    fun getEcgGoodFlow(lead: EDECGLead) = when (lead)
    {
        EDECGLead.ECGLead1 -> ecgGoodFlow
        EDECGLead.ECGLead2 -> ecgLead2GoodFlow
        EDECGLead.ECGLead3 -> ecgLead3GoodFlow
    }

    private fun setEcgSqi(lead: EDECGLead, value: Float)
    {
        val sqiBuffer = when (lead)
        {
            EDECGLead.ECGLead1 -> ecgSQIBuffer
            EDECGLead.ECGLead2 -> ecgLead2SQIBuffer
            EDECGLead.ECGLead3 -> ecgLead3SQIBuffer
        }

        val goodBuffer = when (lead)
        {
            EDECGLead.ECGLead1 -> ecgGoodBuffer
            EDECGLead.ECGLead2 -> ecgLead2GoodBuffer
            EDECGLead.ECGLead3 -> ecgLead3GoodBuffer
        }

        sqiBuffer.add(value)

        // No verdict is made until five values are buffered; after that each new value yields one
        // verdict as the window slides.
        if (sqiBuffer.isAtFullCapacity)
        {
            val ecgSQIAverageValue = sqiBuffer.average()
            val isEcgSQIGood = (ecgSQIAverageValue > ECG_SQI_GOOD_THRESHOLD)

            goodBuffer.add(isEcgSQIGood)

            // From a cleared state the earliest change comes on the sixth value: the fifth value
            // gives the first verdict and the sixth gives the second.
            if (goodBuffer.isAtFullCapacity)
            {
                // Example with the state good: the window 0.9,0.9,0.9,0.5,0.5 averages 0.74,
                // giving [true,false], so the state stays good. One more 0.5 averages 0.66, giving
                // [false,false], which turns the state false.
                if (!isEcgSQIGood && getEcgGoodState(lead))
                {
                    // You have reached Captain Hysteresis and you are now under arrest!
                    // ECG is only marked not good once *all* the goodBuffer entries are false
                    if (goodBuffer.all { b -> !b })
                    {
                        setEcgGoodState(lead, false)
                    }
                }

                if (isEcgSQIGood && !getEcgGoodState(lead))
                {
                    // ECG is only marked good once *all* the goodBuffer entries are true
                    if (goodBuffer.all { b -> b })
                    {
                        setEcgGoodState(lead, true)
                    }
                }
            }
        }
    }

    private fun setEcgGoodState(lead: EDECGLead, state: Boolean)
    {
        when(lead)
        {
            EDECGLead.ECGLead1 -> _ecgGoodFlow.tryEmit(state)
            EDECGLead.ECGLead2 -> _ecgLead2GoodFlow.tryEmit(state)
            EDECGLead.ECGLead3 -> _ecgLead3GoodFlow.tryEmit(state)
        }
    }

    companion object
    {
        const val TAG = "EDECGSignalQuality"

        const val ECG_SQI_BUFFER_SIZE = 5
        // Sets how many verdicts in a row must agree before a lead's state changes.
        const val ECG_SQI_HYSTERESIS_COUNT = 2
        // The comparison is strict, so an average of exactly 0.79 counts as not good.
        const val ECG_SQI_GOOD_THRESHOLD = 0.79f

        const val LOG_LEAD1 = false
        const val LOG_LEAD2 = false
        const val LOG_LEAD3 = false
    }
}
