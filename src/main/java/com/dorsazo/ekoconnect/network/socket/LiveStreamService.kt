package com.dorsazo.ekoconnect.network.socket

import com.dorsazo.ekoconnect.analysis.ECRecordingAnalysis
import com.dorsazo.ekoconnect.data.entities.recording.ECRecordingKind
import com.dorsazo.ekoconnect.data.entities.recording.ECRecordingStance
import com.dorsazo.ekoconnect.device.ECDeviceType
import com.dorsazo.ekoconnect.eventlisteners.external.ECLiveStreamListener
import com.dorsazo.ekoconnect.network.response.ECRecordingPosition
import com.dorsazo.ekoconnect.network.response.LiveStreamURL
import com.dorsazo.ekoconnect.recording.ECRecording
import com.dorsazo.ekoconnect.recording.dto.ECRecordingChannel
import kotlinx.coroutines.flow.StateFlow

/**
 * Contract for streaming stethoscope audio to a server and relaying recording and analysis events.
 */
interface LiveStreamService {

    fun liveStreamURL(): LiveStreamURL?
    /**
     * Nullable flow of the URL; liveStreamURL() fetches one when it is null.
     */
    val liveStreamURLFlow: StateFlow<LiveStreamURL?>
    fun getTimeStamp(): String
    val liveStreamActive: StateFlow<Boolean>


    /**
     * Start the live stream
     *
     * @param listener listener for the live stream
     */
    fun startLiveStream(listener: ECLiveStreamListener?)

    /**
     * Stop the live stream
     */
    fun stopLiveStream()

    /**
     * Set the kind of recording to convey to server.
     *
     * @param kind The kind of recording.
     */
    fun setRecordingKind(kind: ECRecordingKind)

    /**
     * Set the recording position to convey to server.
     *
     * @param position The anatomical position of the stethoscope.
     */
    fun setRecordingPosition(position: ECRecordingPosition)

    /**
     * Set the recording stance to convey to server.
     *
     * @param stance Patient is sitting/standing?
     */
    fun setRecordingStance(stance: ECRecordingStance)

    /**
     * Choose whether filtered stethoscope audio is used for the live stream.
     *
     * @param value If true, then use filtered audio.
     */
    fun useFilteredAudio(value: Boolean)


    /**
     * Recording and analysis lifecycle callbacks; recordingId and kind may be null.
     */
    fun onAnalyseIsStarted(recordingId: String?, kind: String?)
    fun onAnalyseFinished(analysisResult: ECRecordingAnalysis?)
    fun onRecordingStarted(recordingDuration: Float)
    fun onRecordingEnded(recording: ECRecording)
    fun onRecordingFailed(recordingFailedReason: String?)

    /**
     * Pushes one block of samples per channel. heartRate, position and posture may each be null.
     */
    fun feed(
        ecDeviceType: ECDeviceType,
        bulk: Map<ECRecordingChannel, ShortArray>,
        heartRate: Int?,
        position: String?,
        posture: String?
    )
}
