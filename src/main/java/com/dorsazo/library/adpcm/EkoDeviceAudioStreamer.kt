/*
 * Holds the shared machinery for streaming a 16-bit PCM WAV file to a device as ADPCM. Setting
 * file opens a reader past the header and resets the encoder and the sequence counter.
 * startStreaming marks playback as playing and sends a first batch, and each onAudioRequest sends
 * another batch while playing. Subclasses implement streamAudioToDevice by pulling 16-byte chunks
 * from encodeOneADPCMPacket and framing them with reset and sequenceNumber.
 */
package com.dorsazo.library.adpcm

import com.dorsazo.library.EDLibEncoder
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

abstract class EkoDeviceAudioStreamer {

    protected val scope = CoroutineScope(Dispatchers.Main.immediate)

    private val encoder: EDLibEncoder = EDLibEncoder()

    companion object {
        val TAG = Companion::class.simpleName
        const val ADPCM_SIZE = 16
    }

    var file: File? = null
        set(value) {
            field = value
            sequenceNumber = 0
            encoder.initialize()
            val previousReader = fileReader
            // The old reader is closed only after the new one is assigned, and assigning it also
            // runs the header skip in the fileReader setter.
            fileReader = RandomAccessFile(value, "r")
            previousReader?.close()
        }

    var playbackState: PlaybackState = PlaybackState.NOT_STARTED
        private set

    enum class PlaybackState {
        NOT_STARTED, PLAYING, PAUSED
    }

    private var fileReader: RandomAccessFile? = null
        set(value) {
            field = value
            // Skip the 44-byte WAV header
            value?.read(ByteArray(44), 0, 44)
        }

    init {
        encoder.initialize()
    }

    protected var sequenceNumber : Short = 0

    fun seek(position: Int) {
        // Each unit of position is one 16-bit sample after the 44-byte header. For example,
        // seek(100) moves to byte 244.
        fileReader?.seek(((position * 2) + 44).toLong())
    }

    fun pause() {
        playbackState = PlaybackState.PAUSED
    }

    fun startStreaming() {
        reset = true
        playbackState = PlaybackState.PLAYING
        streamAudioToDevice()
    }

    fun stopStreaming() {
        if (playbackState == PlaybackState.PLAYING) {
            seek(0)
            playbackState = PlaybackState.NOT_STARTED
        }
    }

    fun resume() {
        startStreaming()
    }

    fun resumeAt(bytePosition: Int) {
        seek(bytePosition)
        startStreaming()
    }

    protected var reset = true

    fun onAudioRequest(payload: ByteArray) {
        if (payload.isEmpty()) {
            return
        }
        // pause and stopStreaming only change the state, so any later requests are ignored here.
        if (this.playbackState != PlaybackState.PLAYING) {
            return
        }
        val flag = payload[0].toInt()
        // Bit 0x40 in the request's first byte asks for a restart. The next packet then carries
        // the reset mark, and the encoder starts again from fresh state.
        if ((flag and 0x40) == 0x40) {
            reset = true
            encoder.initialize()
        }
        streamAudioToDevice()
    }

    abstract fun streamAudioToDevice();

    private fun bitwiseConversion(bytes: ByteArray): Int {
        // Reads two bytes as a little-endian signed 16-bit sample. For example, 0x34, 0x12 gives
        // 4660, and 0x00, 0x80 gives -32768.
        return (((bytes[1].toInt() and 0xFF) shl 8) or (bytes[0].toInt() and 0xFF)).toShort().toInt()
    }

    @Throws(IOException::class)
    protected fun encodeOneADPCMPacket(): ByteArray {
        val convertedShorts = IntArray(32)
        val rawBytes = ByteArray(64)
        // The 64 bytes hold 32 samples. End of file returns an empty array, and a short read
        // leaves the remaining samples zero.
        if (fileReader == null || fileReader!!.read(rawBytes) == -1) {
            return ByteArray(0)
        }
        for (i in convertedShorts.indices) {
            val value = bitwiseConversion(rawBytes.copyOfRange((i * 2), (i * 2) + 2))
            convertedShorts[i] = if (value > Short.MAX_VALUE) {
                Short.MAX_VALUE.toInt()
            } else if (value < Short.MIN_VALUE) {
                Short.MIN_VALUE.toInt()
            } else {
                value
            }
        }
        return encoder.encode(convertedShorts)
    }

}
