/*
 * Converts between byte arrays and shorts stored as little-endian byte pairs.
 */
package com.dorsazo.ekoconnect.recording.util

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun ByteArray.toShortArray(): ShortArray {
    val numShorts = this.size / 2
    val shortVal = ShortArray(numShorts)

    for (i in 0 until numShorts) {
        // The low byte is read unsigned and the high byte signed, so bytes FF FF give 255 + (-256)
        // = -1, and an odd trailing byte is dropped.
        val a = this[i * 2].toUByte().toInt() + (this[i * 2 + 1].toInt() shl 8)
        shortVal[i] = a.toShort()
    }

    return shortVal
}

internal fun ShortArray.toByteArray(): ByteArray {
    val result = ByteArray(this.size * 2)
    ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(this)
    return result
}
