/*
 * Runs one device recording at a time and turns its result into a saved recording on the server.
 * startRecording asks the device to record, with this service as its listener, then publishes the
 * request and starts a one-second timer that counts progress up to the request's duration. The
 * device later calls back here: onRecordTimeEnd gets upload URLs, saves each returned channel
 * file, creates the recording, publishes it on ecRecordingStateFlow and may send analysis results
 * back to the device, while onError and onDataLoss publish the failure and abort. All outcomes end
 * in stopProgress, and the identity of recordingTimer decides which recording still owns the
 * shared state flows.
 */
package com.dorsazo.ekoconnect.recording

import android.content.Context
import com.dorsazo.ekoconnect.analysis.ECRecordingAnalysis
import com.dorsazo.ekoconnect.analysis.RecordingState
import com.dorsazo.ekoconnect.analysis.getAnalysisUIResults
import com.dorsazo.ekoconnect.auth.ECAuthorizationError
import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.network.requests.ECCreateRecordingRequest
import com.dorsazo.ekoconnect.network.response.ECRecordingPosition
import com.dorsazo.ekoconnect.network.response.RecordingURL
import com.dorsazo.ekoconnect.recording.dto.CreateRecordingRequest
import com.dorsazo.ekoconnect.recording.dto.RecordingChannel
import com.dorsazo.ekoconnect.recording.dto.RecordingMetadata
import com.dorsazo.ekoconnect.recording.dto.SaveRecordingChannelRequest
import com.dorsazo.ekoconnect.recording.dto.SaveRecordingRequest
import com.dorsazo.ekoconnect.recording.dto.getMetadata
import com.dorsazo.ekoconnect.tasker.ECTasker
import com.dorsazo.ekoconnect.utils.ECLogger
import com.dorsazo.library.interfaces.EDStartRecordingListener
import java.io.File
import java.util.Timer
import javax.inject.Inject
import kotlin.concurrent.fixedRateTimer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The service implements both the public RecordingService API and the device library's
 * EDStartRecordingListener, and hands itself to edDevice.startRecording so the recording callbacks
 * land in this same object.
 */
