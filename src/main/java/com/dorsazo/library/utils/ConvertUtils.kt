package com.dorsazo.library.utils

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ConvertUtils {

    /** Upper-case hex, one space between bytes: [0x01, 0xAB] gives "01 AB". */
    fun byteArrayToHex(bytes: ByteArray): String = bytes.joinToString(" ") { String.format("%02X", it) }

    fun fileToByteArray(file: File): ByteArray = file.readBytes()

    /** Two bytes per sample, low byte first, as in a 16-bit PCM WAV file. */
    fun shortArrayToByteArrayLittleEndian(shorts: ShortArray): ByteArray {
        val buffer = ByteBuffer.allocate(shorts.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.asShortBuffer().put(shorts)
        return buffer.array()
    }
}
