/*
 * Holds the ADPCM states of the PCG channel and two ECG channels and serializes them as a
 * big-endian header placed before a payload.
 */
package com.dorsazo.library.models

import com.pelbefen.filter.ADPCM
import java.nio.ByteBuffer
import java.nio.ByteOrder

data class ADPCMStates(val pcgState: ADPCM, val ecgState: ADPCM, val ecg2State: ADPCM) {
    companion object {
        // Three channel states, each a predicted sample and a step size index as 4-byte ints.
        const val BYTES = 3 * 4 * 2
    }

    fun getLoadedArray(payload: ByteArray): ByteArray {
        // A 100-byte payload gives a 124-byte buffer: 24 header bytes, then the payload.
        val byteBuffer = ByteBuffer.allocate(BYTES + payload.size)
        byteBuffer.order(ByteOrder.BIG_ENDIAN)
        byteBuffer.putInt(pcgState.getPredictedSample())
        byteBuffer.putInt(pcgState.getStepSizeIndex())
        byteBuffer.putInt(ecgState.getPredictedSample())
        byteBuffer.putInt(ecgState.getStepSizeIndex())
        byteBuffer.putInt(ecg2State.getPredictedSample())
        byteBuffer.putInt(ecg2State.getStepSizeIndex())
        // The payload follows six ints in the order PCG, ECG, ECG2, with each channel's predicted
        // sample before its step size index.
        byteBuffer.put(payload)
        byteBuffer.rewind()
        return byteBuffer.array()
    }

}