class ECRecordingService @Inject internal constructor(
    private val context: Context,
    private val ecTasker: ECTasker,
    private val recordingRepository: RecordingRepository,
    internal val logger: ECLogger
) : RecordingService, EDStartRecordingListener {
    companion object {
        const val TAG = "ECRecordingService"

        /**
         * setDuration clamps durations to the range between these two bounds, and the progress
         * timer falls back to the minimum when no request is current.
         */
        const val DEFAULT_MAX_RECORDING_DURATION = 255
        const val DEFAULT_MIN_RECORDING_DURATION = 15
    }

    /**
     * Filled in the background by getRecordingPositions, so it can lag behind the value that call
     * returns.
     */
    private val _recordingPositions: MutableStateFlow<List<ECRecordingPosition>> = MutableStateFlow(emptyList())
    /**
     * Set only after the device accepts a start, and cleared to null by the teardown in
     * stopProgress.
     */
    private val _currentRequest: MutableStateFlow<CreateRecordingRequest?> = MutableStateFlow(null)
    private val _isRecording = MutableStateFlow(false)
    /**
     * Read by handleSendAnalysis when a recording completes, so changing it mid-recording affects
     * that recording's analysis.
     */
    override val isSendAnalysisEnabled: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Only setDuration writes this value. startRecording takes its length from request.duration
     * and never reads it.
     */
    override val recordingDuration: MutableStateFlow<Int> = MutableStateFlow(DEFAULT_MIN_RECORDING_DURATION)
    /**
     * Stays null until the first recording. It is (null, null) at start and on data loss,
     * (recording, null) on success, and (null, exception) on failure.
     */
    private val _ecRecordingStateFlow = MutableStateFlow<ECRecordingResult?>(null)
    /**
     * Counts elapsed seconds of the current recording and is reset to 0 on each successful start.
     */
    private val _recordingProgress = MutableStateFlow(0)

    override val recordingPositions: StateFlow<List<ECRecordingPosition>>
        get() = _recordingPositions

    override val currentRequest: StateFlow<CreateRecordingRequest?>
        get() = _currentRequest

    override val isRecording: StateFlow<Boolean>
        get() = _isRecording

    override val ecRecordingStateFlow: StateFlow<ECRecordingResult?>
        get() = _ecRecordingStateFlow

    override val recordingProgress: StateFlow<Int>
        get() = _recordingProgress

    /**
     * Clamps into 15..255 before publishing: 10 becomes 15, 300 becomes 255, and 60 stays 60.
     */
    override fun setDuration(duration: Int) {
        var duration = max(duration, DEFAULT_MIN_RECORDING_DURATION)
        duration = min(duration, DEFAULT_MAX_RECORDING_DURATION)

        recordingDuration.tryEmit(duration)
    }

    /**
     * While a recording is running it returns false at once and touches neither the device nor any
     * state.
     */
    override fun startRecording(request: CreateRecordingRequest): Boolean {
        if (_isRecording.value) {
            return false
        }

        val duration = request.duration

        // On devices that need it, ANC is switched off before recording starts. It is switched
        // back on below if the start fails, or later in stopProgress.
        if (request.device.edDevice.shouldCaptureAndRecoverANCState()) {
            logger.debug(TAG, "turn OFF ANC for CORE 2 with FW < 1.6.0")
            request.device.turnOffAutomaticNoiseCancellation()
        }
        // Passes this service as the listener, so the onRecordTimeEnd, onError and onDataLoss
        // callbacks below belong to this request.
        val result = request.device.edDevice.startRecording(duration.toFloat(), this)
        if (result) {
            if (_currentRequest.tryEmit(request)) {
                _recordingProgress.tryEmit(0)
                _ecRecordingStateFlow.tryEmit(ECRecordingResult(null, null))
                // Only one progress timer may tick at a time. Replacing recordingTimer also makes
                // any pending stopProgress for the old timer skip the shared-state reset.
                recordingTimer?.cancel()
                recordingTimer = startProgress()
                // Tells the device that a recording is in progress, so it can show that state.
                var recordingState = RecordingState(RecordingState.Analysis.recordingInProgress, true, true)
                request.device.edDevice.writeDeviceRecordingState(recordingState.toEDRecordingState())
            } else {
                logger.error(TAG, "-------- recording didn't start --------", null)
            }
        } else {
            logger.error(TAG, "-------- recording didn't start --------", null)
            // ANC is turned back on only if the request says it was on before the start.
            if (request.device.edDevice.shouldCaptureAndRecoverANCState() && request.initialANC == true) {
                logger.debug(TAG, "turn ON ANC again for CORE 2 with FW < 1.6.0")
                request.device.turnOnAutomaticNoiseCancellation()
            }
        }
        // isRecording follows the device's answer, so it becomes false when the start fails.
        _isRecording.tryEmit(result)
        return result
    }

    /**
     * Identifies the active recording: stopProgress compares a timer against it by reference
     * before it resets shared state.
     */
    internal var recordingTimer: Timer? = null

    /**
     * Runs on a non-daemon timer thread and ticks every second after a one-second delay. Each tick
     * reads the current progress, adds one and emits it through ecTasker. With a 30-second
     * request, ticks emit 1 through 30, and the 31st tick finds 31 > 30 and cancels the timer.
     */
    private fun startProgress(): Timer {
        return fixedRateTimer(
            TAG, false,
            initialDelay = 1000,
            period = 1000
        ) {
            val progress = recordingProgress.value + 1
            // If the request was cleared before the tick, the limit falls back to the 15-second
            // minimum.
            if (progress <= (currentRequest.value?.duration ?: DEFAULT_MIN_RECORDING_DURATION)) {
                logger.debug(TAG, "recording progress is $progress ")
                ecTasker.launch {
                    _recordingProgress.emit(progress)
                }
            } else {
                this.cancel()
            }
        }
    }

    /**
     * Teardown runs as a coroutine. It always cancels and purges the given timer, but only the
     * timer that is still current may reset isRecording, restore ANC and clear the request and
     * timer.
     */
    private fun stopProgress(timer: Timer) {
        ecTasker.launch("ecrecording-stop-progress") {
            timer.cancel()
            timer.purge()
            // A newer recording has replaced this timer and owns the shared state.
            if (recordingTimer !== timer) return@launch
            _isRecording.emit(false)

            // A null initialANC is treated as ANC having been off.
            val initialANCOn = currentRequest.value?.initialANC ?: false
            currentRequest.value?.let {
                val device = it.device
                val currentDeviceANCOn = device.isAutomaticNoiseCancellationOn()
                // ANC is only ever switched on here; if it is on now but was off at the start, it
                // is left on.
                if (currentDeviceANCOn != initialANCOn) {
                    if (initialANCOn) {
                        logger.debug(TAG, "turn ON ANC again for CORE 2 with FW < 1.6.0")
                        device.turnOnAutomaticNoiseCancellation()
                    }
                }
            }
            recordingTimer = null
            _currentRequest.tryEmit(null)
        }
    }

    /**
     * The fetch runs on ecTasker and publishes either the recording or the exception, then
     * rethrows so the caller's await also fails.
     */
    override suspend fun getRecording(id: String, device: ECDevice): ECRecording? {
        return ecTasker.async {
            try {
                val recording = recordingRepository.getRecordingBy(id, device)

                _ecRecordingStateFlow.emit(ECRecordingResult(recording, null))
                recording
            } catch (e: Exception) {
                _ecRecordingStateFlow.emit(ECRecordingResult(null, e))
                throw e
            }

        }.await()
    }

    /**
     * Stops the device and tears down through stopProgress. With no active timer the device is
     * told to stop, but no state is reset.
     */
    override fun abortRecording() {
        currentRequest.value?.device?.edDevice?.stopRecording()
        recordingTimer?.let { stopProgress(it) }
    }

    /**
     * Does the same as abortRecording: stops the device, then tears down with the current timer.
     */
    override fun stopRecording() {
        currentRequest.value?.device?.edDevice?.stopRecording()
        recordingTimer?.let { stopProgress(it) }
    }

    /**
     * Returns the cached list before the launched fetch has finished, so the first call returns an
     * empty list and the fresh value arrives through recordingPositions.
     */
    override fun getRecordingPositions(device: ECDevice): List<ECRecordingPosition> {
        ecTasker.launch {
            _recordingPositions.emit(recordingRepository.getRecordingPositions(device))
        }
        return recordingPositions.value
    }

    /**
     * When enabled, it writes an analyzing state to the current request's device and fetches the
     * analysis in the background. Every path that yields no UI result writes done to the device
     * passed in instead.
     */
    private fun handleSendAnalysis(device: ECDevice, recording: ECRecording) {
        if (isSendAnalysisEnabled.value) {
            val deviceToSendResultsTo = currentRequest.value?.device?.edDevice

            val recordingState = RecordingState(RecordingState.Analysis.analyzing, true, true)
            deviceToSendResultsTo?.writeDeviceRecordingState(recordingState.toEDRecordingState())

            ecTasker.launch("Send-Recording-${recording.uuid}-Analysis") {
                try {
                    // A null analysis leads to a null UI result and so to the done state below.
                    val recordingAnalysis: ECRecordingAnalysis? = recording.getRecordingAnalysis()
                    val onBodyDetected = device.edDevice.onBodyDetected

                    val analysisUIResult =
                        recordingAnalysis?.let { it.getAnalysisUIResults(onBodyDetected) }
                    analysisUIResult?.let {
                        val newRecordingState = RecordingState(it, true, true)
                        deviceToSendResultsTo?.writeDeviceRecordingState(
                            newRecordingState.toEDRecordingState()
                        )

                    }
                    // With no UI result the device would otherwise stay in the analyzing state, so
                    // done is written.
                    if (analysisUIResult == null) {
                        device.edDevice.writeDeviceRecordingState(RecordingState(RecordingState.Analysis.done, true, true).toEDRecordingState())
                    }

                } catch (exception: ECAuthorizationError) {
                    logger.error(TAG, "unauthorized to get a recording analysis", exception)
                    device.edDevice.writeDeviceRecordingState(RecordingState(RecordingState.Analysis.done, true, true).toEDRecordingState())
                } catch (exception: Exception) {
                    logger.error(TAG, "failed to get a recording analysis", exception)
                    device.edDevice.writeDeviceRecordingState(RecordingState(RecordingState.Analysis.done, true, true).toEDRecordingState())
                }
            }
        } else {
            device.edDevice.writeDeviceRecordingState(RecordingState(RecordingState.Analysis.done, true, true).toEDRecordingState())
        }
    }

    /**
     * The device library calls this when the recording time has elapsed. If no request is current,
     * only isRecording is reset and nothing is uploaded.
     */
    override fun onRecordTimeEnd(
        audioFilteredFile: File?,
        ecgFilteredFile: File?, ecgLead2FilteredFile: File?, ecgLead3FilteredFile: File?,
        audioRawFile: File?,
        ecgRawFile: File?,
        ecgLead2RawFile: File?, ecgLead3RawFile: File?,
        upsampledFile: File?,
        bleSaveDataFile: File?
    ) {
        _isRecording.tryEmit(false)
        currentRequest.value?.let {
            val device = it.device
            val startedRequest = it
            // The request and timer are captured now, so the teardown in finally stops this
            // recording's timer even if a newer one has started.
            val timer = recordingTimer
            logger.debug(TAG, "--- Recording Complete ---")
            ecTasker.launch("recording-completed") {
                try {
                // The request and timer are captured when the recording ends, so a later
                // recording does not change them.
                val request: CreateRecordingRequest? = startedRequest
                // Suspends until the repository's callback fires; a null URL set becomes an
                // exception that the catch below publishes.
                val url: RecordingURL = getRecordingUploadURLs(device)
                // Metadata comes from the request's device; without it an empty RecordingMetadata
                // is sent and an error is logged.
                val metadata =
                    if (request != null && request.device != null) request.device!!.getMetadata(
                        context
                    ) else null
                if (metadata == null) {
                    logger.error(TAG, "ECRecording: No device specified for metadata", null)
                }

                val recordingRequest = ECCreateRecordingRequest(
                    fileName = url.filename!!,
                    length = request?.duration,
                    position = request?.position?.position,
                    kind = request?.position?.kind,
                    metadata = metadata ?: RecordingMetadata(),
                    stance = request?.position?.stance
                )

                // Adds one upload per non-null file, keyed by channel, for at most eight channels.
                // Missing files just leave their channel out, and upsampledFile and
                // bleSaveDataFile are never uploaded.
                val channels = arrayListOf<SaveRecordingChannelRequest>().apply {
                    audioRawFile?.let {
                        add(
                            SaveRecordingChannelRequest(
                                RecordingChannel.unfiltered_audio_0,
                                it,
                                url.unfilteredAudioURL!!
                            )
                        )
                    }
                    audioFilteredFile?.let {
                        add(
                            SaveRecordingChannelRequest(
                                RecordingChannel.filtered_audio_0,
                                it,
                                url.filteredAudioURL!!
                            )
                        )
                    }
                    ecgRawFile?.let {
                        add(
                            SaveRecordingChannelRequest(
                                RecordingChannel.unfiltered_ecg_0,
                                it,
                                url.unfilteredEcg0URL!!
                            )
                        )
                    }
                    ecgFilteredFile?.let {
                        add(
                            SaveRecordingChannelRequest(
                                RecordingChannel.filtered_ecg_0,
                                it,
                                url.filteredEcg0URL!!
                            )
                        )
                    }
                    ecgLead2RawFile?.let {
                        add(
                            SaveRecordingChannelRequest(
                                RecordingChannel.unfiltered_ecg_1,
                                it, url.unfilteredEcg1URL!!
                            )
                        )
                    }
                    ecgLead2FilteredFile?.let {
                        add(
                            SaveRecordingChannelRequest(
                                RecordingChannel.filtered_ecg_1,
                                it, url.filteredEcg1URL!!
                            )
                        )
                    }
                    ecgLead3RawFile?.let {
                        add(
                            SaveRecordingChannelRequest(
                                RecordingChannel.unfiltered_ecg_2,
                                it,
                                url.unfilteredEcg2URL!!
                            )
                        )
                    }
                    ecgLead3FilteredFile?.let {
                        add(
                            SaveRecordingChannelRequest(
                                RecordingChannel.filtered_ecg_2,
                                it,
                                url.filteredEcg2URL!!
                            )
                        )
                    }
                }.associateBy { it.channel }

                val saveRecordingData =
                    SaveRecordingRequest(filename = url.filename!!, channels = channels)

                // The recording is created only after all channel data is saved. A false result
                // emits nothing, so the flow keeps the (null, null) value from the start.
                val saved = recordingRepository.saveRecordingData(saveRecordingData)
                if (saved) {
                    val createdRecording = recordingRepository.createRecording(
                        device = device,
                        request = recordingRequest
                    )
                    // A null created recording publishes nothing and starts no analysis.
                    createdRecording?.let {
                        logger.debug(TAG, "ECRecording created with ID: ${it.uuid}")
                        _ecRecordingStateFlow.emit(
                            ECRecordingResult(
                                it,
                                null
                            )
                        )
                        // Analysis runs only for a recording that was created and published.
                        handleSendAnalysis(device, it)

                    }
                }

                } catch (e: Exception) {
                    // Any failure in fetching URLs, saving or creating is published as (null,
                    // exception) for observers.
                    logger.error(TAG, "ECRecording: saving the recording failed", e)
                    _ecRecordingStateFlow.emit(ECRecordingResult(null, e))
                } finally {
                    // stops progress
                    timer?.let { stopProgress(it) }
                }
            }
        }
    }

    /**
     * Publishes the error first, then aborts, which stops the device and tears down the progress
     * timer.
     */
    override fun onError(e: Exception?) {
        logger.error(TAG, "---- on Error ----", e)
        _ecRecordingStateFlow.tryEmit(ECRecordingResult(null, e))
        this.abortRecording()
    }

    override fun onDataLoss(
        audioTempFile: File?,
        ecgTempFile: File?,
        ecgLead2TempFile: File?,
        ecgLead3TempFile: File?,
        audioRawFile: File?,
        ecgRawFile: File?,
        ecgLead2RawFile: File?,
        ecgLead3RawFile: File?,
        upsampledFile: File?,
        bleSaveDataFile: File?
    ) {
        logger.error(TAG, "---- on Data Loss ----", null)
        // Data loss publishes an empty result rather than an exception, then aborts the same way
        // as onError.
        _ecRecordingStateFlow.tryEmit(ECRecordingResult(null, null))
        this.abortRecording()
    }

    /**
     * Only logs this; no recording state is changed.
     */
    override fun onInvalidInputTime() {
        logger.error(TAG, "onInvalidInputTime", null)
    }

    /**
     * Only logs this callback; recording state and flows are left as they are.
     */
    override fun recordedAudioCurrentlyStreamingToDevice() {
        logger.error(TAG, "recordedAudioCurrentlyStreamingToDevice", null)
    }

    /**
     * Only logs; progress keeps ticking until a stop, abort or completion.
     */
    override fun noStreamFromDevice() {
        logger.error(TAG, "no stream from device", null)
    }

    /**
     * Turns the repository's callback into a suspend call: a non-null URL set resumes the
     * coroutine and null resumes it with an exception.
     */
    private suspend fun getRecordingUploadURLs(device: ECDevice): RecordingURL {
        return suspendCoroutine { continuation ->
            recordingRepository.getRecordingUploadURLs(device) { url: RecordingURL? ->
                url?.let {
                    continuation.resume(it)
                } ?: continuation.resumeWithException(Exception("$TAG: Recording Upload URLs failed"))
            }
        }
    }
}
