package com.dorsazo.library

import com.dorsazo.library.LibraryTestSupport.waitUntil
import com.dorsazo.library.device.EDDuo3Device
import com.dorsazo.library.device.mock.MockEDCore2Device
import com.dorsazo.library.interfaces.EDStartRecordingListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** L5: a recording of the streamed audio ends on its own after the set time as WAV files. */
class RecordingTest : LibraryTest() {

    private class Listener : EDStartRecordingListener {
        val events = mutableListOf<String>()
        var files: List<File?> = emptyList()
        override fun noStreamFromDevice() { events += "noStream" }
        override fun onInvalidInputTime() { events += "invalidTime" }
        override fun recordedAudioCurrentlyStreamingToDevice() { events += "streamingToDevice" }
        override fun onRecordTimeEnd(a: File?, b: File?, c: File?, d: File?, e: File?, f: File?, g: File?, h: File?, i: File?, j: File?) {
            events += "end"; files = listOf(a, b, c, d, e, f, g, h, i, j)
        }
        override fun onDataLoss(a: File?, b: File?, c: File?, d: File?, e: File?, f: File?, g: File?, h: File?, i: File?, j: File?) { events += "dataLoss" }
        override fun onError(e: Exception?) { events += "error" }
    }

    @Test
    fun recordsStreamedAudioToWavFiles() {
        val core = LibraryTestSupport.libCore()
        val device = MockEDCore2Device(LibraryTestSupport.app)
        val listener = Listener()
        // Refused while the device is not streaming, and for a duration of 0.
        assertFalse(device.startRecording(1f, listener))
        core.connect(device)
        waitUntil { device.isConnected() }
        assertTrue(device.startStreamingFromDevice())
        assertFalse(device.startRecording(0f, listener))
        assertEquals(listOf("noStream", "invalidTime"), listener.events)

        assertTrue(device.startRecording(1f, listener))
        waitUntil(10000) { listener.events.size == 3 }
        assertEquals("end", listener.events.last())

        val filtered = listener.files[0]!!.readBytes()
        val header = ByteBuffer.wrap(filtered).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(filtered, 0, 4))
        assertEquals("WAVE", String(filtered, 8, 4))
        assertEquals(filtered.size - 8, header.getInt(4))
        assertEquals(4000, header.getInt(24))
        assertEquals(filtered.size - 44, header.getInt(40))
        assertTrue(filtered.size > 44 + 4000)
        // The unfiltered file starts with the 2 s of audio buffered before the recording began.
        assertTrue(listener.files[4]!!.length() > filtered.size)
        assertFalse(device.isRecording)
    }

    @Test
    fun aDuo3ReportsARecordingDurationAbove127Seconds() {
        val core = LibraryTestSupport.libCore()
        val duration = GattDevice.characteristic(EDDuo3Device.DUO3_DATA_RECORDING_DURATION_CHARACTERISTIC_UUID)
        val gattDevice = GattDevice(core, EDBLEDeviceType.DUO_3, EDDuo3Device.DUO3_DATA_SERVICE_UUID to duration)
        gattDevice.notify(duration, byteArrayOf(200.toByte()))
        val end = System.currentTimeMillis() + 500
        waitUntil { System.currentTimeMillis() > end }
        assertEquals(200, gattDevice.device.recordingDuration)
        shadowOf(gattDevice.gatt).notifyDisconnection(gattDevice.device.address)
        waitUntil { !core.isConnectedToDevice }
    }
}
