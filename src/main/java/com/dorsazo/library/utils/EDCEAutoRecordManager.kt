/*
 * Runs an automatic recording session for one device as a state machine. Callers feed in
 * per-window signal-quality readings (a probability and an HR quality flag) and impedance on-body
 * readings under this object's lock. Each step publishes a new CEAutoRecordData, and its state
 * also becomes ceAutoRecordState. A session starts from initialized, detects the device on body,
 * then fills a window of probabilities or waits for steady on-body impedance, and then runs a 3 s
 * countdown before starting an EDRecordStreamManager. Main-looper timers start the countdown after
 * 15 s regardless, flag poor signal after 7 s, and move to off-body after repeated bad readings
 * during intermission, which each recorder result enters from an IO coroutine.
 */
package com.dorsazo.library.utils

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.EDRecordStreamManager
import com.dorsazo.library.device.EDDevice
import com.dorsazo.library.models.CEAutoRecordData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach

import kotlin.math.ceil

/**
 * recordType only decides whether readings that arrive during startedRecording bump sampleCount
 * and re-emit the recording duration.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "unused")
class EDCEAutoRecordManager constructor(
    private val device: EDDevice,
    recordType: AutoRecordingType
) {
    /**
     * Declaration order matters: both register methods compare states by ordinal against
     * windowingInProgress, so notInitialized through windowingInProgress count as "still
     * windowing" and anything declared after counts as past it.
     */
    enum class CEAutoRecordState {
        notInitialized, initialized, windowingStart, windowingInProgress, recordingCountdown, startedRecording, intermission, deviceOffBody, deviceOnBody, preparingToRecord, preparingForOffBody, poorSignal, timeout,
    }

    companion object {
        /**
         * Counts the reading that windowingStart enqueues plus four more in windowingInProgress
         * before the average is first checked.
         */
        const val NUM_WINDOWS_TO_START_RECORDING = 5
        const val TIMEOUT_SECONDS = 15L
        const val AUTO_RECORD_THRESHOLD_AVG_PROB =  0.44f
        /**
         * Shares its value with AUTO_RECORD_RESET_WINDOWING_PROB, so a probability that counts as
         * on body is also one that does not reset windowing.
         */
        const val AUTO_RECORD_DEVICE_ON_BODY_PROB = 0.05f
        const val AUTO_RECORD_DEVICE_OFF_BODY_PROB = 0.10f
        const val AUTO_RECORD_OFF_BODY_TIMER = 2L
        const val AUTO_RECORD_RESET_WINDOWING_PROB = 0.05f
        /**
         * Shorter than TIMEOUT_SECONDS. When both timers start together and nothing triggers,
         * poorSignal is published at 7 s and the timeout still starts the countdown at 15 s.
         */
        const val POOR_SIGNAL_TIMEOUT_SECONDS = 7L

        const val HR_SQI_GOOD = 1
        const val HR_SQI_BAD = 0
        private const val TAG = "EDCEAutoRecordManager"

        const val FIFTEEN_SECONDS_IN_AUDIO_SAMPLES = 60000
        const val FIFTEEN_SECONDS_IN_ECG_SAMPLES = 7500
        const val COUNTDOWN_SECONDS = 3
        /**
         * On-body impedance must hold this long, measured between readings, before an impedance
         * trigger.
         */
        private const val IMPEDANCE_ON_BODY_MILLISECONDS = 3000L
        /**
         * The check is "greater than", so the third counted reading starts the off-body timer.
         */
        private const val IMPEDANCE_OFF_BODY_COUNT_THRESHOLD = 2
    }

    /**
     * Recording results are collected on this IO scope. So ceAutoRecordData is written from IO
     * threads as well as from the main-looper timers. A result is handled under this manager's
     * lock, as are the signal-quality and impedance readings, so neither overwrites the other.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.IO)
    /**
     * The coroutine collecting the current recorder's results. It is cancelled before each new
     * recording and in stopRecording.
     */
    private var recordingJob: Job? = null
    /**
     * Mirrors the state of the last value given to ceAutoRecordData and is never assigned anywhere
     * else.
     */
    var ceAutoRecordState: CEAutoRecordState? = null
        private set

    /**
     * Read from the device on every access, so it can be null and each use is null-safe.
     */
    private val adpcmManager: ADPCMManager?
        get() = device.adpcmManager

    var ceAutoRecordData: CEAutoRecordData?
        get() = _ceAutoRecordDataFlow.value
        /**
         * A null value is rejected with IllegalStateException after ceAutoRecordState has already
         * been set to null. tryEmit on a MutableStateFlow always succeeds.
         */
        internal set(value) {
            ceAutoRecordState = value?.state
            _ceAutoRecordDataFlow.tryEmit(
                value ?: throw IllegalStateException()
            )
        }

    /**
     * Holds null only until the init block's initialize() emits initialized.
     */
    private val _ceAutoRecordDataFlow =
        MutableStateFlow<CEAutoRecordData?>(null)
    val ceAutoRecordDataFlow: StateFlow<CEAutoRecordData?> =
        _ceAutoRecordDataFlow.asStateFlow()

    private var countdownTimer: CountDownTimer? = null
    private var timeoutTimer: CountDownTimer? = null
    private var poorSignalTimer: CountDownTimer? = null
    private var offBodyTimer: CountDownTimer? = null

    /**
     * Three device types count as Duo. For them no prefixer is selected and prefixing is never
     * started here.
     */
    private val isDuo =
        device.type == EDBLEDeviceType.DUO || device.type == EDBLEDeviceType.DUO2 || device.type == EDBLEDeviceType.DUO_1_5

    private val isDuo3 = device.type == EDBLEDeviceType.DUO_3

    /**
     * Milliseconds. It is passed to the recorder as a Float and reported minus the prefixed time.
     */
    private var recordingTime = 15000L
    private var recorder: EDRecordStreamManager? = null
    /**
     * ANC state captured by adjustANCIfNecessary and restored by stopSession.
     */
    private var previousANC = false
    private var type: AutoRecordingType = recordType

    /**
     * Only Duo 3 yields impHrAndTF, and every other type yields hrAndTF.
     */
    val triggerType: AutoRecordTriggerType = when {
        isDuo3 -> AutoRecordTriggerType.impHrAndTF
        else -> AutoRecordTriggerType.hrAndTF
    }
    /**
     * Which signal started the current attempt. The sound or imp value decides which register
     * method is still accepted for Duo 3 after windowing.
     */
    private var triggeredType: AutoRecordTriggeredType? = null

    /**
     * Windowing progress counter and not a buffer index. It reaches 3 before the average is
     * checked.
     */
    private var idx: Int = 0
    /**
     * Counts readings received while recording, and is zeroed when each countdown finishes.
     */
    internal var sampleCount: Int = 0
    private var secondsLeft: Int = 0
    private var countdown = COUNTDOWN_SECONDS
    private var onBodyImpedanceStartTimestamp: Long = 0
    private var onBodyImpedance: Boolean = false
    /**
     * True when a window or impedance triggered. The timeout path sets it false, so that recording
     * uses the BAD prefixer.
     */
    private var didGetGoodSignal = false

    /**
     * Computed on every read, so startRecording and each duration update use the value at that
     * moment.
     */
    private val prefixSelector: ADPCMManager.PrependRecordingPrefixerSelection
        get() {
            return when {
                isDuo -> ADPCMManager.PrependRecordingPrefixerSelection.NONE
                didGetGoodSignal -> ADPCMManager.PrependRecordingPrefixerSelection.GOOD
                else -> ADPCMManager.PrependRecordingPrefixerSelection.BAD
            }
        }

    /**
     * Called from the countdown's onFinish on the main looper. The timeout timer is cancelled
     * first so it cannot start a second countdown during the recording.
     */
    private fun startRecording(): Boolean {
        timeoutTimer?.cancel()
        timeoutTimer = null

        // When disconnected nothing is published, so the state stays where the countdown left it
        // and the boolean result is not checked by the caller.
        if (!device.isConnected()) {
            return false
        }

        val recorder = EDRecordStreamManager(
            device.context,
            device.type,
            recordingTime.toFloat()
        )

        recordingJob?.cancel()
        recordingJob =
            scope.launch {
                // Each result clears the three off-body counters, so off-body detection in
                // intermission starts counting afresh after every recording.
                recorder.recordDataFlow.filterNotNull().onEach { synchronized(this@EDCEAutoRecordManager) {
                    lowSQICount = 0
                    lowHrSQICount = 0
                    offBodyImpedanceCount = 0

                    // Gains are copied for a data-loss or clean result, and are skipped only when
                    // an exception arrives without data loss.
                    if (it.dataLoss || it.exception == null) {
                        device.audioGainsUnfiltered = it.audioGainsUnfiltered?.toList()
                        device.audioGainsFiltered = it.audioGainsFiltered?.toList()
                    }

                    // Data loss is checked before the exception, so a result with both is reported
                    // as data loss and keeps its file paths.
                    if (it.dataLoss) {
                        Log.d(TAG, "*** intermission daata loss")
                        // Duo results carry audio and one ECG file, Duo 3 adds leads 2 and 3, and
                        // other devices carry audio only. The files read with !! are assumed
                        // present, and a missing one throws inside the collector.
                        ceAutoRecordData = if (isDuo) {
                            CEAutoRecordData(
                                state = CEAutoRecordState.intermission,
                                message = "Error",
                                reason = "Recording experienced data loss, idx=$idx",
                                filteredAudioAbsoluteFilePath = it.filteredAudioFile!!.absolutePath,
                                filteredEcgAbsoluteFilePath = it.filteredEcgFile!!.absolutePath,
                                unfilteredAudioAbsoluteFilePath = it.unfilteredAudioFile!!.absolutePath,
                                unfilteredEcgAbsoluteFilePath = it.unfilteredEcgFile!!.absolutePath,
                                upsampledAudioAbsoluteFilePath = it.upsampledAudioFile?.absolutePath,
                                bleSaveDataFilePath = it.bleSaveDataFile?.absolutePath
                            )
                        } else if (isDuo3) {
                            CEAutoRecordData(
                                state = CEAutoRecordState.intermission,
                                message = "Error",
                                reason = "Recording experienced data loss, idx=$idx",
                                filteredAudioAbsoluteFilePath = it.filteredAudioFile!!.absolutePath,
                                filteredEcgAbsoluteFilePath = it.filteredEcgFile!!.absolutePath,
                                filteredEcgLead2AbsoluteFilePath = it.filteredEcgLead2File!!.absolutePath,
                                filteredEcgLead3AbsoluteFilePath = it.filteredEcgLead3File!!.absolutePath,
                                unfilteredAudioAbsoluteFilePath = it.unfilteredAudioFile!!.absolutePath,
                                unfilteredEcgAbsoluteFilePath = it.unfilteredEcgFile!!.absolutePath,
                                unfilteredEcgLead2AbsoluteFilePath = it.unfilteredEcgLead2File!!.absolutePath,
                                unfilteredEcgLead3AbsoluteFilePath = it.unfilteredEcgLead3File!!.absolutePath,
                                upsampledAudioAbsoluteFilePath = it.upsampledAudioFile?.absolutePath,
                                bleSaveDataFilePath = it.bleSaveDataFile?.absolutePath
                            )
                        } else {
                            CEAutoRecordData(
                                state = CEAutoRecordState.intermission,
                                message = "Error",
                                reason = "Recording experienced data loss, idx=$idx",
                                filteredAudioAbsoluteFilePath = it.filteredAudioFile!!.absolutePath,
                                unfilteredAudioAbsoluteFilePath = it.unfilteredAudioFile!!.absolutePath,
                                upsampledAudioAbsoluteFilePath = it.upsampledAudioFile?.absolutePath,
                                bleSaveDataFilePath = it.bleSaveDataFile?.absolutePath
                            )
                        }
                    } else if (it.exception != null) {
                        // An aborted recording publishes intermission with no file paths.
                        Log.d(TAG, "*** intermission exception")
                        ceAutoRecordData = CEAutoRecordData(
                            state = CEAutoRecordState.intermission,
                            message = "Error",
                            reason = "Recording aborted: ${it.exception}"
                        )
                    } else {
                        // A clean result also moves the session to intermission, where the
                        // register methods run off-body checks.
                        Log.d(TAG, "*** intermission recording complete")
                        ceAutoRecordData = if (isDuo) {
                            CEAutoRecordData(
                                state = CEAutoRecordState.intermission,
                                message = "Recording complete, idx=$idx",
                                filteredAudioAbsoluteFilePath = it.filteredAudioFile!!.absolutePath,
                                filteredEcgAbsoluteFilePath = it.filteredEcgFile!!.absolutePath,
                                unfilteredAudioAbsoluteFilePath = it.unfilteredAudioFile!!.absolutePath,
                                unfilteredEcgAbsoluteFilePath = it.unfilteredEcgFile!!.absolutePath,
                                upsampledAudioAbsoluteFilePath = it.upsampledAudioFile?.absolutePath,
                                bleSaveDataFilePath = it.bleSaveDataFile?.absolutePath
                            )
                        } else if (isDuo3) {
                            CEAutoRecordData(
                                state = CEAutoRecordState.intermission,
                                message = "Recording complete, idx=$idx",
                                filteredAudioAbsoluteFilePath = it.filteredAudioFile!!.absolutePath,
                                filteredEcgAbsoluteFilePath = it.filteredEcgFile!!.absolutePath,
                                filteredEcgLead2AbsoluteFilePath = it.filteredEcgLead2File!!.absolutePath,
                                filteredEcgLead3AbsoluteFilePath = it.filteredEcgLead3File!!.absolutePath,
                                unfilteredAudioAbsoluteFilePath = it.unfilteredAudioFile!!.absolutePath,
                                unfilteredEcgAbsoluteFilePath = it.unfilteredEcgFile!!.absolutePath,
                                unfilteredEcgLead2AbsoluteFilePath = it.unfilteredEcgLead2File!!.absolutePath,
                                unfilteredEcgLead3AbsoluteFilePath = it.unfilteredEcgLead3File!!.absolutePath,
                                upsampledAudioAbsoluteFilePath = it.upsampledAudioFile?.absolutePath,
                                bleSaveDataFilePath = it.bleSaveDataFile?.absolutePath
                            )
                        } else {
                            CEAutoRecordData(
                                state = CEAutoRecordState.intermission,
                                message = "Recording complete, idx=$idx",
                                filteredAudioAbsoluteFilePath = it.filteredAudioFile!!.absolutePath,
                                unfilteredAudioAbsoluteFilePath = it.unfilteredAudioFile!!.absolutePath,
                                upsampledAudioAbsoluteFilePath = it.upsampledAudioFile?.absolutePath,
                                bleSaveDataFilePath = it.bleSaveDataFile?.absolutePath
                            )
                        }
                    }
                } }.collect()
            }

        // Kept so that stopRecording can stop it later.
        this.recorder = recorder

        // Example: if getPrefixedTime returned 3000 ms, the reported duration would be 15000 -
        // 3000 = 12000 ms. Without an ADPCMManager it is the full 15000.
        ceAutoRecordData = CEAutoRecordData(
            state = CEAutoRecordState.startedRecording,
            recordingDuration = recordingTime -
                    (adpcmManager
                        ?.getPrefixedTime(prefixSelection = prefixSelector) ?: 0L),
            message = "Recording started"
        )
        // The recorder is handed over with the same prefixer choice used for the duration, and
        // prefixing stops only after that.
        adpcmManager?.apply {
            setRecordingManager(recorder, prefixerSelect = prefixSelector)
            stopPrefixingForAutoRecord()
        }
        return true
    }

    /**
     * Cancels the collector before stopping the recorder. Both references are cleared, so a second
     * call does nothing.
     */
    private fun stopRecording() {
        recordingJob?.cancel()
        recorder?.let {
            it.stop()
        }
        recordingJob = null
        recorder = null
    }

    /**
     * Cancels and clears all four timers. Each is only recreated by its own start method.
     */
    private fun cancelTimers() {
        countdownTimer?.let {
            it.cancel()
            countdownTimer = null
        }

        timeoutTimer?.let {
            it.cancel()
            timeoutTimer = null
        }

        poorSignalTimer?.let {
            it.cancel()
            poorSignalTimer = null
        }

        offBodyTimer?.let {
            it.cancel()
            offBodyTimer = null
        }
    }

    /**
     * Declared above init so that it already exists when initialize() clears it during
     * construction.
     */
    internal var rawProbabilityBuffer = RingBuffer<Float>()

    /**
     * Property initializers written below this block run after it. Any field declared there gets
     * its declared value back, so initialize() may set it only to that value, as with onBody.
     */
    init {
        initialize()
    }

    /**
     * Emits initialized first, then cancels every timer and any recording and empties the window
     * buffer. onBody and idx start again, so the next session checks on-body and fills a whole
     * window; sampleCount and didGetGoodSignal are left unchanged.
     */
    private fun initialize() {
        onBodyImpedanceStartTimestamp = 0L
        onBodyImpedance = false
        onBody = false
        idx = 0
        triggeredType = null
        ceAutoRecordData = CEAutoRecordData(state = CEAutoRecordState.initialized)
        cancelTimers()
        stopRecording()
        rawProbabilityBuffer.clear()
        countdown = COUNTDOWN_SECONDS
    }

    /**
     * Only restarts windowing from windowingInProgress or recordingCountdown, and does nothing in
     * any other state. The window buffer is kept, but the window's count starts again.
     */
    fun reset() {
        when (ceAutoRecordState) {
            CEAutoRecordState.windowingInProgress, CEAutoRecordState.recordingCountdown -> {
                cancelTimers()
            } else -> return
        }
        onBodyImpedanceStartTimestamp = 0L
        onBodyImpedance = false
        triggeredType = null
        idx = 0
        // onBody is not cleared here, so if on-body was already detected, the next windowingStart
        // reading skips the on-body check and goes straight to enqueueing.
        ceAutoRecordData = CEAutoRecordData(state = CEAutoRecordState.windowingStart)
    }

    /**
     * Acts only from initialized, and any other state is left unchanged. After stopSession,
     * initialize() makes a new session possible.
     */
    fun startSession() {
        when (ceAutoRecordState) {
            CEAutoRecordState.initialized -> {
                // ANC is captured and turned off before prefixing starts for non-Duo devices.
                adjustANCIfNecessary()
                if (!isDuo) {
                    adpcmManager?.startPrefixingForAutoRecord()
                }
                triggeredType = null
                onBodyImpedanceStartTimestamp = 0L
                ceAutoRecordData = CEAutoRecordData(state = CEAutoRecordState.windowingStart)
            }

            else -> {
            }
        }
    }

    /**
     * initialize() cancels timers and any recording first. ANC is then put back only if it now
     * differs from the captured value, and prefixing is stopped for every device type.
     */
    fun stopSession() {
        initialize()
        if (device.shouldCaptureAndRecoverANCState()) {
            if (previousANC && !device.isActiveNoiseCancellationOn) {
                device.turnOnActiveNoiseCancellation()
            } else if (!previousANC && device.isActiveNoiseCancellationOn) {
                device.turnOffActiveNoiseCancellation()
            }
        }
        adpcmManager?.stopPrefixingForAutoRecord()
    }

    /**
     * Only devices that report shouldCaptureAndRecoverANCState have ANC saved and switched off.
     */
    private fun adjustANCIfNecessary() {
        if (device.shouldCaptureAndRecoverANCState()) {
            previousANC = device.isActiveNoiseCancellationOn
            device.turnOffActiveNoiseCancellation()
        }
    }

    /**
     * Calls the handler synchronously, and only when a state exists.
     */
    fun getState(handler: (CEAutoRecordState) -> Unit) {
        ceAutoRecordState?.let {
            handler(it)
        }
    }

    /**
     * Averages whatever the buffer currently holds. An empty buffer gives NaN, which fails the >=
     * threshold, but both callers enqueue first.
     */
    private fun calculateAvgProb(): Float {
        val data = rawProbabilityBuffer.contents()
        return data.average().toFloat()
    }

    /**
     * Publishes preparingToRecord with the trigger at once. The timer itself is built 10 ms later
     * on the main looper, so its callbacks run there.
     */
    private fun startCountdownTimer() {
        countdownTimer?.cancel()
        ceAutoRecordData =
            CEAutoRecordData(state = CEAutoRecordState.preparingToRecord, triggeredType = triggeredType)
        secondsLeft = COUNTDOWN_SECONDS

        Handler(Looper.getMainLooper()).postDelayed({
            // start countdown
            countdownTimer =
                object : CountDownTimer((COUNTDOWN_SECONDS * 1000L), 1000L) {
                    // Clears the window and sampleCount before recording, so a later session
                    // starts with an empty window.
                    override fun onFinish() {
                        rawProbabilityBuffer.clear()
                        sampleCount = 0
                        startRecording()
                        countdownTimer = null
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        // Stops counting once anything else, such as reset or off-body handling,
                        // has changed the state.
                        if (ceAutoRecordState != CEAutoRecordState.preparingToRecord && ceAutoRecordState != CEAutoRecordState.recordingCountdown) {
                            cancel()
                            return
                        }
                        // Rounds up to whole seconds: 2995 ms gives ceil(2.995) = 3, then 3000 /
                        // 1000.0 = 3.
                        secondsLeft = ceil(millisUntilFinished / 1000.0).times(1000).div(1000.0).toInt()
                        ceAutoRecordData =
                            CEAutoRecordData(
                                state = CEAutoRecordState.recordingCountdown,
                                recordingCountdown = secondsLeft
                            )
                    }
                }
            countdownTimer?.start()
        }, 10)
    }

    private fun startTimeoutTimer() {
        // For Duo 3 the first timeout, possibly started by impedance, keeps running. Later on-body
        // detections do not push the deadline back.
        if (triggerType == AutoRecordTriggerType.impHrAndTF && timeoutTimer != null) {
            // block timeout for Duo 3 until the recording started
            return
        }

        timeoutTimer?.cancel()
        timeoutTimer =
            object : CountDownTimer((TIMEOUT_SECONDS * 1000L), 1000L) {
                override fun onFinish() {
                    // From any other state, including windowing and poorSignal, the timeout starts
                    // the countdown anyway.
                    if (ceAutoRecordState != CEAutoRecordState.startedRecording && ceAutoRecordState != CEAutoRecordState.preparingToRecord) {
                        // The forced recording uses the BAD prefixer, and the trigger defaults to
                        // sound when nothing set it.
                        didGetGoodSignal = false

                        if (triggeredType == null) {
                            triggeredType = AutoRecordTriggeredType.sound
                        }

                        startCountdownTimer()
                    }

                    // Cleared so that the Duo 3 guard above lets a later session create a new
                    // timeout.
                    timeoutTimer = null
                }

                override fun onTick(millisUntilFinished: Long) {
                }
            }
        timeoutTimer?.start()
    }

    /**
     * Started only after signal-based on-body detection. Both trigger paths cancel it.
     */
    private fun startPoorSignalTimer() {
        poorSignalTimer?.cancel()
        poorSignalTimer =
            object : CountDownTimer((POOR_SIGNAL_TIMEOUT_SECONDS * 1000L), 1000L) {
                // After poorSignal neither register method acts, so only the timeout or a new
                // session moves on.
                override fun onFinish() {
                    rawProbabilityBuffer.clear()
                    ceAutoRecordData =
                        CEAutoRecordData(state = CEAutoRecordState.poorSignal)
                }

                override fun onTick(millisUntilFinished: Long) {
                }
            }
        poorSignalTimer?.start()
    }

    private var offBodyImpedanceCount: Int = 0
    /**
     * Publishes preparingForOffBody after 10 ms, then builds a 2 s timer after another 10 ms. In
     * those states neither register method acts, so repeated bad readings stop restarting this
     * sequence once the first post runs.
     */
    private fun startDeviceOffBodyTimer() {
        offBodyTimer?.cancel()
        // This local shadows the countdown field, whose value is not used here.
        val countdown = 2000L

        val mainLooper = Looper.getMainLooper()
        Handler(mainLooper).postDelayed({
            ceAutoRecordData =
                CEAutoRecordData(state = CEAutoRecordState.preparingForOffBody)
            Handler(mainLooper).postDelayed({
                offBodyTimer =
                    object : CountDownTimer(
                        countdown,
                        1000L
                    ) {
                        override fun onFinish() {
                            ceAutoRecordData =
                                CEAutoRecordData(
                                    state = CEAutoRecordState.deviceOffBody,
                                )
                            // Clearing onBody makes the next windowingStart reading run on-body
                            // detection again.
                            onBody = false
                        }

                        override fun onTick(millisUntilFinished: Long) {
                        }
                    }
                offBodyTimer?.start()
            }, 10)

        }, 10)
    }

    /**
     * Publishes deviceOnBody and starts prefixing for non-Duo devices when the reading qualifies.
     * The caller then republishes windowingStart.
     */
    private fun checkDeviceOnBody(rawProbability: Float, hrSQI: Int): Boolean {
        when (triggerType) {
            AutoRecordTriggerType.hr -> {
                if (hrSQI == HR_SQI_GOOD) {
                    ceAutoRecordData =
                        CEAutoRecordData(
                            state = CEAutoRecordState.deviceOnBody,
                        )
                    if (!isDuo) {
                        adpcmManager?.startPrefixingForAutoRecord()
                    }
                    return true
                }
            }
            AutoRecordTriggerType.impHrAndTF, AutoRecordTriggerType.hrAndTF, AutoRecordTriggerType.TF -> {
                // Example: 0.05 counts as on body, and 0.049 does not.
                if (rawProbability >= AUTO_RECORD_DEVICE_ON_BODY_PROB) {
                    ceAutoRecordData =
                        CEAutoRecordData(
                            state = CEAutoRecordState.deviceOnBody,
                        )
                    if (!isDuo) {
                        adpcmManager?.startPrefixingForAutoRecord()
                    }
                    return true
                }
            }
            // none and imp never detect the device on body here.
            else -> {}
        }
        return false
    }

    private var lowHrSQICount: Int = 0
    private var lowSQICount: Int = 0
    internal var onBody: Boolean = false
    /**
     * The caller passes the current counter fields, so counts persist across readings until a
     * recording result or a good reading zeroes them.
     */
    private fun checkDeviceOffBody(rawProbability: Float, hrSQI: Int, lowSQIC: Int, lowHrSQIC: Int) {
        lowSQICount = lowSQIC
        lowHrSQICount = lowHrSQIC

        // Probabilities below 0.10 count as low. Example: 0.08, 0.09, 0.07 give counts 1, 2, 3.
        if (rawProbability < AUTO_RECORD_DEVICE_OFF_BODY_PROB) {
            lowSQICount++
        } else {
            lowSQICount = 0
        }

        if (hrSQI == HR_SQI_BAD) {
            lowHrSQICount++
        } else {
            lowHrSQICount = 0
        }

        when (triggerType) {
            AutoRecordTriggerType.hr -> {
                // Three consecutive bad HR readings start the off-body timer. A good reading
                // restarts the count.
                if (lowHrSQICount > 2) {
                    startDeviceOffBodyTimer()
                    adpcmManager?.clearAutoRecordPrefixers()
                } else if (ceAutoRecordData?.state ?: null != CEAutoRecordState.intermission) {
                    ceAutoRecordData =
                        CEAutoRecordData(
                            state = CEAutoRecordState.intermission,
                        )
                }
            }
            AutoRecordTriggerType.impHrAndTF, AutoRecordTriggerType.hrAndTF -> {
                // While impedance last reported on body, bad HR readings never start the off-body
                // timer for these trigger types.
                if (!onBodyImpedance && lowHrSQICount > 2) {
                    startDeviceOffBodyTimer()
                    adpcmManager?.clearAutoRecordPrefixers()
                } else if (ceAutoRecordData?.state ?: null != CEAutoRecordState.intermission) {
                    ceAutoRecordData =
                        CEAutoRecordData(
                            state = CEAutoRecordState.intermission,
                        )
                }
            }
            AutoRecordTriggerType.TF -> {
                if (lowSQICount > 2) {
                    startDeviceOffBodyTimer()
                    adpcmManager?.clearAutoRecordPrefixers()
                } else if (ceAutoRecordData?.state ?: null != CEAutoRecordState.intermission) {
                    ceAutoRecordData =
                        CEAutoRecordData(
                            state = CEAutoRecordState.intermission,
                        )
                }
            }
            else -> {}
        }
    }

    /**
     * Readings below 0.05 discard the window for the probability-based trigger types.
     */
    private fun shouldResetWindowing(rawProbability: Float): Boolean {
        return when (triggerType) {
            AutoRecordTriggerType.hr -> {
                false
            }
            AutoRecordTriggerType.impHrAndTF, AutoRecordTriggerType.hrAndTF, AutoRecordTriggerType.TF -> {
                rawProbability < AUTO_RECORD_RESET_WINDOWING_PROB
            }
            else -> false
        }
    }

    /**
     * Example: 0.3, 0.5, 0.5, 0.4, 0.6 average 0.46, which is at least 0.44, so recording is
     * triggered.
     */
    private fun shouldTriggerAutoRecord(avgRawTFProbability: Float, hrSQI: Int): Boolean {
        return when (triggerType) {
            AutoRecordTriggerType.hr -> {
                hrSQI == HR_SQI_GOOD
            }
            AutoRecordTriggerType.impHrAndTF, AutoRecordTriggerType.hrAndTF, AutoRecordTriggerType.TF -> {
                avgRawTFProbability >= AUTO_RECORD_THRESHOLD_AVG_PROB
            }
            else -> false
        }
    }

    /**
     * Shares its lock with registerImpedanceOnBody and the result collector, but not with the
     * main-looper timer callbacks.
     */
    @Synchronized
    fun registerSignalQuality(rawProbability: Float, hrSQI: Int) {
        // For Duo 3, once impedance has triggered, signal readings are ignored beyond
        // windowingInProgress. Other devices always pass this check when a state exists.
        if (ceAutoRecordState != null && (triggerType != AutoRecordTriggerType.impHrAndTF || triggeredType != AutoRecordTriggeredType.imp || ceAutoRecordState!! <= CEAutoRecordState.windowingInProgress)) {
            when (ceAutoRecordState) {
                CEAutoRecordState.windowingInProgress -> {
                    Log.d(TAG, "*** registering prob $rawProbability")

                    if (shouldResetWindowing(rawProbability)) {
                        rawProbabilityBuffer.clear()
                        idx = 0
                        if (!onBodyImpedance) {
                            ceAutoRecordData = CEAutoRecordData(state = CEAutoRecordState.windowingStart)
                        }
                        return
                    }
                    rawProbabilityBuffer.enqueue(rawProbability)
                    // Trace: windowingStart enqueued the first reading with idx 0. The next three
                    // raise idx to 1, 2 and 3, and the fifth reading fails 3 + 1 < 4 and checks
                    // the average. A failed check leaves idx at 3, so every later reading
                    // rechecks.
                    if (idx + 1 < NUM_WINDOWS_TO_START_RECORDING - 1) {
                        idx++
                        ceAutoRecordData =
                            CEAutoRecordData(state = CEAutoRecordState.windowingInProgress)
                        return
                    } else if (shouldTriggerAutoRecord(calculateAvgProb(), hrSQI)) {
                        didGetGoodSignal = true
                        triggeredType = AutoRecordTriggeredType.sound
                        Log.d(TAG, "*** preparingToRecord ($triggeredType)")
                        timeoutTimer?.let {
                            it.cancel()
                            timeoutTimer = null
                        }

                        poorSignalTimer?.let {
                            it.cancel()
                            poorSignalTimer = null
                        }

                        // The window is emptied before the countdown, so a later session cannot
                        // reuse these probabilities.
                        rawProbabilityBuffer.clear()
                        startCountdownTimer()
                    } else {
                        ceAutoRecordData =
                            CEAutoRecordData(state = CEAutoRecordState.windowingInProgress)
                    }
                }

                CEAutoRecordState.windowingStart -> {
                    Log.d(TAG, "*** registering prob $rawProbability")

                    // On-body detection runs once, until the off-body timer or a new session clears
                    // onBody. It also starts the 15 s timeout and the 7 s poor-signal timer.
                    if (!onBody) {
                        onBody = checkDeviceOnBody(rawProbability, hrSQI)
                        if (onBody) {
                            ceAutoRecordData = CEAutoRecordData(state = CEAutoRecordState.windowingStart)  // force an update
                            triggeredType = AutoRecordTriggeredType.sound
                            startTimeoutTimer()
                            startPoorSignalTimer()
                        }
                    }

                    // A reading below 0.05 is dropped and the state stays windowingStart, so
                    // windowing waits for a usable reading.
                    if (shouldResetWindowing(rawProbability)) {
                        return
                    }
                    rawProbabilityBuffer.enqueue(rawProbability)
                    ceAutoRecordData =
                        CEAutoRecordData(state = CEAutoRecordState.windowingInProgress)
                }

                // Readings during a recording only refresh the published duration. They do not
                // affect the recording itself.
                CEAutoRecordState.startedRecording -> {
                    when (type) {
                        AutoRecordingType.typeECG, AutoRecordingType.typePCG -> {
                            sampleCount++
                            ceAutoRecordData = CEAutoRecordData(
                                state = CEAutoRecordState.startedRecording,
                                recordingDuration = recordingTime -
                                        (adpcmManager
                                            ?.getPrefixedTime(prefixSelection = prefixSelector) ?: 0L),
                                message = "Recording started"
                            )
                        }
                    }
                }

                CEAutoRecordState.intermission -> {
                    // Signal readings during intermission feed the off-body counters.
                    checkDeviceOffBody(rawProbability, hrSQI, lowSQICount, lowHrSQICount)
                }
                else -> {}
            }
        }
    }

    @Synchronized
    fun registerImpedanceOnBody(onBody: Boolean) {
        onBodyImpedance = onBody
        if (onBody) {
            offBodyImpedanceCount = 0
        }

        // For Duo 3, once sound has triggered, impedance readings are ignored beyond
        // windowingInProgress. For other devices they always pass this check when a state exists.
        if (ceAutoRecordState != null && (triggerType != AutoRecordTriggerType.impHrAndTF || triggeredType != AutoRecordTriggeredType.sound || ceAutoRecordState!! <= CEAutoRecordState.windowingInProgress)) {
            when (ceAutoRecordState) {
                CEAutoRecordState.windowingInProgress -> {
                    // Any off-body reading restarts the 3 s hold. Example: on body first at t=1000
                    // sets the stamp, a reading at t=3999 is 2999 ms in and keeps windowing, and
                    // one at t=4000 triggers.
                    if (!onBody) {
                        onBodyImpedanceStartTimestamp = 0L
                    } else if (onBodyImpedanceStartTimestamp == 0L) {
                        // assign the on body timestamp
                        onBodyImpedanceStartTimestamp = System.currentTimeMillis()
                    }

                    val now = System.currentTimeMillis()
                    val impedanceOnBodyTime = now - onBodyImpedanceStartTimestamp

                    if (onBodyImpedanceStartTimestamp != 0L && impedanceOnBodyTime >= IMPEDANCE_ON_BODY_MILLISECONDS) {
                        didGetGoodSignal = true
                        triggeredType = AutoRecordTriggeredType.imp
                        Log.d(
                            TAG,
                            "*** preparingToRecord ($triggeredType, $impedanceOnBodyTime)"
                        )
                        timeoutTimer?.let {
                            it.cancel()
                            timeoutTimer = null
                        }

                        poorSignalTimer?.let {
                            it.cancel()
                            poorSignalTimer = null
                        }

                        startCountdownTimer()
                    } else {
                        ceAutoRecordData =
                            CEAutoRecordData(state = CEAutoRecordState.windowingInProgress)
                    }
                }

                CEAutoRecordState.windowingStart -> {
                    // Marks the trigger as imp, starts the timeout and stamps the start of the
                    // on-body hold. The state is deviceOnBody until the next impedance reading.
                    if (onBody) {
                        ceAutoRecordData =
                            CEAutoRecordData(state = CEAutoRecordState.deviceOnBody)
                        if (!isDuo) {
                            adpcmManager?.startPrefixingForAutoRecord()
                        }
                        triggeredType = AutoRecordTriggeredType.imp
                        startTimeoutTimer()

                        onBodyImpedanceStartTimestamp = System.currentTimeMillis()
                    }
                }

                CEAutoRecordState.startedRecording -> {
                    when (type) {
                        AutoRecordingType.typeECG, AutoRecordingType.typePCG -> {
                            sampleCount++
                            ceAutoRecordData = CEAutoRecordData(
                                state = CEAutoRecordState.startedRecording,
                                recordingDuration = recordingTime -
                                        (adpcmManager
                                            ?.getPrefixedTime(prefixSelection = prefixSelector) ?: 0L),
                                message = "Recording started"
                            )
                        }
                    }
                }

                CEAutoRecordState.intermission -> {
                    Log.d(TAG, "*** intermission")
                    // An on-body reading zeroes the count above and then counts as 1, so only
                    // off-body readings build it up. Example: true, false, false gives 1, 2, 3,
                    // which starts the off-body timer, while repeated true readings stay at 1.
                    if (++offBodyImpedanceCount > IMPEDANCE_OFF_BODY_COUNT_THRESHOLD) {
                        Log.d(TAG, "*** startDeviceOffBodyTimer")
                        startDeviceOffBodyTimer()
                        adpcmManager?.clearAutoRecordPrefixers()
                    } else if (ceAutoRecordState != CEAutoRecordState.intermission) {
                        ceAutoRecordData =
                            CEAutoRecordData(
                                state = CEAutoRecordState.intermission,
                            )
                    }
                }

                // Any impedance reading here, on body or not, moves deviceOnBody on to
                // windowingInProgress, where the hold timer is checked.
                CEAutoRecordState.deviceOnBody -> {
                    ceAutoRecordData =
                        CEAutoRecordData(state = CEAutoRecordState.windowingInProgress)
                }

                else -> {}
            }
        }
    }
}
