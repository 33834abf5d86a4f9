/*
 * Runs the SDK through the jobs the app gives it, under Robolectric. Each test starts from cleared
 * singletons, obtains the SDK as the app does off the main thread, and waits until the start-up
 * sign-in against StandIns.cloud has produced a UUID. Helpers discover the library's mock
 * stethoscope, connect it, start it streaming and record for the shortest duration, all through
 * one polling await that advances the main looper. Tests cover sign-in results, device state and
 * audio, recording upload and retrieval, live streaming, the audio engine and the settings'
 * ranges. tearDown disconnects the device, makes cloud storage available again and clears the
 * singletons.
 */
package com.dorsazo.ekoconnect

import android.Manifest
import android.os.Looper
import com.dorsazo.ekoconnect.analysis.ECRecordingAnalysis
import com.dorsazo.ekoconnect.analysis.getHeartSoundAnalysis
import com.dorsazo.ekoconnect.auth.ECAuthorizationError
import com.dorsazo.ekoconnect.data.entities.filtermode.ECMainsFilter
import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.device.ECDeviceType
import com.dorsazo.ekoconnect.device.dto.ECConnectionState
import com.dorsazo.ekoconnect.device.flow.batteryLevel
import com.dorsazo.ekoconnect.device.flow.connectionState
import com.dorsazo.ekoconnect.device.flow.firmwareVersion
import com.dorsazo.ekoconnect.eventlisteners.external.ECLiveStreamListener
import com.dorsazo.ekoconnect.eventlisteners.external.ECStreamListener
import com.dorsazo.ekoconnect.network.response.AuthorizationStatus
import com.dorsazo.ekoconnect.network.response.ECRecordingPosition
import com.dorsazo.ekoconnect.recording.ECRecording
import com.dorsazo.ekoconnect.recording.util.toShortArray
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.utils.TestingUtils
import gov.va.vamf.vavideoconnect.StandIns
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The SDK's jobs as the app reaches them: MainApplication starts it and signs it in with the keys of
 * its settings against the cloud stand-in, and the app gets it through EkoConnect.getInstance(context).
 */
@RunWith(RobolectricTestRunner::class)
class EkoConnectTest {
    /**
     * Shared with the SDK through StandIns; tests read its recordings, uploads and streams to see
     * what the SDK sent.
     */
    private val cloud = StandIns.cloud
    private lateinit var eko: IEkoConnect

    @Before
    fun setUp() {
        TestingUtils.sIsProbablyRunningOnEmulator = true // the library then offers its mock devices
        val app = RuntimeEnvironment.getApplication()
        // Both Bluetooth permissions are granted up front, as on a device where the user has
        // allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // As the app does, off the main thread: the SDK refuses to build its HTTP client on it.
        eko = runBlocking(Dispatchers.IO) { EkoConnect.getInstance(app) }
        await { eko.UUID != "null" } // the app's own sign-in at its start has settled
    }

    @After
    fun tearDown() {
        // Disconnects whatever device a test left connected before the singletons are cleared, and
        // makes storage available again for tests that turned it off.
        eko.disconnectedIfNeeded()
        cloud.storageAvailable = true
        newProcess()
    }

