package com.dorsazo.library.utils

import java.io.File
import java.io.FileOutputStream

/**
 * FileOutputStream that leaves some space at the beginning of the file, to be filled with WAV header later on
 *
 * @param file File
 */
class WavFileOutputStream(file: File):FileOutputStream(file) {
    init {
        if (file.canWrite()) {
            // 44 bytes is the size of a canonical PCM WAV header, so audio written next starts at
            // offset 44.
            for (i in 0 until 44) {
                this.write(0)
            } // Write out an empty header to be filled in later.
        }
    }
}
