/*
 * Defines the public recording interface. Recording state, the active request, progress, duration
 * and available positions are exposed as StateFlows for callers to observe. Recording is started
 * with a CreateRecordingRequest and ended by stop or abort. Two flows are mutable, so callers can
 * write them directly.
 */
package com.dorsazo.ekoconnect.recording

import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.di.EkoConnectScope
import com.dorsazo.ekoconnect.network.response.ECRecordingPosition
import com.dorsazo.ekoconnect.recording.dto.CreateRecordingRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@EkoConnectScope
interface RecordingService {
    val ecRecordingStateFlow: StateFlow<ECRecordingResult?>
    val isRecording: StateFlow<Boolean>
    val currentRequest: StateFlow<CreateRecordingRequest?>
    val recordingProgress: StateFlow<Int>
    /**
     * Unlike the read-only flows above, this is a MutableStateFlow, so any holder of the service
     * can change its value.
     */
    val isSendAnalysisEnabled: MutableStateFlow<Boolean>
    /**
     * Mutable like isSendAnalysisEnabled, so it can be set directly as well as through
     * setDuration.
     */
    val recordingDuration: MutableStateFlow<Int>
    val recordingPositions: StateFlow<List<ECRecordingPosition>>

    fun startRecording(request: CreateRecordingRequest): Boolean
    suspend fun getRecording(id: String, device: ECDevice): ECRecording?
    fun getRecordingPositions(device: ECDevice): List<ECRecordingPosition>
    fun abortRecording()
    fun stopRecording()
    fun setDuration(duration: Int)
}