    /** Runs the main looper until [value] gives something other than null or false. */
    private fun <T> await(seconds: Int = 10, value: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) // the main clock follows real time
            // Comparing with false lets Boolean and non-Boolean results share one loop: any
            // non-null value other than false ends the wait.
            value()?.let { if (it != false) return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** The first device discovery offers, observed as the app observes it. */
    private fun discover(): ECDevice {
        var found: ECDevice? = null
        // Only the first offered device is kept, even if discovery offers more before it stops.
        eko.startDeviceDiscovery().observeForever { if (found == null) found = it }
        return await { found }.also { eko.stopDeviceDiscovery() }
    }

    /** A connected device that streams, as the app's stethoscope view leaves it. */
    private fun connectedDevice(): ECDevice {
        // A device that is already connected, for instance by an earlier call in the same test, is
        // reused without starting its stream again.
        eko.getConnectedDevice()?.takeIf { it.isConnected() }?.let { return it }
        discover().connect()
        // Streaming starts only after the connection is confirmed.
        return await { eko.getConnectedDevice()?.takeIf { it.isConnected() } }.also { it.startStreaming() }
    }

    /** Records for the shortest duration, until the device ends the recording. */
    private fun record() {
        val device = connectedDevice()
        // 15 is the lowest duration the SDK keeps, as the settings test shows when 5 is raised to
        // 15.
        eko.recordingDuration = 15
        eko.startRecording(ECRecordingPosition(kind = "heart", position = "aortic"), device)
        assertTrue(eko.isRecording)
        // A second start while a recording is under way is refused with ECAuthorizationError.
        assertThrows(ECAuthorizationError::class.java) { eko.startRecording(ECRecordingPosition(), device) }
        // Allows 40 seconds for a 15-second recording to be ended by the device.
        await(40) { !eko.isRecording }
    }

    @Test
    fun theAppsStartAuthenticatesWithTheKeysOfItsSettings() {
        assertEquals("VVC Android", eko.installationID)
        assertEquals(30, eko.expiryTime) // days the authorisation holds without a new check
    }

    @Test
    fun aWrongSecretIsRefusedAndLeavesRecordingAndStreamingLocked() {
        var refused: AuthorizationStatus? = null
        // Signs in again with the right key but a wrong secret; the callback stores the status
        // that comes back.
        eko.initEkoConnect(cloud.baseUrl, StandIns.EKO_KEY, "not-the-secret", "VVC Android") { refused = it }

        val status = await { refused }
        assertFalse(status.active)
        assertEquals(listOf("Invalid API key or signature"), status.errors)
        // After the refusal, recording and live streaming throw and no stream URL exists, even
        // with a connected device.
        assertThrows(ECAuthorizationError::class.java) { eko.startRecording(ECRecordingPosition(), connectedDevice()) }
        assertThrows(ECAuthorizationError::class.java) { eko.startLiveStream(Listener()) }
        assertNull(eko.liveStreamURL())
    }

    @Test
    fun anUnreachableCloudIsReportedWithItsNetworkError() {
        var refused: AuthorizationStatus? = null
        // Nothing listens on port 1 of the loopback address, so the connection fails before any
        // HTTP exchange.
        eko.initEkoConnect("http://127.0.0.1:1/", StandIns.EKO_KEY, StandIns.EKO_SECRET, "VVC Android") { refused = it }

        val status = await { refused }
        assertFalse(status.active)
        // The errors must carry the network failure rather than the generic fallback text.
        assertNotEquals(listOf("Unknown error occurred."), status.errors)
    }

    @Test
    fun discoveryFindsAndConnectsAMockStethoscope() {
        val device = discover()
        device.connect()

        // Waits for the CONNECTED state itself, not just for any device the SDK returns.
        val connected = await { eko.getConnectedDevice()?.takeIf { it.connectionState == ECConnectionState.CONNECTED } }
        // The SDK's connected device equals the one discovery offered.
        assertEquals(device, connected)
        assertEquals(ECDeviceType.core2, connected.type)
    }

    @Test
    fun aConnectedDeviceReportsItsStateAndStreamsAudio() {
        val device = connectedDevice()

        runBlocking {
            assertEquals(ECConnectionState.CONNECTED, device.connectionState().value)
            assertEquals(100, device.batteryLevel().value)
            assertEquals("1.5.0", device.firmwareVersion().value)
        }
        assertEquals("03141992", device.mcuSerial)
        var samples = 0
        val listener = object : ECStreamListener {
            override fun onPacketData(filteredAudio: ShortArray?, filteredECGChannels: Array<ShortArray>) {
                // Counts audio samples across packets; a null audio array counts as zero.
                samples += filteredAudio?.size ?: 0
            }
            override fun upsampledSpeakerOptimizedAudioData(audio: ShortArray?) {}
            override fun didUpdateSkinContact(isOnSkin: Boolean) {}
        }
        device.add(listener)
        // Waits until more than 400 audio samples have reached the listener, then detaches it so
        // it does not outlive the test.
        await { samples > 400 }
        device.remove(listener)
    }

    @Test
    fun aRecordingIsUploadedAndFetchedBackWithItsAnalysisAndSound() {
        connectedDevice()
        var positions: List<ECRecordingPosition>? = null
        // The first position must be aortic, the same position that record() then sends.
        eko.recordingPositions.observeForever { positions = it }
        assertEquals("aortic", await { positions?.firstOrNull() }.position)
        record()
        val created = await { eko.ecRecordingFlow.value?.ecRecording } // uploaded and created after the device ends

        // Exactly one stored recording must carry the created UUID. Its installation ID comes from
        // the sign-in and its position from record().
        val stored = cloud.recordings.single { it.uuid == created.uuid }
        assertEquals("VVC Android", stored.installationId)
        assertEquals("aortic", stored.position)
        // The upload is keyed by the file name the stored recording gives, and it holds its parts
        // by name.
        val uploaded = cloud.uploads.getValue(stored.fileName)
        assertTrue(uploaded.getValue("filtered_audio_0").size > 15 * 4000 * 2) // 15 s of 16-bit samples at 4 kHz

        val fetched = runBlocking { eko.getRecording(created.uuid) }!!
        assertEquals(created, fetched)
        runBlocking {
            // The fetched filtered audio must equal the uploaded bytes read as 16-bit samples.
            assertArrayEquals(uploaded.getValue("filtered_audio_0").toShortArray(), fetched.filteredAudio().await())
            val analysis: ECRecordingAnalysis = fetched.getRecordingAnalysis()!!
            assertEquals("Heart Sound Analysis", analysis.getHeartSoundAnalysis()!!.title)
            val sound = fetched.getRecordingSound()!!
            // The sound URL serves the same bytes as the uploaded filtered audio.
            assertArrayEquals(uploaded.getValue("filtered_audio_0"), URL(sound.soundUrl).readBytes())
            assertTrue(String(fetched.getRecordingPDF()!!).startsWith("%PDF"))
        }
    }

    @Test
    fun aRecordingWhoseUploadIsRefusedIsNotCreated() {
        cloud.storageAvailable = false
        // Snapshots taken before recording, so that afterwards only what this recording adds is
        // compared.
        val uploads = cloud.uploads.keys.toSet()
        val recordings = cloud.recordings.toList()

        record()

        await { (cloud.uploads - uploads).isNotEmpty() } // upload URLs handed out
        // Gives the SDK a second after the upload URL was handed out, during which a recording
        // entry could appear.
        Thread.sleep(1000)
        // Exactly one new upload exists, and it received no data.
        assertTrue((cloud.uploads - uploads).values.single().isEmpty())
        assertEquals(recordings, cloud.recordings)
        // Nor is a recording published to the app.
        assertNull(eko.ecRecordingFlow.value?.ecRecording)
    }

    @Test
    fun aLiveStreamStartsAndEndsOverTheWebSocket() {
        connectedDevice()
        val listener = Listener()

        eko.startLiveStream(listener)

        // The stream ID the listener receives is the key of the cloud's stream record.
        val id = await { listener.started }
        val stream = cloud.streams.getValue(id)
        assertTrue(stream.open)
        // The viewing URL is the cloud base URL, then streams/, then the ID.
        assertEquals("${cloud.baseUrl}streams/$id", eko.activeLiveStreamViewingURL)
        // Waits for at least one frame to reach the cloud before the stream is ended.
        await { stream.frames.firstOrNull() }
        eko.deleteLiveStream()
        await { stream.deleted }
        assertFalse(stream.open)
        // The SDK side is checked last: its URL flow must be empty and it must no longer report
        // streaming.
        await { eko.liveStreamURLFlow.value == null && !eko.isLiveStreaming }
    }

    @Test
    fun theLocalAudioEnginePlaysFedSamples() {
        val engine = eko.audioEngine()

        engine.initialize()
        engine.startAudio()
        runBlocking {
            assertTrue(engine.isStreamStarted().await())
            // 800 samples of a sawtooth that rises from 0 to 3900 in steps of 100 and repeats
            // every 40 samples; sample 41, for example, is 100.
            assertTrue(engine.feedAudio(ShortArray(800) { (it % 40 * 100).toShort() }).await())
            engine.stopAudio()
            assertFalse(engine.isStreamStarted().await())
        }
    }

    @Test
    fun settingsReachTheDeviceAndTheRecordingDurationStaysInRange() {
        val device = connectedDevice()

        // A supported frequency reaches the device. 55 is not one and leaves the filter at
        // FiftyHz.
        eko.setMainsFilter(50)
        assertEquals(ECMainsFilter.FiftyHz, device.mainsFilter)
        eko.setMainsFilter(55)
        assertEquals(ECMainsFilter.FiftyHz, eko.mainsFilter)
        eko.setMainsFilter(ECMainsFilter.SixtyHz)
        assertEquals(ECMainsFilter.SixtyHz, eko.mainsFilter)

        // The duration is held within 15..255: 5 becomes 15 and 300 becomes 255.
        eko.recordingDuration = 5
        assertEquals(15, eko.recordingDuration)
        eko.recordingDuration = 300
        assertEquals(255, eko.recordingDuration)
    }

    private class Listener : ECLiveStreamListener {
        /**
         * Volatile because the SDK may call back on another thread while await reads the field on
         * the test thread.
         */
        @Volatile var started: String? = null
        override fun startedLiveStream(streamID: String, viewerURL: String, embeddedURL: String) { started = streamID }
        override fun endedLiveStream(streamID: String) {}
        override fun failedLiveStream(streamID: String, error: String) {}
        override fun recordingStarted() {}
        override fun recordingEnded(recording: ECRecording) {}
        override fun analysisReady(analysis: ECRecordingAnalysis) {}
        override fun analysisStarted() {}
    }

    private companion object {
        /**
         * The SDK and the library are process-wide singletons: MainApplication builds them at its start
         * only while there are none (else it signs the old one in again, unseen), and other tests leave
         * them with their devices, recordings and streams. Each test starts from none, as the app does
         * in a new process, so the sign-in it waits for is its own app's.
         */
        @BeforeClass @JvmStatic
        fun newProcess() {
            // Runs once before the class and again after each test, through tearDown.
            StandIns.start()
            for ((type, field) in listOf(EkoConnect::class.java to "instance", EDLibCore::class.java to "mInstance")) {
                // Sets a static field through reflection with a null receiver. If the field is
                // renamed, getDeclaredField throws, so the test fails at once instead of keeping
                // old state.
                type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
            }
        }
    }
}
