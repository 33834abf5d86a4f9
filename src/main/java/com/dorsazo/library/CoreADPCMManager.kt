/*
 * Decodes a 20-byte packet layout for the ADPCM audio stream on top of ADPCMManager. The codec
 * reset flag sits in byte 0, a four-bit sequence number in byte 1 and audio data from byte 4, and
 * receivePacket passes that number and offset to the inherited processPacket.
 */
package com.dorsazo.library

import com.dorsazo.library.device.EDDevice
import kotlin.experimental.and

class CoreADPCMManager(device: EDDevice) : ADPCMManager(device)
{
    /**
     * line coding length
     */
    override val packetLength: Int
        get() = PACKET_LENGTH

    override fun receivePacket(packet: ADPCMPacket)
    {
        // Masking byte 1 with 0x78 keeps bits 3–6 and clears the sign bit before widening, and the
        // shift leaves 0–15; for example 0x2A & 0x78 = 0x28, and 0x28 >> 3 = 5.
        val sequenceNumber =
            (packet.bytes[SEQUENCE_NUMBER_BYTE]
                .and(SEQUENCE_NUMBER_BITS))
                .toInt()
                .shr(3)
                .toByte()

        processPacket(
            packet = packet,
            seqNum = sequenceNumber,
            startIndex = ADPCM_BYTE
        )
    }

    override fun isCodecResetResponse(packet: ByteArray): Boolean
    {
        if (packet.size < 1)
        {
            return false
        }

        val header = packet[CODEC_RESET_BYTE]

        return (header.toInt().and(CODEC_RESET_BIT.toInt()) != 0)
    }

    override fun createCodecResetPacket(sequenceNumber: Byte): ByteArray
    {
        super.createCodecResetPacket(sequenceNumber)

        // CODEC_RESET_BIT = 1
        // sequence number = 0
        return CODEC_RESET_PACKET
    }

    override val packetAudioGain: Int
        get() = 1

    companion object
    {
        val TAG: String = CoreADPCMManager::class.java.simpleName

        // bytes
        const val CODEC_RESET_BYTE = 0
        const val SEQUENCE_NUMBER_BYTE = 1
        const val ADPCM_BYTE = 4

        // byte bits
        const val CODEC_RESET_BIT = 0b10000000.toByte()
        const val SEQUENCE_NUMBER_BITS = 0b01111000.toByte() // 4 bits

        // line coding length
        private const val PACKET_LENGTH = 20

        // createCodecResetPacket returns this array and ignores its sequenceNumber, so every call
        // hands back this same instance rather than a copy.
        val CODEC_RESET_PACKET = byteArrayOf(CODEC_RESET_BIT, 0, 0, 0)
    }
}
