/*
 * Decodes variable-length packets for the ADPCM audio stream on top of ADPCMManager. Byte 0 holds
 * a packet type that getPacketLength maps to the frame length. Byte 1 is a header that packs a
 * four-bit sequence number with skin-contact and codec reset flags, and audio data starts at byte
 * 2. receivePacket passes that sequence number and offset to the inherited processPacket.
 */
package com.dorsazo.library

import com.dorsazo.library.device.EDDevice
import kotlin.experimental.or

import timber.log.Timber

class Duo3ADPCMManager(device: EDDevice) : ADPCMManager(device)
{
    override fun receivePacket(packet: ADPCMPacket)
    {
        // A header of 0xA7 gives sequence number 7 from the low nibble, with the skin-contact and
        // reset-response bits also set.
        val sequenceNumber = (packet.bytes[HEADER_BYTE].toInt().and(HEADER_SEQUENCE_NUMBER_BITS.toInt())).toByte()

        processPacket(
            packet = packet,
            seqNum = sequenceNumber,
            startIndex = ADPCM_BYTE
        )
    }

    override fun getPacketLength(packet: ADPCMPacket): Int
    {
        return when (packet.bytes[PACKET_TYPE_BYTE])
        {
            PACKET_TYPE_PCG_ECG.toByte() ->
                PACKET_TYPE_PCG_ECG_LEN

            PACKET_TYPE_PCG_ECG_ACCEL.toByte() ->
                PACKET_TYPE_PCG_ECG_ACCEL_LEN

            PACKET_TYPE_PCG_ECG_ACCEL_IMP_HR.toByte() ->
                PACKET_TYPE_PCG_ECG_ACCEL_IMP_HR_LEN

            else ->
            {
                Timber.tag(TAG).d("DUO 3 unknown packet type: ${packet.bytes[PACKET_TYPE_BYTE].toInt()}")

                // Any type other than 1, 2 or 3 is logged and yields a length of 0.
                return 0
            }
        }
    }

    override fun getSkinContact(packet: ByteArray): Boolean?
    {
        // Precondition: the array needs at least two bytes, because the header is read here
        // without a size check; the result is never null in this override.
        val header = packet[HEADER_BYTE]

        return header.toInt().and(HEADER_SKIN_CONTACT_BIT.toInt()).toByte() > 0
    }

    override fun isCodecResetResponse(packet: ByteArray): Boolean
    {
        // Two bytes are required because the header lives at index 1, not 0.
        if (packet.size < 2)
        {
            return false
        }

        val header = packet[HEADER_BYTE]

        return (header.toInt().and(HEADER_CODEC_RESET_BIT.toInt()) != 0)
    }

    override fun createCodecResetPacket(sequenceNumber: Byte): ByteArray
    {
        super.createCodecResetPacket(sequenceNumber)

        // HEADER_CODEC_RESET_REQUEST_BIT = 1
        return byteArrayOf(HEADER_CODEC_RESET_REQUEST_BIT.or(sequenceNumber))
    }

    companion object
    {
        const val TAG = "Duo3ADPCMManager"

        // packet types
        const val PACKET_TYPE_PCG_ECG = 1
        const val PACKET_TYPE_PCG_ECG_ACCEL = 2
        const val PACKET_TYPE_PCG_ECG_ACCEL_IMP_HR = 3

        // packet type lengths
        const val PACKET_TYPE_PCG_ECG_LEN = 22
        const val PACKET_TYPE_PCG_ECG_ACCEL_LEN = 28
        const val PACKET_TYPE_PCG_ECG_ACCEL_IMP_HR_LEN = 31

        // bytes
        const val PACKET_TYPE_BYTE = 0
        const val HEADER_BYTE = 1
        const val ADPCM_BYTE = 2

        // byte bits
        const val HEADER_SEQUENCE_NUMBER_BITS = 0b00001111.toByte() // 4 bits
        const val HEADER_CODEC_RESET_REQUEST_BIT = 0b01000000.toByte()
        const val HEADER_CODEC_RESET_BIT = 0b10000000.toByte()
        const val HEADER_SKIN_CONTACT_BIT = 0b00100000.toByte()
    }
}
