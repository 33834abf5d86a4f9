/*
 * Reads the standard 44-byte RIFF/WAVE header into a value object. extractWavInfo works on a
 * read-only little-endian copy, so the caller's buffer position is left alone. It takes the RIFF
 * chunk size at offset 4 and the fmt fields from offset 16, and stores the fmt subchunk size as
 * length.
 */
package com.dorsazo.library.utils

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class EDWavFileInfo (
    val size: Int,
    val length: Int,
    val format: Short,
    val channels: Short,
    val sampleRate: Int,
    val bitRate: Int,
    val bytesAcrossChannels: Short,
    val bitsPerSample: Short) {

    companion object {
        const val HEADER_SIZE = 44 // size of the wav header in bytes

        fun extractWavInfo(header: ByteBuffer): EDWavFileInfo {
            val dd = header.asReadOnlyBuffer()
            dd.rewind()

            dd.order(ByteOrder.LITTLE_ENDIAN)
            dd.position(4)
            val chunkSize = dd.int
            dd.position(16)

            val subchunk1Size = dd.int
            val format = dd.short
            val channels = dd.short
            val sampleRate = dd.int
            // Byte rate times 8 gives bits per second: 44100 Hz, stereo, 16-bit is 176400 bytes,
            // so 1411200.
            val byteRate = dd.int * 8
            val blockAlign = dd.short
            val bitsPerSample = dd.short

            return EDWavFileInfo(chunkSize,
                subchunk1Size,
                format,
                channels,
                sampleRate,
                byteRate,
                blockAlign,
                bitsPerSample)
        }
    }
}
