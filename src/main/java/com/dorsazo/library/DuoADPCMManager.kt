/*
 * Decodes a 20-byte packet layout for the ADPCM audio stream on top of ADPCMManager. Byte 0
 * carries both the codec reset flag in bit 7 and a four-bit sequence number, and audio data starts
 * at byte 2; receivePacket hands both values to the inherited processPacket.
 */
package com.dorsazo.library

import com.dorsazo.library.device.EDDevice
import kotlin.experimental.and
import kotlin.experimental.or

class DuoADPCMManager(device: EDDevice) : ADPCMManager(device)
{
    /**
     * line coding length
     */
    override val packetLength: Int
        get() = PACKET_LENGTH

    override fun receivePacket(packet: ADPCMPacket)
    {
        // Keeps the low nibble of byte 0, giving 0–15 whether or not the reset bit is set.
        val sequenceNumber = (packet.bytes[SEQUENCE_NUMBER_BYTE].and(SEQUENCE_NUMBER_BITS)).toByte()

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

        // CODEC_RESET_BIT = 1, sequence number in the low bits
        return CODEC_RESET_PACKET
            .copyOf()
            .also { packet ->

                packet[SEQUENCE_NUMBER_BYTE] = (packet[SEQUENCE_NUMBER_BYTE].or(sequenceNumber))
            }
    }

    override val packetAudioGain: Int
        get() = 1

    companion object
    {
        // bytes
        const val CODEC_RESET_BYTE = 0
        const val SEQUENCE_NUMBER_BYTE = 0
        const val ADPCM_BYTE = 2

        // byte bits
        const val CODEC_RESET_BIT = 0b10000000.toByte()
        const val SEQUENCE_NUMBER_BITS = 0b00001111.toByte() // 4 bits

        // line coding length
        private const val PACKET_LENGTH = 20

        // createCodecResetPacket copies this template before ORing in the sequence number, so the
        // template stays 0x80,0,0,0; sequence 5 yields 0x85,0,0,0.
        val CODEC_RESET_PACKET = byteArrayOf(CODEC_RESET_BIT, 0, 0, 0)
    }
}
