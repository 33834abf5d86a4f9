/*
 * Keeps one shared AuscultationManager in a file-level variable, created on the first getInstance
 * call; destroy only clears that reference, so the next getInstance builds a new one. Also
 * provides a bitwise CRC-16 with polynomial 0x1021.
 */
@file:JvmName("ExtensionsKt")

package com.dorsazo.library.utils

import com.pelbefen.filter.AuscultationManager

private var auscultationManagerInstance: AuscultationManager? = null

fun AuscultationManager.Companion.getInstance(): AuscultationManager {
    if (auscultationManagerInstance == null) {
        auscultationManagerInstance = AuscultationManager()
    }
    return auscultationManagerInstance!!
}

fun AuscultationManager.destroy() {
    auscultationManagerInstance = null
}

fun AuscultationManager.calculateCRC16CCITT(buffer: ByteArray, len: Int, start: UShort) : UShort {

    var crc : Int = start.toInt() and 0xFFFF
    for (j in 0 until len)
    {
        crc = crc xor (buffer[j].toInt() shl 8)
        for (i in 0 until 8) {
            crc = if ((crc and 0x8000) != 0) (crc shl 1) xor 0x1021 else crc shl 1
        }
    }
    return crc.toUShort()
}
