package com.dorsazo.library.device.mock

import android.content.Context
import android.os.Handler
import com.dorsazo.library.ADPCMManager
import java.util.Timer
import java.util.TimerTask

/**
 * A [TimerTask] that emulates a stream and will emulate data Wav file data from [packetData]
 *
 * How to run:
 * 1. packetData array will be taken from the res/raw folder
 * 2. Call [start] to start emulating the data; 3. call [stop] to stop the emulation
 * 4. the callback [processCallback] will deliver the chunked data which can be used to interact with receiver
 * 5. [sequenceNumberCallback] will deliver the correct sequence number
 * 6. the [adpcmManager] just needed to be able to reset it
 */
internal class MockPacketDataRunnable(
    context: Context,
    resId: Int,
    private val adpcmManager: ADPCMManager?,
    /**
     * The size in bytes of a single packet
     */
    private val packetSize: Int,
    private val sequenceNumberCallback: (ByteArray) -> Byte,
    private val processCallback: (ByteArray) -> Unit,
) : TimerTask() {

    companion object {
        /**
         * Constant that defines the time in ms covered by a single chunk
         */
        private const val RATE = 8

        /**
         * Constant that defines how many chunks must be sent in one interval ([RATE] * [SAMPLES] ms)
         */
        private const val SAMPLES = 3
    }

    /**
     * A [Timer] that will run with a period of [RATE] * [SAMPLES] ms
     */
    private val timer = Timer(true)

    /**
     * The [Handler] that's needed to post the data onto main thread
     */
    private val handler: Handler = Handler(context.mainLooper)

    /**
     * [packetData] will be read from `res/raw/...` using [parsePacketCaptureToByteArray]
     */
    private var packetData: ByteArray? = parsePacketCaptureToByteArray(context, resId)

    /**
     * Keeps track of the index up to which the data is already read
     */
    private var index: Int = 0

    /**
     * The sequence number from the last time
     */
    private var lastSequenceNumber = -1

    /**
     * Parse the packet capture file from the resource to a byte array
     */
    private fun parsePacketCaptureToByteArray(context: Context, resId: Int): ByteArray? {
        val stream = context.resources.openRawResource(resId)
        return try {
            val bytes = stream.readBytes()
            stream.close()
            bytes
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns the sequence number that's expected next
     */
    private fun expectedSequenceNumber(): Int = (lastSequenceNumber + 1) % 16

    /**
     * Resets the management values, calls [ADPCMManager.setRendering] with true and
     * reset the [adpcmManager] through [ADPCMManager.resetForMocking]
     */
    private fun reset(clearIndex: Boolean) {
        if (clearIndex) {
            index = 0
        }
        adpcmManager?.isRendering = true
        adpcmManager?.resetForMocking()
        lastSequenceNumber = -1
    }

    /**
     *  Resets this instance and starts the [timer]
     */
    fun start() {
        reset(true)
        // The first run is immediate, then every 24 ms (8 * 3), and each run sends three 8 ms
        // packets. A TimerTask can be scheduled only once, so this instance cannot be started
        // again after stop.
        timer.schedule(this, 0, (RATE * SAMPLES).toLong())
    }

    /**
     * Stops the [timer]
     */
    fun stop() {
        // Blocks already posted to the handler still run after cancel.
        timer.cancel()
    }

    override fun run() {
        // The timer thread only posts. The packet loop, the state changes and both callbacks run
        // on the main looper, so index and lastSequenceNumber are only touched from that thread.
        handler.post {
            for (i in 1..SAMPLES) {
                // Only process data if there is data
                packetData?.let { data ->
                    if (index + packetSize > data.size) {
                        // Fewer than packetSize bytes are left, so the partial tail is dropped and
                        // playback loops from the start, using up this slot. For example, 1000
                        // bytes with packetSize 240 yields packets at 0, 240, 480 and 720, then
                        // restarts.
                        reset(true)
                    } else {
                        val packet = data.copyOfRange(index, index + packetSize)
                        val sequenceNumber = sequenceNumberCallback(packet)
                        // A gap in the 0..15 sequence resets the decoder but keeps the read
                        // position. The first packet after a reset is never checked.
                        if (lastSequenceNumber != -1 && expectedSequenceNumber() != sequenceNumber.toInt()) {
                            reset(false)
                        }
                        processCallback(packet)
                        index += packetSize
                        lastSequenceNumber = sequenceNumber.toInt()
                    }
                }
            }
        }
    }
}
