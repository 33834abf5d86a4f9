/*
 * Streams the base class's encoded audio to a Core 2 device. Each streamAudioToDevice call
 * launches a coroutine that encodes up to four chunks and writes each one as its own 17-byte
 * packet through device.writeADPCM. The reset flag and sequence counter belong to the base class,
 * so numbering carries on across calls.
 */
package com.dorsazo.library.adpcm

import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.device.EDDevice
import kotlinx.coroutines.launch
import timber.log.Timber

class EkoCore2AudioStreamer(val device: EDDevice) : EkoDeviceAudioStreamer() {

    init {
        when (device.type) {
            EDBLEDeviceType.CORE2, EDBLEDeviceType.CORE2_DFU -> { }
            EDBLEDeviceType.DUO_3, EDBLEDeviceType.DUO_3_DFU -> { }
            else -> { }
        }
        Timber.tag(TAG).d("initialized")
    }

    override fun streamAudioToDevice() {
        scope.launch{
            for (i in 0 until PLAYBACK_PACKET_COUNT) {
                val encodedADPCM = encodeOneADPCMPacket()
                // An empty chunk means the file is at its end or no reader is set, and the rest of
                // this batch is dropped.
                if (encodedADPCM.isEmpty()) {
                    return@launch
                }
                val adpcm = ByteArray(PLAYBACK_PACKET_SIZE)
                if(reset){
                    adpcm[0] = 0x80.toByte()
                    reset = false
                }
                // The low four bits carry the sequence number 0 to 15, and bit 0x80 marks the
                // first packet after a reset. For example, a reset with sequence 3 gives 0x83.
                adpcm[0] = (adpcm[0].toInt() or sequenceNumber.toInt()).toByte() // half sequence
                System.arraycopy(encodedADPCM, 0, adpcm, 1, ADPCM_SIZE)
                if (!device.writeADPCM(adpcm)) {
                    Timber.tag(TAG).e("Error streaming audio to Core 2. No characteristic on device.")
                }
                sequenceNumber = ((sequenceNumber + 1) % 16).toShort()
            }
        }
    }

    companion object {
        val TAG = EkoCore2AudioStreamer::class.java.simpleName
        private const val PLAYBACK_PACKET_COUNT = 4
        private const val PLAYBACK_PACKET_SIZE = 17
    }

}
