/*
 * Feeds ADPCM packets that EDLibEncoder makes from a known tone into a Core2ADPCMManager and
 * checks, through a registered streaming callback, that each accepted packet yields StreamingData
 * close to the tone. The tone is 1280 samples, 40 packets of 32, with 20 samples per period and an
 * amplitude of 8000. A second test skips a sequence number to show packets dropped until one
 * arrives with the reset flag. A third hands StreamingData to handleStreamingData with a proxy
 * listener and checks that each byte array reaches the callback of its kind. Encoder and decoder
 * state must start together, so each decoding test initialises the encoder before its first
 * packet.
 */
package com.dorsazo.library

import com.dorsazo.library.device.EDCore2Device
import com.dorsazo.library.device.handleStreamingData
import com.dorsazo.library.interfaces.EDPeripheralOutputDataPointListener
import com.dorsazo.library.interfaces.EDStreamingDataCallback
import com.dorsazo.library.models.StreamingData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.lang.reflect.Proxy
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** L2: Core 2 ADPCM packets, as EDLibEncoder writes them, are decoded, filtered and published. */
class AdpcmDecodeTest : LibraryTest() {
    private lateinit var manager: Core2ADPCMManager
    private val received = mutableListOf<StreamingData>()
    private val encoder = EDLibEncoder()
    /** A 200 Hz tone at 4 kHz, 32 samples a packet. */
    private val tone = IntArray(32 * 40) { (8000 * sin(2 * PI * 200 * it / 4000.0)).toInt() }

    @Before
    fun setUp() {
        LibraryTestSupport.libCore()
        manager = Core2ADPCMManager(EDCore2Device(LibraryTestSupport.app))
        manager.streamingDataCallbacks.add(object : EDStreamingDataCallback {
            override fun onStreamingData(data: StreamingData) { received += data }
        })
    }

    /** Packet n: header (codec reset flag, sequence number) and the next 32 samples as 16 bytes. */
    private fun packet(n: Int, sequence: Int = n % 16, reset: Boolean = n == 0): ADPCMPacket {
        val adpcm = encoder.encode(tone.copyOfRange(32 * n, 32 * n + 32))
        // The header byte ORs the sequence with 0x80 for a reset. packet(0) gives 0x80, and
        // packet(17) gives 0x01 because sequences wrap at 16.
        return ADPCMPacket(byteArrayOf((sequence or if (reset) 0x80 else 0).toByte()) + adpcm)
    }

    @Test
    fun packetsAreDecodedBackToTheSignalAndFiltered() {
        encoder.initialize()
        repeat(40) { manager.receivePacket(packet(it)) }

        assertEquals(40, received.size)
        val decoded = received.flatMap { it.unfilteredAudio!!.toList() }
        // After the first packet, while the decoder's step size grows, it follows the tone closely.
        val error = (32 until decoded.size).maxOf { abs(decoded[it] - tone[it]) }
        assertTrue("ADPCM error $error", error < 500)
        // Each sample becomes two bytes in the byte form.
        assertEquals(received.last().unfilteredAudio!!.size * 2, received.last().unfilteredAudioBytes!!.size)
        assertTrue(received.last().filteredAudio!!.any { it != 0.toShort() })
    }

    @Test
    fun aSequenceGapDropsPacketsUntilTheNextCodecReset() {
        encoder.initialize()
        manager.receivePacket(packet(0))
        manager.receivePacket(packet(1))
        // Packet 2 is skipped, so 3 is out of sequence; 3 and 4 are dropped, and the manager
        // counts one miss and one reset sent.
        manager.receivePacket(packet(3))
        manager.receivePacket(packet(4))
        assertEquals(2, received.size)
        assertTrue(manager.getStats(), manager.getStats().contains("missedPackets=1\ncodecResetSent=1"))

        // The device answers with a codec reset packet, after which decoding resumes.
        encoder.initialize()
        // The reset flag on a non-zero sequence restarts decoding in step with the freshly
        // initialised encoder; packets 5 and 6 bring the count to 4.
        manager.receivePacket(packet(5, reset = true))
        manager.receivePacket(packet(6))
        assertEquals(4, received.size)
    }

    @Test
    fun publishedBytesReachTheListenerCallbacksOfTheirKind() {
        val core = LibraryTestSupport.libCore()
        val bytes = mutableMapOf<String, ByteArray>()
        // The proxy stores the first ByteArray argument under the called method's name and returns
        // null for every call.
        core.outputDataPointListener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EDPeripheralOutputDataPointListener::class.java)) { _, method, args ->
            (args?.firstOrNull() as? ByteArray)?.let { bytes[method.name] = it }
            null
        } as EDPeripheralOutputDataPointListener
        try {
            handleStreamingData(EDCore2Device(LibraryTestSupport.app), StreamingData(filteredAudioBytes = byteArrayOf(1), unfilteredAudioBytes = byteArrayOf(2),
                filteredEcgLeadOneBytes = byteArrayOf(3), unfilteredEcgLeadOneBytes = byteArrayOf(4)))
        } finally {
            // Cleared in finally, so a failing call cannot leave the proxy on the shared core.
            core.outputDataPointListener = null
        }
        assertArrayEquals(byteArrayOf(1), bytes["deviceOutputtedFilteredAudioByte"])
        assertArrayEquals(byteArrayOf(2), bytes["deviceOutputtedUnfilteredAudioByte"])
        assertArrayEquals(byteArrayOf(3), bytes["deviceOutputtedFilteredECGByte"])
        assertArrayEquals(byteArrayOf(4), bytes["deviceOutputtedUnfilteredECGByte"])
    }
}
