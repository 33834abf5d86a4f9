package com.dorsazo.ekoconnect

import android.Manifest
import android.app.Application
import android.os.Looper
import cloud.StethoscopeCloudServer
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
import com.dorsazo.library.di.DaggerEkoSdkComponent
import com.dorsazo.library.utils.TestingUtils
import com.dorsazo.library.di.EkoSdkComponent
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import java.net.URL
import java.time.Duration
import keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.annotation.Config

/** The SDK's jobs as the app reaches them, through EkoConnect.getInstance(context), against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EkoConnectTest.App::class)
class EkoConnectTest {
    /** The app's place in the library's graph: its component serves the library's entry point. */
    class App : Application(), GeneratedComponentManager<Any> {
        private val component by lazy {
            object : EkoSdkComponent by DaggerEkoSdkComponent.builder().application(this).build(), GeneratedComponent {}
        }
        override fun generatedComponent(): Any = component
    }

    private lateinit var cloud: StethoscopeCloudServer
    private lateinit var eko: IEkoConnect

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        TestingUtils.sIsProbablyRunningOnEmulator = true // the library then offers its mock devices
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        cloud = StethoscopeCloudServer(KEY, SECRET).start()
        // As the app does, off the main thread: the SDK refuses to build its HTTP client on it.
        eko = runBlocking(Dispatchers.IO) { EkoConnect.getInstance(app) }
    }

    @After
    fun tearDown() = cloud.shutdown()

    /** Runs the main looper until [value] gives something other than null or false. */
    private fun <T> await(seconds: Int = 10, value: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) // the main clock follows real time
            value()?.let { if (it != false) return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun authenticate(secret: String = SECRET): AuthorizationStatus {
        var status: AuthorizationStatus? = null
        eko.initEkoConnect(cloud.baseUrl, KEY, secret, INSTALLATION) { status = it }
        return await { status }
    }

    /** The first device discovery offers, observed as the app observes it. */
    private fun discover(): ECDevice {
        var found: ECDevice? = null
        eko.startDeviceDiscovery().observeForever { if (found == null) found = it }
        return await { found }.also { eko.stopDeviceDiscovery() }
    }

    /** A connected device that streams, as the app's stethoscope view leaves it. */
    private fun connectedDevice(): ECDevice {
        eko.getConnectedDevice()?.takeIf { it.isConnected() }?.let { return it }
        discover().connect()
        return await { eko.getConnectedDevice()?.takeIf { it.isConnected() } }.also { it.startStreaming() }
    }

    /** Records for the shortest duration, until the device ends the recording. */
    private fun record() {
        val device = connectedDevice()
        eko.recordingDuration = 15
        eko.startRecording(ECRecordingPosition(kind = "heart", position = "aortic"), device)
        assertTrue(eko.isRecording)
        assertThrows(ECAuthorizationError::class.java) { eko.startRecording(ECRecordingPosition(), device) }
        await(40) { !eko.isRecording }
    }

    @Test
    fun initAuthenticatesWithSignedRequestsAndGrantsTheActions() {
        val status = authenticate()

        assertTrue(status.active)
        assertEquals(setOf("recording_create", "stream_create"), status.integratee!!.data.attributes.actions.keys)
        assertEquals(INSTALLATION, eko.installationID)
        assertEquals(30, eko.expiryTime) // days the authorisation holds without a new check
    }

    @Test
    fun aWrongSecretIsRefusedAndLeavesRecordingAndStreamingLocked() {
        val status = authenticate(secret = "not-the-secret")

        assertFalse(status.active)
        assertEquals(listOf("Invalid API key or signature"), status.errors)
        assertThrows(ECAuthorizationError::class.java) { eko.startRecording(ECRecordingPosition(), connectedDevice()) }
        assertThrows(ECAuthorizationError::class.java) { eko.startLiveStream(Listener()) }
        assertNull(eko.liveStreamURL())
    }

    @Test
    fun discoveryFindsAndConnectsAMockStethoscope() {
        eko.disconnectedIfNeeded()
        val device = discover()
        device.connect()

        val connected = await { eko.getConnectedDevice()?.takeIf { it.connectionState == ECConnectionState.CONNECTED } }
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
                samples += filteredAudio?.size ?: 0
            }
            override fun upsampledSpeakerOptimizedAudioData(audio: ShortArray?) {}
            override fun didUpdateSkinContact(isOnSkin: Boolean) {}
        }
        device.add(listener)
        await { samples > 400 }
        device.remove(listener)
    }

    @Test
    fun aRecordingIsUploadedAndFetchedBackWithItsAnalysisAndSound() {
        authenticate()

        connectedDevice()
        var positions: List<ECRecordingPosition>? = null
        eko.recordingPositions.observeForever { positions = it }
        assertEquals("aortic", await { positions?.firstOrNull() }.position)
        record()
        val created = await { eko.ecRecordingFlow.value?.ecRecording } // uploaded and created after the device ends

        val stored = cloud.recordings.single()
        assertEquals(created.uuid, stored.uuid)
        assertEquals(INSTALLATION, stored.installationId)
        assertEquals("aortic", stored.position)
        val uploaded = cloud.uploads.getValue(stored.fileName)
        assertTrue(uploaded.getValue("filtered_audio_0").size > 15 * 4000 * 2) // 15 s of 16-bit samples at 4 kHz

        val fetched = runBlocking { eko.getRecording(created.uuid) }!!
        assertEquals(created, fetched)
        runBlocking {
            assertArrayEquals(uploaded.getValue("filtered_audio_0").toShortArray(), fetched.filteredAudio().await())
            val analysis: ECRecordingAnalysis = fetched.getRecordingAnalysis()!!
            assertEquals("Heart Sound Analysis", analysis.getHeartSoundAnalysis()!!.title)
            val sound = fetched.getRecordingSound()!!
            assertArrayEquals(uploaded.getValue("filtered_audio_0"), URL(sound.soundUrl).readBytes())
            assertTrue(String(fetched.getRecordingPDF()!!).startsWith("%PDF"))
        }
    }

    @Test
    fun aRecordingWhoseUploadIsRefusedIsNotCreated() {
        authenticate()
        cloud.storageAvailable = false

        record()

        await { cloud.uploads.size == 1 } // upload URLs handed out
        Thread.sleep(1000)
        assertTrue(cloud.uploads.values.single().isEmpty())
        assertTrue(cloud.recordings.isEmpty())
        assertNull(eko.ecRecordingFlow.value?.ecRecording)
    }

    @Test
    fun aLiveStreamStartsAndEndsOverTheWebSocket() {
        authenticate()
        connectedDevice()
        val listener = Listener()

        eko.startLiveStream(listener)

        val id = await { listener.started }
        val stream = cloud.streams.getValue(id)
        assertTrue(stream.open)
        assertEquals("${cloud.baseUrl}streams/$id", eko.activeLiveStreamViewingURL)
        await { stream.frames.firstOrNull() }
        eko.deleteLiveStream()
        await { stream.deleted }
        assertFalse(stream.open)
        await { eko.liveStreamURLFlow.value == null && !eko.isLiveStreaming }
    }

    @Test
    fun theLocalAudioEnginePlaysFedSamples() {
        val engine = eko.audioEngine()

        engine.initialize()
        engine.startAudio()
        runBlocking {
            assertTrue(engine.isStreamStarted().await())
            assertTrue(engine.feedAudio(ShortArray(800) { (it % 40 * 100).toShort() }).await())
            engine.stopAudio()
            assertFalse(engine.isStreamStarted().await())
        }
    }

    @Test
    fun settingsReachTheDeviceAndTheRecordingDurationStaysInRange() {
        val device = connectedDevice()

        eko.setMainsFilter(50)
        assertEquals(ECMainsFilter.FiftyHz, device.mainsFilter)
        eko.setMainsFilter(55)
        assertEquals(ECMainsFilter.FiftyHz, eko.mainsFilter)
        eko.setMainsFilter(ECMainsFilter.SixtyHz)
        assertEquals(ECMainsFilter.SixtyHz, eko.mainsFilter)

        eko.recordingDuration = 5
        assertEquals(15, eko.recordingDuration)
        eko.recordingDuration = 300
        assertEquals(255, eko.recordingDuration)
    }

    private class Listener : ECLiveStreamListener {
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
        const val KEY = "integration-key"
        const val SECRET = "integration-secret"
        const val INSTALLATION = "test-installation"

        /**
         * The SDK and the library are process-wide singletons, which the other test classes in
         * this JVM leave built on their own application, with their devices, scans and sign-in.
         * These tests start from none, as the app does in a new process.
         */
        @BeforeClass @JvmStatic
        fun freshProcess() {
            for ((type, field) in listOf(EkoConnect::class.java to "instance", EDLibCore::class.java to "mInstance")) {
                type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
            }
        }
    }
}
