/*
 * Streams encoded audio to a Duo 3 device in batches instead of packet by packet. Each
 * streamAudioToDevice call fills up to four 17-byte packets into one buffer and sends them in a
 * single writeADPCM call. Each packet is one header byte followed by 16 ADPCM bytes.
 */
package com.dorsazo.library.adpcm

import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.device.EDDevice
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * An EkoDeviceAudioStreamer specific to the Duo 3.
 */
class EkoDuo3AudioStreamer(val device: EDDevice) : EkoDeviceAudioStreamer() {

    init {
        when (device.type) {
            EDBLEDeviceType.DUO_3, EDBLEDeviceType.DUO_3_DFU -> { }
            else -> { }
        }
        Timber.tag(TAG).d("initialized")
    }

    override fun streamAudioToDevice() {
        scope.launch {
            val adpcmPackets = ByteArray(PLAYBACK_PACKET_SIZE * PLAYBACK_PACKET_COUNT)
            var packetCount = 0

            for (i in 0 until PLAYBACK_PACKET_COUNT) {
                val encodedADPCM = encodeOneADPCMPacket()
                if (encodedADPCM.isEmpty()) {
                    // Stopping early still sends the packets that were already filled.
                    break
                }
                val offset = i * PLAYBACK_PACKET_SIZE
                if(reset){
                    adpcmPackets[offset] = 0x80.toByte()
                    reset = false
                }
                // The header holds the sequence number in its low four bits, ORed with 0x80 on the
                // first packet after a reset.
                adpcmPackets[offset] = (adpcmPackets[offset].toInt() or sequenceNumber.toInt()).toByte() // half sequence
                System.arraycopy(encodedADPCM, 0, adpcmPackets, offset + 1, ADPCM_SIZE)
                // The counter wraps from 15 back to 0, so five packets after sequence 13 end at 2.
                sequenceNumber = ((sequenceNumber + 1) % 16).toShort()
                ++packetCount
            }

            if (packetCount > 0) {
                // The write is trimmed to the filled packets, so three packets give 51 of the 68
                // bytes. Nothing is written when no packet was filled.
                val usedPackets = adpcmPackets.copyOfRange(0, packetCount * PLAYBACK_PACKET_SIZE)
                if (!device.writeADPCM(usedPackets)) {
                    Timber.tag(TAG).e("Error streaming audio to Duo 3. No characteristic on device.")
                }
            }
        }
    }

    companion object {
        val TAG = EkoDuo3AudioStreamer::class.java.simpleName
        private const val PLAYBACK_PACKET_COUNT = 4
        private const val PLAYBACK_PACKET_SIZE = 17
    }

}
