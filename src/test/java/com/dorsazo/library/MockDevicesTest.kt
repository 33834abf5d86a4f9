package com.dorsazo.library

import com.dorsazo.library.LibraryTestSupport.waitUntil
import com.dorsazo.library.device.mock.MockEDDuo3Device
import com.dorsazo.library.interfaces.EDStreamingDataCallback
import com.dorsazo.library.models.StreamingData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt

/** L7: a mock Duo 3 plays its bundled recordings as three-lead streaming data, its ECG of normal size after the device gain. */
class MockDevicesTest : LibraryTest() {

    private fun wavSamples(resource: Int): ShortArray {
        val bytes = LibraryTestSupport.app.resources.openRawResource(resource).readBytes()
        val samples = ByteBuffer.wrap(bytes, 44, bytes.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(samples.remaining()).also { samples.get(it) }
    }

    @Test
    fun duo3MockStreamsItsFilteredRecordings() {
        LibraryTestSupport.libCore()
        val device = MockEDDuo3Device(LibraryTestSupport.app)
        device.connect(filtered = true)
        waitUntil { device.isConnected() }
        waitUntil { device.streamingDataFlow?.value != null }

        val pcg = wavSamples(R.raw.filteredtemp_record_audio)
        val lead1 = wavSamples(R.raw.filteredtemp_record_ecg)
        val lead2 = wavSamples(R.raw.filteredtemp_record_ecg_lead2)
        val first = device.streamingDataFlow!!.value!!
        // The sound is silent between beats, so the chunk is found by its sound and lead 1 together.
        val chunk = (0 until pcg.size / 32).indexOfFirst { c ->
            pcg.copyOfRange(c * 32, c * 32 + 32).contentEquals(first.filteredAudio) && lead1.copyOfRange(c * 4, c * 4 + 4).contentEquals(first.filteredEcgLeadOne)
        }
        assertTrue(chunk >= 0)
        assertArrayEquals(lead2.copyOfRange(chunk * 4, chunk * 4 + 4), first.filteredEcgLeadTwo)
        assertArrayEquals(ShortArray(4) { (lead1[chunk * 4 + it] - lead2[chunk * 4 + it]).toShort() }, first.filteredEcgLeadThree)
        assertEquals(true, first.skinContact)
    }

    @Test
    fun duo3MockStreamsAnEcgOfNormalSizeAfterTheDeviceGain() {
        LibraryTestSupport.libCore()
        val device = MockEDDuo3Device(LibraryTestSupport.app)
        device.connect()
        waitUntil { device.isConnected() }
        val ecg = java.util.concurrent.ConcurrentLinkedQueue<Short>() // filled on the library's thread
        device.addStreamingDataCallback(object : EDStreamingDataCallback {
            override fun onStreamingData(data: StreamingData) { ecg.addAll(data.filteredEcgLeadOne!!.toList() + data.filteredEcgLeadTwo!!.toList()) }
        })
        waitUntil(10000) { ecg.size >= 2 * 1450 }

        // After the 1 mV reference pulse and the filters' start, the DUO 3's gain gives 9400 counts
        // a millivolt: QRS peaks of about 1 mV, none at the rails, and an rms well under 1 mV.
        val settled = ecg.toList().drop(2 * 250)
        val peak = settled.maxOf { abs(it.toInt()) }
        val rms = sqrt(settled.sumOf { it.toDouble() * it } / settled.size)
        assertTrue("peak $peak", peak in 4700..28200)
        assertTrue("rms $rms", rms < 4700)
    }
}
