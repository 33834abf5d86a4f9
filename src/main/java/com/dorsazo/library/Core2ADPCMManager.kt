/*
 * Decodes one packet layout for the ADPCM audio stream on top of ADPCMManager. receivePacket takes
 * the sequence number from the header byte and passes the packet to the inherited processPacket,
 * with audio data starting at byte 1. The codec reset methods read and build that same header
 * byte. Each packet is taken as 17 bytes long with a gain of 1.
 */
package com.dorsazo.library

import com.dorsazo.library.device.EDDevice
import kotlin.experimental.or

class Core2ADPCMManager(device: EDDevice) : ADPCMManager(device)
{
    override val packetLength: Int
        get() = PACKET_LENGTH

    override fun receivePacket(packet: ADPCMPacket)
    {
        // Keeps the low four bits of byte 0, giving 0–15; a header of 0x85 gives sequence number
        // 5.
        val sequenceNumber = (packet.bytes[HEADER_BYTE].toInt().and(HEADER_SEQUENCE_NUMBER_BITS.toInt())).toByte()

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

        val header = packet[HEADER_BYTE]

        // A response is flagged by bit 7 of the header, independent of the sequence bits.
        return (header.toInt().and(HEADER_CODEC_RESET_BIT.toInt()) != 0)
    }

    /**
     * Builds a single header byte with the request bit 6 ORed onto the sequence number, so
     * sequence 3 gives 0x43.
     */
    override fun createCodecResetPacket(sequenceNumber: Byte): ByteArray
    {
        super.createCodecResetPacket(sequenceNumber)

        // set header byte:
        // [ HEADER_CODEC_RESET_REQUEST_BIT = 1 ]
        return byteArrayOf(HEADER_CODEC_RESET_REQUEST_BIT.or(sequenceNumber))
    }

    override val packetAudioGain: Int
        get() = 1

    companion object
    {
        val TAG: String = Core2ADPCMManager::class.java.simpleName

        // line coding length
        private const val PACKET_LENGTH = 17

        // bytes
        const val HEADER_BYTE = 0
        const val ADPCM_BYTE = 1

        // byte bits, header
        const val HEADER_SEQUENCE_NUMBER_BITS = 0b00001111.toByte() // 4 bits
        const val HEADER_CODEC_RESET_REQUEST_BIT = 0b01000000.toByte()
        const val HEADER_CODEC_RESET_BIT = 0b10000000.toByte()
    }
}
