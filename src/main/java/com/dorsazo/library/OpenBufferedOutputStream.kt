package com.dorsazo.library

import java.io.BufferedOutputStream
import java.io.OutputStream

/**
 * A BufferedOutputStream whose buffer can be read back. Flushing writes the buffered bytes out
 * but leaves them in [buffer], so content shorter than the buffer can still be parsed afterwards.
 */
class OpenBufferedOutputStream(out: OutputStream) : BufferedOutputStream(out) {
    val buffer: ByteArray
        get() = buf
}
