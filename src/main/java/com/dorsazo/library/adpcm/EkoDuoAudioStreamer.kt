/*
 * Streams encoded audio to a Duo device, writing up to four packets per streamAudioToDevice call,
 * each with its own writeADPCM call.
 */
package com.dorsazo.library.adpcm

import android.util.Log
import com.dorsazo.library.device.EDDevice
import kotlinx.coroutines.launch

/**
 * An EkoDeviceAudioStreamer specific to a Duo device.
 */
class EkoDuoAudioStreamer(val device: EDDevice) : EkoDeviceAudioStreamer() {

    override fun streamAudioToDevice() {
        scope.launch {
            // Up to 4 packets of 20 bytes, the ADPCM data starting at offset 4
            for (i in 0 until 4) {
                val adpcmPacket = encodeOneADPCMPacket()
                if (adpcmPacket.isEmpty()) {
                    return@launch
                }
                val packet = ByteArray(20)
                if(reset) {
                    packet[0] = 0x80.toByte()
                    reset = false
                }
                // Only byte 0 is a header, holding the sequence number, plus 0x80 after a reset.
                // Bytes 1 to 3 stay zero.
                packet[0] = (packet[0].toInt() or sequenceNumber.toInt()).toByte() // half sequence
                System.arraycopy(adpcmPacket, 0, packet, 4, ADPCM_SIZE)
                if (!device.writeADPCM(packet)) {
                    Log.e(this::class.simpleName, "Error streaming audio to Duo. No characteristic on device.")
                }
                // The counter advances even when the write fails, and it wraps from 15 to 0.
                sequenceNumber = ((sequenceNumber + 1) % 16).toShort()
            }
        }
    }

}
