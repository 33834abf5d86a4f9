/*
 * Holds a mono 16-bit PCM WAV image in one byte array, made of a 44-byte header followed by a
 * fixed-size sample area sized at construction. Samples are appended in order through writeSample,
 * which advances index by two bytes and silently ignores writes once the area is full. getSample
 * and sampleCount read back what was written. The header is written once in init, so its size
 * fields always describe the full capacity, not the count actually written.
 */
package com.pelbefen.filter

import kotlin.math.ceil

/**
 * recordingLength is passed in seconds; init turns it into the data byte count, which caps the
 * bytes writeSample accepts and fills both size fields of the header.
 */
class WAVFile(internal val samplingRate: Int, internal var recordingLength: Int) {
    /**
     * Replaced in init; the empty array exists only until then.
     */
    private var data: ByteArray = ByteArray(0)
    /**
     * Count of sample bytes written so far, not samples; sampleCount halves it.
     */
    internal var index: Int = 0

    companion object {
        const val HEADER_SIZE = 44
        const val SAMPLE_SIZE = 2
    }

    init {
        require(samplingRate > 0)
        require(recordingLength > 0)
        // Two bytes per sample per second: 3 seconds at 8000 Hz gives 48000 data bytes and a
        // 48044-byte array.
        this.data = ByteArray(HEADER_SIZE + ceil(2.0 * recordingLength * samplingRate).toInt())
        // From here recordingLength is the byte capacity, so the header written next and the cap
        // in writeSample agree.
        this.recordingLength = data.size - HEADER_SIZE
        updateWAVHeader()
    }


    private fun updateWAVHeader() {
        val blockAlign = 2
        val numberOfChannels = 1
        val bitRate = 16
        // The RIFF size leaves out the 'RIFF' tag and this field itself, hence minus 8; 48000 data
        // bytes gives 48036.
        val chunkSize = HEADER_SIZE + recordingLength - 8
        val subchunk1Size = 16
        val audioFormat = 1
        val bytesPerFrame = numberOfChannels * blockAlign
        // Bytes per second for mono 16-bit audio: 8000 Hz gives 16000.
        val byteRate = samplingRate * numberOfChannels * bitRate / 8
        val subchunk2Size = recordingLength
        data[0] = 'R'.code.toByte()
        data[1] = 'I'.code.toByte()
        data[2] = 'F'.code.toByte()
        data[3] = 'F'.code.toByte()
        // Multi-byte header fields are stored little-endian, lowest byte first.
        data[4] = (chunkSize and 255).toByte()
        data[5] = (chunkSize shr 8 and 255).toByte()
        data[6] = (chunkSize shr 16 and 255).toByte()
        data[7] = (chunkSize shr 24 and 255).toByte()
        data[8] = 'W'.code.toByte()
        data[9] = 'A'.code.toByte()
        data[10] = 'V'.code.toByte()
        data[11] = 'E'.code.toByte()
        data[12] = 'f'.code.toByte()
        data[13] = 'm'.code.toByte()
        data[14] = 't'.code.toByte()
        data[15] = ' '.code.toByte()
        data[16] = (subchunk1Size and 255).toByte()
        data[17] = 0
        data[18] = 0
        data[19] = 0
        data[20] = (audioFormat and 255).toByte()
        data[21] = (audioFormat shr 8 and 255).toByte()
        data[22] = (numberOfChannels and 255).toByte()
        data[23] = (numberOfChannels shr 8 and 255).toByte()
        data[24] = (samplingRate and 255).toByte()
        data[25] = (samplingRate shr 8 and 255).toByte()
        data[26] = (samplingRate shr 16 and 255).toByte()
        data[27] = (samplingRate shr 24 and 255).toByte()
        data[28] = (byteRate and 255).toByte()
        data[29] = (byteRate shr 8 and 255).toByte()
        data[30] = (byteRate shr 16 and 255).toByte()
        data[31] = (byteRate shr 24 and 255).toByte()
        data[32] = (bytesPerFrame and 255).toByte()
        data[33] = (bytesPerFrame shr 8 and 255).toByte()
        data[34] = (bitRate and 255).toByte()
        data[35] = (bitRate shr 8 and 255).toByte()
        data[36] = 'd'.code.toByte()
        data[37] = 'a'.code.toByte()
        data[38] = 't'.code.toByte()
        data[39] = 'a'.code.toByte()
        data[40] = (subchunk2Size and 255).toByte()
        data[41] = (subchunk2Size shr 8 and 255).toByte()
        data[42] = (subchunk2Size shr 16 and 255).toByte()
        data[43] = subchunk2Size.ushr(24).toByte()
    }

    fun writeSample(sample: Short) {
        // Past capacity the sample is dropped with no error, so callers must track fullness
        // themselves.
        if (index >= recordingLength) {
            return
        }
        data[HEADER_SIZE + index] = (sample.toInt() and 255).toByte()
        data[HEADER_SIZE + index + 1] = (sample.toInt() shr 8 and 255).toByte()
        index += 2
    }

    fun getSample(index: Int): Int {
        require(index < this.index)
        // The low byte is masked but the high byte keeps its sign, so the result is a signed
        // 16-bit value: bytes 0xFF, 0xFF give 255 or -256, which is -1.
        return (data[HEADER_SIZE + 2 * index].toInt() and 255) or (data[HEADER_SIZE + 2 * index + 1].toInt() shl 8)
    }

    val sampleCount: Int
        get() = index / 2

    fun isFileFormatValid(): Boolean {
        // True only when the sample area has been filled exactly to capacity.
        return data.size >= HEADER_SIZE && index == recordingLength
    }
}
