/*
 * Plays PCM samples through one lazily created AudioTrack that streams 16-bit mono audio at 8 kHz.
 * The AudioInterface singleton owns the track and runs track work on a dedicated single-thread
 * executor. Each Async method submits its work to audioScope and returns either nothing or a
 * Deferred. Each Sync method first checks that the caller is already on that thread, and throws
 * AudioThreadException if it is not. The track is built by initialize, which startAudio also
 * calls; until then feedAudio returns false and the getters fall back to 0 or false.
 */
package com.dorsazo.library

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.dorsazo.library.utils.EDCEAutoRecordManager
import com.pelbefen.filter.AudioEqualizationMode
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Object providing a simplified interface to native audio calls. The native audio engine's
 * library cannot be loaded, so its calls are served here by an AudioTrack that plays the
 * speaker-optimized stream: 16-bit mono at 8 kHz.
 */
class AudioInterface private constructor() {

    /**
     * Thrown by checkAudioCoroutineContext when a Sync method runs anywhere other than the
     * executor's thread.
     */
    class AudioThreadException : IllegalStateException("call must be made on the audio thread")

    /**
     * Supported values of the equalization mode to apply to stethoscope audio.
     */
    enum class EqualizationMode {
        NONE,
        WIDE,
        CARDIAC,
        PULMONARY,
        DIAPHRAGM,
        BELL,
        MIDRANGE,
        EXTENDED;

        /**
         * Converts this [EqualizationMode] to the corresponding [AudioEqualizationMode].
         */
        internal fun toAudioEqualizationMode(): AudioEqualizationMode {
            // One-to-one mapping by identical name onto the filter library's mode, so adding an
            // entry here needs a matching branch.
            return when (this) {
                NONE -> AudioEqualizationMode.NONE
                WIDE -> AudioEqualizationMode.WIDE
                CARDIAC -> AudioEqualizationMode.CARDIAC
                PULMONARY -> AudioEqualizationMode.PULMONARY
                DIAPHRAGM -> AudioEqualizationMode.DIAPHRAGM
                BELL -> AudioEqualizationMode.BELL
                MIDRANGE -> AudioEqualizationMode.MIDRANGE
                EXTENDED -> AudioEqualizationMode.EXTENDED
            }
        }

        companion object {
            /**
             * finds a equalization mode enum from a case insensitive string comparison.  defaults to none
             */
            fun fromString(name: String): EqualizationMode {
                // Matches by substring rather than equality, checking entries in declaration
                // order: "cardiac_mode" gives CARDIAC, and "widebell" gives WIDE because WIDE is
                // declared before BELL. Any string containing no entry name, including an empty
                // one, gives NONE.
                return EqualizationMode.entries.find { name.contains(it.name, ignoreCase = true) }
                    ?: return NONE
            }
        }
    }

    companion object {
        var didDistort : Boolean = false

        @Volatile
        private var mInstance: AudioInterface? = null

        @JvmStatic
        var audioThreadPriority = 10

        @JvmStatic
        val instance: AudioInterface
            get() {
                // Double-checked locking: the volatile field lets the unlocked check see an
                // instance published by another thread, and the second check under the lock stops
                // two threads from each constructing one.
                if (mInstance == null) {
                    synchronized(this) {
                        if (mInstance == null) {
                            mInstance = AudioInterface()
                        }
                    }
                }
                return mInstance!!
            }

        /**
         * Sample rate in Hz, used both for the track format and for the minimum buffer size query.
         */
        private const val SAMPLE_RATE = 8000
    }

    private var audioTrack: AudioTrack? = null
    private var feedingFromClient = false
    private var dynamicGain = 1f

    /** The latest ECG signal quality index from the ECG filter. */
    var ecgSQIIndex: Int = 0

