package com.dorsazo.library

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
 * Object providing a simplified interface to native audio calls.
 */
class AudioInterface private constructor() {

    /**
     * Thrown by the Sync variants when they run on any thread other than the one created for
     * audioExecutor.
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
                // Substring match in declaration order, so the first mode whose name appears
                // anywhere in the input wins; "Cardiac filter" gives CARDIAC, and input matching
                // nothing gives NONE.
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
                if (mInstance == null) {
                    mInstance = AudioInterface()
                }
                return mInstance!!
            }

        /**
         * Loads the native library before any external function on this class can be called.
         */
        init {
            NativeLibraryLoader.ensureLoaded()
        }
    }

    private external fun setFeedFromClient(fed: Boolean)
    private external fun isFeedingAudioFromClient(): Boolean
    private lateinit var audioThread : Thread
    val audioDispatcher : ExecutorCoroutineDispatcher
    val audioScope : CoroutineScope
    private var ceAutoRecordManager: EDCEAutoRecordManager? = null
    init {
        // One thread runs every native audio call, so these calls never overlap and run in
        // submission order.
        val audioExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r,"as-audio-thread").apply {
                if (isDaemon) {
                    isDaemon = false
                }
                // The priority is read only when the thread is created; later changes to
                // audioThreadPriority do not affect an existing audio thread.
                if (priority != Companion.audioThreadPriority) {
                    priority = Companion.audioThreadPriority
                }
                // Set inside the factory, so audioThread stays unset until the executor runs its
                // first task.
                audioThread = this
            }
        }
        audioDispatcher = audioExecutor.asCoroutineDispatcher()
        audioScope = CoroutineScope(audioDispatcher + Job())
    }
    private external fun initialize()
    private external fun feedAudio(samples: ShortArray): Boolean

    // returns the current audio output device
    private external fun getAudioDevice(): Int

    // Forces the audio system to select a specific output device.
    private external fun setOboeAudioDevice(device: Int): Boolean

    // returns the next block of samples requested
    private external fun getSamplesRequested(): Int

    // resets the audio stream
    private external fun resetAudio()
    private external fun startAudio()
    private external fun stopAudio()
    private external fun isStreamStarted(): Boolean

    /**
     * Compares thread ids, so a coroutine in audioScope passes, while a caller on any other thread
     * gets AudioThreadException.
     */
    private fun checkAudioCoroutineContext() {
        if (audioThread.id != Thread.currentThread().id) {
            throw AudioThreadException()
        }
    }

    fun setCEAutoRecordManager(mgr : EDCEAutoRecordManager?) { ceAutoRecordManager = mgr }
    /**
     * Async variants queue the native call on the audio thread and may be called from any thread.
     */
    fun feedAudioAsync(samples: ShortArray): Deferred<Boolean> = audioScope.async {
        feedAudio(samples)
    }
    /**
     * Sync variants run the native call directly on the caller's thread, which must be the audio
     * thread, for example inside an audioScope coroutine.
     */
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
    fun isFeedingAudioFromClientAsync() = audioScope.async { isFeedingAudioFromClient() }
    fun isFeedingAudioFromClientSync() = run {
        checkAudioCoroutineContext()
        isFeedingAudioFromClient()
    }
}
