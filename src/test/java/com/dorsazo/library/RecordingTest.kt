/*
 * Tests the recording path and the library's writes to a device, using mock devices and
 * Robolectric's GATT. Listener turns each recording callback into a string, in call order, so a
 * test can compare the whole sequence at once. The first test takes a mock Core 2 through both
 * refusals, then makes a one-second recording and checks its WAV header. Two tests use GattDevice
 * to play the peripheral: one sends a notification, the other reads back the library's writes.
 * Each of these ends by disconnecting and waiting until the core reports no connection, because
 * the library instance is shared between tests and refuses a second connection.
 */
package com.dorsazo.library

import android.os.Looper
import com.dorsazo.library.LibraryTestSupport.waitUntil
import com.dorsazo.library.device.EDCore2Device
import com.dorsazo.library.device.EDDuo3Device
import com.dorsazo.library.device.mock.MockEDCore2Device
import com.dorsazo.library.interfaces.EDStartRecordingListener
import com.dorsazo.library.models.RecordingState
import com.dorsazo.library.utils.AutoRecordingType
import com.dorsazo.library.utils.EDCEAutoRecordManager
import com.dorsazo.library.utils.EDCEAutoRecordManager.CEAutoRecordState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** L5: a recording of the streamed audio ends on its own after the set time as WAV files. */
class RecordingTest : LibraryTest() {

    /**
     * Only onRecordTimeEnd keeps its files; onDataLoss records just its event, so files stays
     * empty unless the recording ends normally.
     */
    private class Listener : EDStartRecordingListener {
        val events = mutableListOf<String>()
        var files: List<File?> = emptyList()
        override fun noStreamFromDevice() { events += "noStream" }
        override fun onInvalidInputTime() { events += "invalidTime" }
        override fun recordedAudioCurrentlyStreamingToDevice() { events += "streamingToDevice" }
        /**
         * The ten files are kept in argument order, so files[0] and files[4] below are the first
         * and fifth arguments.
         */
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
        // The device connects through the core, and streaming starts only after the connection is
        // up; startRecording needs both.
        core.connect(device)
        waitUntil { device.isConnected() }
        assertTrue(device.startStreamingFromDevice())
        assertFalse(device.startRecording(0f, listener))
        // Each refusal is also reported to the listener, in call order: "noStream" from the first
        // call and "invalidTime" from the zero duration.
        assertEquals(listOf("noStream", "invalidTime"), listener.events)

        assertTrue(device.startRecording(1f, listener))
        // A third event means the one-second recording has finished; the timeout is longer than
        // the default to leave room for setup.
        waitUntil(10000) { listener.events.size == 3 }
        // The third event must be "end", not "dataLoss" or "error".
        assertEquals("end", listener.events.last())

