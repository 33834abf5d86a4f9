package com.dorsazo.library

import android.app.Application
import com.dorsazo.library.LibraryTestSupport.waitUntil
import com.dorsazo.library.device.mock.MockEDDuo3Device
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** L7: a mock Duo 3 plays its bundled recordings as three-lead streaming data. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MockDevicesTest {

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
        val chunk = pcg.indices.windowed(32, 32).indexOfFirst { w -> w.map { pcg[it] } == first.filteredAudio!!.toList() }
        assertTrue(chunk >= 0)
        assertArrayEquals(lead1.copyOfRange(chunk * 4, chunk * 4 + 4), first.filteredEcgLeadOne)
        assertArrayEquals(lead2.copyOfRange(chunk * 4, chunk * 4 + 4), first.filteredEcgLeadTwo)
        assertArrayEquals(ShortArray(4) { (lead1[chunk * 4 + it] - lead2[chunk * 4 + it]).toShort() }, first.filteredEcgLeadThree)
        assertEquals(true, first.skinContact)
    }
}