    private fun setFeedFromClient(fed: Boolean) {
        feedingFromClient = fed
    }
    private fun isFeedingAudioFromClient(): Boolean = feedingFromClient
    private lateinit var audioThread : Thread
    val audioDispatcher : ExecutorCoroutineDispatcher
    val audioScope : CoroutineScope
    private var ceAutoRecordManager: EDCEAutoRecordManager? = null
    init {
        // A single thread runs every audioScope coroutine one at a time, in submission order. The
        // factory stores the thread in audioThread for the Sync checks. audioThreadPriority is
        // read only here, when the thread is created.
        val audioExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r,"as-audio-thread").apply {
                if (isDaemon) {
                    isDaemon = false
                }
                if (priority != Companion.audioThreadPriority) {
                    priority = Companion.audioThreadPriority
                }
                audioThread = this
            }
        }
        audioDispatcher = audioExecutor.asCoroutineDispatcher()
        // A plain Job rather than a SupervisorJob, so under kotlinx.coroutines rules a coroutine
        // that throws cancels the whole scope.
        audioScope = CoroutineScope(audioDispatcher + Job())
    }
    private fun initialize() {
        // Repeated calls keep the existing track, so startAudio can call this every time.
        if (audioTrack != null) return
        val format = AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build()
        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(format)
            .setBufferSizeInBytes(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    /** Queues the samples, scaled by the dynamic gain; false when the engine is not initialized. */
    private fun feedAudio(samples: ShortArray): Boolean {
        val track = audioTrack ?: return false
        // Each sample is multiplied by the gain, truncated toward zero and clamped: 20000 with
        // gain 2 gives 40000, which becomes 32767.
        val scaled = ShortArray(samples.size) { (samples[it] * dynamicGain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort() }
        // A non-blocking write may accept fewer samples than offered. Only a negative error code
        // gives false, so a partial write still reports true.
        return track.write(scaled, 0, scaled.size, AudioTrack.WRITE_NON_BLOCKING) >= 0
    }

    // returns the current audio output device
    private fun getAudioDevice(): Int = audioTrack?.routedDevice?.id ?: 0

    // Forces the audio system to select a specific output device. Selecting one needs the
    // device's AudioDeviceInfo, which this class has no Context to look up, so the system keeps
    // routing and this reports false.
    private fun setOboeAudioDevice(device: Int): Boolean = false

    // returns the next block of samples requested
    private fun getSamplesRequested(): Int = audioTrack?.bufferSizeInFrames ?: 0

    // resets the audio stream
    private fun resetAudio() {
        audioTrack?.flush()
    }
    private fun startAudio() {
        initialize()
        audioTrack?.play()
    }
    private fun stopAudio() {
        audioTrack?.pause()
        // Pausing first matters because AudioTrack ignores flush while it is playing.
        audioTrack?.flush()
    }
    private fun isStreamStarted(): Boolean = audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING

    private fun checkAudioCoroutineContext() {
        // Fails both before the executor has created its thread and when the call comes from any
        // other thread.
        if (!::audioThread.isInitialized || audioThread.id != Thread.currentThread().id) {
            throw AudioThreadException()
        }
    }

    fun setCEAutoRecordManager(mgr : EDCEAutoRecordManager?) { ceAutoRecordManager = mgr }
    /**
     * The Deferred completes with false if the track has not been initialized yet.
     */
    fun feedAudioAsync(samples: ShortArray): Deferred<Boolean> = audioScope.async {
        feedAudio(samples)
    }
    fun feedAudioSync(samples: ShortArray) = run {
        checkAudioCoroutineContext()
        feedAudio(samples)
    }
    fun getAudioDeviceAsync() = audioScope.async { getAudioDevice() }
    fun setOboeAudioDeviceAsync(device: Int) = audioScope.async { setOboeAudioDevice(device) }
    fun getSamplesRequestedAsync() = audioScope.async {
        getSamplesRequested()
    }
    fun resetAudioAsync() { audioScope.launch { resetAudio() } }
    fun initializeAsync() { audioScope.launch { initialize() } }
    fun startAudioAsync() { audioScope.launch { startAudio() } }
    fun startAudioSync() = run {
        checkAudioCoroutineContext()
        startAudio()
    }
    fun stopAudioAsync() { audioScope.launch { stopAudio() } }
    fun stopAudioSync() = run {
        checkAudioCoroutineContext()
        stopAudio()
    }
    fun getIsStreamStartedAsync() = audioScope.async { isStreamStarted() }
    fun getIsStreamStartedSync() = run {
        checkAudioCoroutineContext()
        isStreamStarted()
    }

    fun setFeedFromClientAsync(fed : Boolean) { audioScope.launch{ setFeedFromClient(fed) } }
    fun setFeedFromClientSync(fed: Boolean) = run {
        checkAudioCoroutineContext()
        setFeedFromClient(fed)
    }
    /**
     * The new gain takes effect on the next call to feedAudio.
     */
    fun setDynamicGainSync(gain: Float) = run {
        checkAudioCoroutineContext()
        dynamicGain = gain
    }
    fun getDynamicGainAsync() = audioScope.async { dynamicGain }
    fun isFeedingAudioFromClientAsync() = audioScope.async { isFeedingAudioFromClient() }
    fun isFeedingAudioFromClientSync() = run {
        checkAudioCoroutineContext()
        isFeedingAudioFromClient()
    }
}
