/*
 * Forwards start, stop, initialize, stream-status and feed calls to the library's AudioInterface.
 * startAudio, stopAudio and initialize return nothing from their async calls, so callers cannot
 * wait for those calls to finish. isStreamStarted and feedAudio hand back the Deferred so the
 * caller can await the result.
 */
package com.dorsazo.ekoconnect.audio

import com.dorsazo.library.AudioInterface
import kotlinx.coroutines.Deferred

class LocalAudioStreamingManager {
    val audioInterface: AudioInterface = AudioInterface.instance
    var audioDevice: Int = -1

    fun startAudio() {
        audioInterface.startAudioAsync()
    }

    fun stopAudio() {
        audioInterface.stopAudioAsync()
    }

    fun initialize() {
        audioInterface.initializeAsync()
    }

    fun isStreamStarted(): Deferred<Boolean> {
        return audioInterface.getIsStreamStartedAsync()
    }

    fun feedAudio(data: ShortArray): Deferred<Boolean> {
        return audioInterface.feedAudioAsync(data)
    }

    fun setGainLevel(gainLevel: Float) {

    }

}