        val filtered = listener.files[0]!!.readBytes()
        val header = ByteBuffer.wrap(filtered).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(filtered, 0, 4))
        assertEquals("WAVE", String(filtered, 8, 4))
        // The header is the standard 44-byte layout: the RIFF size at offset 4 counts everything
        // after the first 8 bytes, and the data size at offset 40 counts everything after the
        // header.
        assertEquals(filtered.size - 8, header.getInt(4))
        assertEquals(4000, header.getInt(24))
        assertEquals(filtered.size - 44, header.getInt(40))
        // At least 4000 bytes of samples follow the header.
        assertTrue(filtered.size > 44 + 4000)
        // The unfiltered file starts with the 2 s of audio buffered before the recording began.
        assertTrue(listener.files[4]!!.length() > filtered.size)
        assertFalse(device.isRecording)
    }

    @Test
    fun aDuo3ReportsARecordingDurationAbove127Seconds() {
        val core = LibraryTestSupport.libCore()
        // GattDevice offers this single characteristic under the data service, with write and
        // notify properties.
        val duration = GattDevice.characteristic(EDDuo3Device.DUO3_DATA_RECORDING_DURATION_CHARACTERISTIC_UUID)
        val gattDevice = GattDevice(core, EDBLEDeviceType.DUO_3, EDDuo3Device.DUO3_DATA_SERVICE_UUID to duration)
        // 200.toByte() is -56 as a signed byte, so a value of 200 below shows that the byte is
        // read as unsigned.
        gattDevice.notify(duration, byteArrayOf(200.toByte()))
        // Nothing signals that the notification has been handled, so the test runs the main looper
        // for a fixed 500 ms.
        val end = System.currentTimeMillis() + 500
        waitUntil { System.currentTimeMillis() > end }
        assertEquals(200, gattDevice.device.recordingDuration)
        shadowOf(gattDevice.gatt).notifyDisconnection(gattDevice.device.address)
        waitUntil { !core.isConnectedToDevice }
    }

    @Test
    fun aCore2IsSentTheRecordingStateAndNoiseCancellationItIsAsked() {
        val core = LibraryTestSupport.libCore()
        val anc = GattDevice.characteristic(EDCore2Device.CORE2_ANC_ENABLE_CHAR_UUID)
        val state = GattDevice.characteristic(EDCore2Device.CORE2_RECORDING_STATE_CHAR_UUID)
        val gattDevice = GattDevice(core, EDBLEDeviceType.CORE2, EDCore2Device.CORE2_DATA_SVC_UUID to anc, EDCore2Device.CORE2_DATA_SVC_UUID to state)
        // Takes the next write the device received, in order; every write to any offered
        // characteristic is queued as a copy.
        fun written(): ByteArray { var value: ByteArray? = null; waitUntil { gattDevice.writes.poll()?.also { value = it } != null }; return value!! }
        gattDevice.device.turnOnActiveNoiseCancellation()
        // Turning noise cancellation on writes the single byte 1, and turning it off writes 0.
        assertArrayEquals(byteArrayOf(1), written())
        gattDevice.device.turnOffActiveNoiseCancellation()
        assertArrayEquals(byteArrayOf(0), written())
        // Setting recordingInProgress is accepted, and the device receives the single byte 1.
        assertTrue(gattDevice.device.writeDeviceRecordingState(RecordingState(RecordingState.Analysis.recordingInProgress, true, true)))
        assertArrayEquals(byteArrayOf(1), written())
        shadowOf(gattDevice.gatt).notifyDisconnection(gattDevice.device.address)
        waitUntil { !core.isConnectedToDevice }
    }

    @Test
    fun autoRecordingFillsAWholeWindowAfterAResetAndChecksOnBodyInEachSession() {
        LibraryTestSupport.libCore()
        val manager = EDCEAutoRecordManager(MockEDCore2Device(LibraryTestSupport.app), AutoRecordingType.typePCG)
        // One reading with quality 0.5 and a good heart rate SQI; the session only ever sees
        // identical readings.
        fun reading() = manager.registerSignalQuality(0.5f, EDCEAutoRecordManager.HR_SQI_GOOD)
        manager.startSession()
        // On body, then a window of five readings triggers the countdown.
        repeat(5) { reading() }
        assertEquals(CEAutoRecordState.preparingToRecord, manager.ceAutoRecordState)
        // Lets 500 ms of main-looper time pass while the manager is preparing to record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        manager.reset()
        repeat(2) { reading() }
        // After the reset, two readings no longer fill a window, so the readings from before the
        // reset were cleared.
        assertEquals(CEAutoRecordState.windowingInProgress, manager.ceAutoRecordState)

        // A new session starts the timeout again, which forces the countdown after 15 s.
        manager.stopSession()
        manager.startSession()
        reading()
        // 16 s of looper time passes the 15 s timeout that the new session started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        // Either state is accepted, because the countdown may already have begun when the state is
        // read.
        assertTrue("${manager.ceAutoRecordState}", manager.ceAutoRecordState in setOf(CEAutoRecordState.preparingToRecord, CEAutoRecordState.recordingCountdown))
        manager.stopSession()
    }
}
