/*
 * Reads a file as little-endian signed 16-bit samples, two bytes at a time from the current file
 * pointer.
 */
@file:JvmName("FileUtilsKt")

package com.dorsazo.library.utils

import java.io.IOException
import java.io.RandomAccessFile

@Throws(IOException::class)
fun RandomAccessFile.getShorts(): Array<Short> {

        var short : Short
        // Sample count is file length divided by 2, so an odd trailing byte is never read.
        var shortArray = ShortArray(this.length().toInt() / 2)
        for(i in 0 until shortArray.size){
                val bytes = ByteArray(2)
                this.read(bytes)
                short = bitwiseConversion(bytes).toShort()
                if (short > Short.MAX_VALUE) {
                        short = Short.MAX_VALUE
                }
                if (short < Short.MIN_VALUE) {
                        short = Short.MIN_VALUE
                }
                shortArray[i] = short
        }
        return shortArray.toTypedArray()
}

fun bitwiseConversion(array: ByteArray): Int {
        val byte0 = array[0]
        val byte1 = array[1]
        // Low byte first: 0x34, 0x12 gives 0x1234; 0xFF, 0xFF gives -1 after toShort.
        val signedInt: Int = (byte0.toInt() and 0xFF) or (byte1.toInt() shl 0x08 and 0xFF00)
        return signedInt.toShort().toInt()
}
