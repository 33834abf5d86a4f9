/*
 * Drives automatic background recording on a connected device from two inputs: PCG signal-quality
 * probabilities (registerSignalQuality, fed by the registered SignalQualityReceiver) and impedance
 * on-body flags (registerImpedanceOnBody). Each input moves a state machine from idle through
 * windowing to startedRecording, which calls the device's startRecording with this object as
 * listener. The listener callbacks then move it to completedRecording or back to idle. Every
 * transition goes through setBgAutoRecordData, which mirrors the state into bgAutoRecordState,
 * publishes it on a StateFlow, switches noise cancellation around recordings and applies
 * parameters queued while not idle. onCreate must run for the receiver's samples to arrive, and
 * onDestroy removes the receiver.
 */
package com.dorsazo.library.utils

import android.os.CountDownTimer
import android.util.Log
import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.device.EDDevice
import com.dorsazo.library.interfaces.EDStartRecordingListener
import com.dorsazo.library.models.BGAutoRecordData
import com.pelbefen.filter.DataType
import com.pelbefen.filter.SignalQualityReceiver
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Acts as the listener for the recordings it starts itself, because startRecording is passed this
 * instance, so onRecordTimeEnd, onDataLoss and the error callbacks below close out each
 * auto-triggered recording.
 */
class EDBGAutoRecordManager : EDStartRecordingListener {
    var device: EDDevice? = null
        set(value) {
            // Only a change of address counts as a new device: assigning another object with the
            // same address (or null over null) keeps the old reference and state, while a real
            // change drops all windowing state through setIdle.
            if (value?.address != field?.address) {
                field = value
                setIdle()
            }
        }
    /**
     * Every assignment, even of the same value, runs reset(), which restarts the idle dwell and
     * abandons any window in progress; a recording already started is left alone.
     */
    var enabled: Boolean = false
        set(value) {
            field = value
            reset()
        }
    var operatingParameters: OperatingParameters = OperatingParameters()
        set(value) {
            // New parameters take effect only while idle; otherwise they wait in
            // queuedOperatingParameters until setBgAutoRecordData next publishes idle, so
            // thresholds never change mid-window or mid-recording. Assigning while idle leaves
            // rawProbabilityBuffer at its current size; only the queued path rebuilds it.
            if (bgAutoRecordState != BGAutoRecordState.idle) {
                queuedOperatingParameters = value
            } else {
                field = value
            }
        }
    /**
     * Holds the latest parameters set while not idle; a later assignment overwrites an earlier
     * one.
     */
    private var queuedOperatingParameters: OperatingParameters? = null
    /**
     * Time when impedance windowing began; 0 means no impedance window is open, and the windowing
     * branch will not start a recording while it is 0.
     */
    private var onBodyImpedanceStartTimestamp = 0L
    /**
     * Last value passed to registerImpedanceOnBody; while true, registerSignalQuality ignores
     * every sample.
     */
    private var onBodyImpedance: Boolean = false
    /**
     * Set when a signal-quality sample passes checkDeviceOnBody and cleared by clearStates or
     * checkDeviceOffBody; while true, impedance updates are ignored.
     */
    private var onBody: Boolean = false
    /**
     * Counts samples received in startedRecording; zeroed by clearStates.
     */
    private var sampleCount: Int = 0
    /**
     * Length of the current run of samples below offBodyProbability; any sample at or above it
     * resets the run to 0.
     */
    private var lowSQICount: Int = 0
    /**
     * Run of consecutive samples whose hrSQI equals HR_SQI_BAD. Samples from signalQualityReceiver
     * always carry the default HR_SQI_BAD, so this grows on each of them.
     */
    private var lowHrSQICount: Int = 0
    private var secondsLeft: Int = 0
    /**
     * Requested length passed to startRecording and reported as recordingDuration in the published
     * data.
     */
    var recordingTime: Float = 0f
    /**
     * While true, impedance cannot open a window from idle, and neither input moves
     * completedRecording or await back to idle.
     */
    var analyzing = false
    /**
     * Noise cancellation state captured when an auto recording starts, restored when the state
     * leaves startedRecording.
     */
    private var previousANC: Boolean = false
    /**
     * Which input opened the current window or recording; both register methods check it so that
     * on an impHrAndTF device one input cannot disturb a recording the other one triggered.
     */
    private var triggeredType: AutoRecordTriggeredType? = null
    /**
     * Start of the idle dwell, set by the first checkIdleDwell call; only reset() sets it back to
     * 0, setIdle does not.
     */
    private var idleStartTimestamp: Long = 0L
    /**
     * Cancelled and cleared by cancelTimers whenever clearStates runs.
     */
    private var offBodyTimer: CountDownTimer? = null
    /**
     * Probabilities of the current sound window, sized from the initial parameters'
     * windowsToStartRecordingCount and rebuilt with the new size when queued parameters are
     * applied.
     */
    private var rawProbabilityBuffer: RingBuffer<Float> = RingBuffer<Float>(operatingParameters.windowsToStartRecordingCount)
    /**
     * Windowing step counter; in the sound path it stops at windowsToStartRecordingCount - 2, so
     * every later sample re-evaluates the window, and the impedance path increments it on each
     * update.
     */
    private var idx: Int = 0
    /**
     * Mirrors the state of the last published BGAutoRecordData; the init block sets it to idle,
     * and both register methods do nothing while it is null.
     */
    var bgAutoRecordState: BGAutoRecordState? = null
    /**
     * Evaluated from the current device each time it is read.
     */
    val triggerType: AutoRecordTriggerType
        get() = if (isDuo3()) AutoRecordTriggerType.impHrAndTF else AutoRecordTriggerType.hrAndTF

    /**
     * A StateFlow keeps only the latest value and skips one equal to its current value, so
     * collectors see the current state rather than every transition.
     */
    private val _bgAutoRecordDataFlow = MutableStateFlow<BGAutoRecordData?>(null)
    val bgAutoRecordDataFlow = _bgAutoRecordDataFlow.asStateFlow()

    val bgAutoRecordData: BGAutoRecordData?
        get() = _bgAutoRecordDataFlow.value

    /**
     * All state changes pass through here. Noise cancellation is touched only when the state
     * crosses the startedRecording boundary: entering it captures and turns off noise
     * cancellation, leaving it restores the captured value, and both are skipped without a device
     * or when shouldCaptureAndRecoverANCState is false.
     */
    private fun setBgAutoRecordData(value: BGAutoRecordData?) {
        device?.let { device ->
            if (bgAutoRecordState == BGAutoRecordState.startedRecording) {
                if (value?.state != BGAutoRecordState.startedRecording) {
                    // Restore the noise cancellation state captured when the recording started
                    if (device.shouldCaptureAndRecoverANCState()) {
                        // Only a mismatch is corrected, so a device already in the captured state
                        // gets no command.
                        if (previousANC && !device.isActiveNoiseCancellationOn) {
                            device.turnOnActiveNoiseCancellation()
                        } else if (!previousANC && device.isActiveNoiseCancellationOn) {
                            device.turnOffActiveNoiseCancellation()
                        }
                    }
                }
            } else if (bgAutoRecordState != BGAutoRecordState.startedRecording) {
                if (value?.state == BGAutoRecordState.startedRecording) {
                    adjustANCIfNecessary()
                }
            }
        }
        // The state is stored before the queued parameters are applied, so the operatingParameters
        // setter sees idle and assigns instead of queueing again.
        bgAutoRecordState = value?.state
        queuedOperatingParameters?.let { qp ->
            if (bgAutoRecordState == BGAutoRecordState.idle) {
                operatingParameters = qp
                queuedOperatingParameters = null
                // Buffer capacity follows the new windowsToStartRecordingCount, and the old
                // samples are dropped.
                rawProbabilityBuffer = RingBuffer<Float>(qp.windowsToStartRecordingCount)
            }
        }
        // A null value throws here, but only after bgAutoRecordState and noise cancellation have
        // already changed.
        _bgAutoRecordDataFlow.tryEmit(value ?: throw IllegalStateException())
    }

    /**
     * Drops all windowing and off-body progress; leaves idleStartTimestamp, previousANC,
     * recordingTime and analyzing untouched.
     */
    private fun clearStates() {
        idx = 0
        triggeredType = null
        onBodyImpedanceStartTimestamp = 0L
        onBodyImpedance = false
        onBody = false
        sampleCount = 0
        lowSQICount = 0
        lowHrSQICount = 0
        secondsLeft = 0
        rawProbabilityBuffer.clear()
        cancelTimers()
    }

    private fun cancelTimers() {
        offBodyTimer?.cancel()
        offBodyTimer = null
    }

    /**
     * Thresholds for the state machine, with probabilities compared against the rawProbability
     * values passed to registerSignalQuality. Defaults: a three-sample window whose minimum must
     * reach 0.98, on body at 0.80, off body after six samples below 0.60, window reset below 0.80,
     * a 5000 ms idle dwell and 3100 ms of impedance contact.
     */
    data class OperatingParameters(
        val windowsToStartRecordingCount: Int = 3,
        val averageProbability: Float = 0.98f,
        val onBodyProbability: Float = 0.80f,
        val offBodyProbability: Float = 0.60f,
        val resetWindowingProbability: Float = 0.80f,
        val offBodySqiCount: Int = 6,
        val idleDwellMilliseconds: Long = 5000L,
        val impedanceOnBodyMilliseconds: Long = 3100L,
    ) {
        companion object {
            const val MINIMUM_WINDOWS_TO_START_RECORDING_COUNT = 1
            const val MINIMUM_AVERAGE_PROBABILITY = 0.01f
            const val MINIMUM_ON_BODY_PROBABILITY = 0.01f
            const val MINIMUM_OFF_BODY_PROBABILITY = 0.01f
            const val MINIMUM_RESET_WINDOWING_PROBABILITY = 0.01f
            const val MINIMUM_OFF_BODY_SQI_COUNT = 1
            const val MINIMUM_IDLE_DWELL_MILLISECONDS = 0L
            const val MINIMUM_IMPEDANCE_ON_BODY = 3100L
        }

        /**
         * Raises each field to its companion floor and keeps larger values:
         * impedanceOnBodyMilliseconds 1000 becomes 3100 while 5000 stays 5000, and
         * windowsToStartRecordingCount 0 becomes 1.
         */
        fun toMinimumParameters(): OperatingParameters {
            return copy(
                windowsToStartRecordingCount = max(MINIMUM_WINDOWS_TO_START_RECORDING_COUNT, windowsToStartRecordingCount),
                averageProbability = max(MINIMUM_AVERAGE_PROBABILITY, averageProbability),
                onBodyProbability = max(MINIMUM_ON_BODY_PROBABILITY, onBodyProbability),
                offBodyProbability = max(MINIMUM_OFF_BODY_PROBABILITY, offBodyProbability),
                resetWindowingProbability = max(MINIMUM_RESET_WINDOWING_PROBABILITY, resetWindowingProbability),
                offBodySqiCount = max(MINIMUM_OFF_BODY_SQI_COUNT, offBodySqiCount),
                idleDwellMilliseconds = max(MINIMUM_IDLE_DWELL_MILLISECONDS, idleDwellMilliseconds),
                impedanceOnBodyMilliseconds = max(MINIMUM_IMPEDANCE_ON_BODY, impedanceOnBodyMilliseconds)
            )
        }
    }

    /**
     * Covers DUO, DUO2 and DUO_1_5; DUO_3 is handled by isDuo3, and both return false without a
     * device.
     */
    private fun isDuo(): Boolean {
        val type = device?.type
        return type == EDBLEDeviceType.DUO || type == EDBLEDeviceType.DUO2 || type == EDBLEDeviceType.DUO_1_5
    }

    private fun isDuo3(): Boolean {
        return device?.type == EDBLEDeviceType.DUO_3
    }

    /**
     * The Duo family records with no prefix and skips auto-record prefixing throughout; every
     * other type, including DUO_3 and a missing device, uses GOOD.
     */
    private fun getPrefixSelector(): ADPCMManager.PrependRecordingPrefixerSelection {
        return if (isDuo()) {
            ADPCMManager.PrependRecordingPrefixerSelection.NONE
        } else {
            ADPCMManager.PrependRecordingPrefixerSelection.GOOD
        }
    }

    private fun getAdpcmManager() = device?.adpcmManager

    companion object {
        private const val TAG = "EDBGAutoRecordManager"
        // Heart-rate signal quality indicator values
        const val HR_SQI_BAD = 0
        const val HR_SQI_GOOD = 1
    }

    /**
     * Forwards only PCG samples, using the signal quality's raw value as the probability; hrSQI
     * falls back to HR_SQI_BAD.
     */
    private val signalQualityReceiver = SignalQualityReceiver { dataType, signalQuality, signalScore ->
        if (dataType == DataType.PCG) {
            registerSignalQuality(signalQuality.rawValue.toFloat())
        }
    }

    fun onCreate() {
        SignalQualityReceivers.addSignalQualityReceiver(signalQualityReceiver)
    }

    fun onDestroy() {
        SignalQualityReceivers.removeSignalQualityReceiver(signalQualityReceiver)
    }

    /**
     * Runs after the fields above are initialized, so setIdle can clear rawProbabilityBuffer and
     * publish the first idle state; device is still null, so noise cancellation is not touched.
     */
    init {
        this.setIdle()
    }

    /**
     * Declaration order matters: both register methods compare states with >, so startedRecording,
     * completedRecording and await count as past windowingInProgress.
     */
    enum class BGAutoRecordState {
        idle,
        windowingStart,
        windowingInProgress,
        startedRecording,
        completedRecording,
        await
    }

    /**
     * Full return to idle: clears all windowing state and publishes idle, which also applies
     * queued parameters and, after a recording, restores noise cancellation.
     */
    fun setIdle() {
        Log.d(TAG, "*** idle")
        clearStates()
        setBgAutoRecordData(BGAutoRecordData(state = BGAutoRecordState.idle))
    }

    /**
     * Unlike setIdle, keeps the counters, onBody and the probability buffer, which the off-body
     * checks then build on.
     */
    fun setComplete() {
        Log.d(TAG, "*** complete")
        idx = 0
        triggeredType = null
        setBgAutoRecordData(BGAutoRecordData(state = BGAutoRecordState.completedRecording))
    }

    /**
     * Because clearStates sets onBody to false, the next signal-quality sample reports off body
     * and returns to idle unless analyzing is true.
     */
    fun setAwait() {
        Log.d(TAG, "*** await")
        clearStates()
        setBgAutoRecordData(BGAutoRecordData(state = BGAutoRecordState.await))
    }

    /**
     * Restarts the idle dwell; while idle it only clears counters, during windowing it abandons
     * the window, and in the recording, completed or await states it changes nothing else.
     */
    fun reset() {
        idleStartTimestamp = 0L
        when (bgAutoRecordState) {
            BGAutoRecordState.idle -> {
                clearStates()
            }
            BGAutoRecordState.windowingStart, BGAutoRecordState.windowingInProgress -> {
                setIdle()
            }
            else -> {}
        }
    }

    /**
     * Called only on entering startedRecording; the captured value is what setBgAutoRecordData
     * restores later.
     */
    private fun adjustANCIfNecessary() {
        device?.let { device ->
            if (device.shouldCaptureAndRecoverANCState()) {
                previousANC = device.isActiveNoiseCancellationOn
                device.turnOffActiveNoiseCancellation()
            }
        }
    }

    /**
     * Takes the smallest buffered probability, so one weak sample blocks the trigger: with 0.99,
     * 0.97 and 0.995 buffered the result is 0.97, below the default averageProbability of 0.98. An
     * empty buffer gives 0f.
     */
    private fun calculateMinProb(): Float {
        val minProb: Float = rawProbabilityBuffer.contents().minOrNull() ?: 0f

        if (triggerType != AutoRecordTriggerType.hr && (triggerType == AutoRecordTriggerType.impHrAndTF ||
            triggerType == AutoRecordTriggerType.hrAndTF ||
            triggerType == AutoRecordTriggerType.TF)
        ) {
            operatingParameters.resetWindowingProbability
        }

        return minProb
    }

    /**
     * Decides on-body from the HR quality flag for the hr type and from rawProbability >=
     * onBodyProbability for the TF types; on success it also starts auto-record prefixing on
     * non-Duo devices, which registerSignalQuality later needs to report ready before it triggers.
     */
    private fun checkDeviceOnBody(rawProbability: Float, hrSQI: Int): Boolean {
        when (triggerType) {
            AutoRecordTriggerType.hr -> {
                if (hrSQI == HR_SQI_GOOD) {
                    if (!isDuo()) {
                        getAdpcmManager()?.startPrefixingForAutoRecord()
                    }
                    return true
                }
            }
            AutoRecordTriggerType.TF, AutoRecordTriggerType.hrAndTF, AutoRecordTriggerType.impHrAndTF -> {
                if (rawProbability >= operatingParameters.onBodyProbability) {
                    if (!isDuo()) {
                        getAdpcmManager()?.startPrefixingForAutoRecord()
                    }
                    return true
                }
            }
            else -> {
                // do nothing
            }
        }
        return false
    }

    /**
     * Counts consecutive weak samples and clears onBody once the run is long enough: with the
     * defaults, six samples in a row below 0.60 for the TF types, or a third bad HR flag in a row
     * for hr. Returns true whenever onBody is false, including when it was already false before
     * the call.
     */
    private fun checkDeviceOffBody(rawProbability: Float, hrSQI: Int): Boolean {
        if (rawProbability < operatingParameters.offBodyProbability) {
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
                if (lowHrSQICount > 2) {
                    getAdpcmManager()?.clearAutoRecordPrefixers()
                    onBody = false
                } else {
                    if (bgAutoRecordData?.state != BGAutoRecordState.completedRecording) {
                        if (bgAutoRecordData?.state != BGAutoRecordState.await) {
                            setBgAutoRecordData(BGAutoRecordData(state = BGAutoRecordState.await))
                        }
                    }
                }
            }
            AutoRecordTriggerType.TF, AutoRecordTriggerType.hrAndTF, AutoRecordTriggerType.impHrAndTF -> {
                if (lowSQICount >= operatingParameters.offBodySqiCount) {
                    // Off body: the auto-record prefixers are cleared before true is returned.
                    getAdpcmManager()?.clearAutoRecordPrefixers()
                    onBody = false
                } else {
                    if (bgAutoRecordData?.state != BGAutoRecordState.completedRecording) {
                        if (bgAutoRecordData?.state != BGAutoRecordState.await) {
                            setBgAutoRecordData(BGAutoRecordData(state = BGAutoRecordState.await))
                        }
                    }
                }
            }
            else -> {
                // do nothing
            }
        }
        return !onBody
    }

    /**
     * Any window sample below resetWindowingProbability (0.80 by default) abandons the window; the
     * hr type never resets.
     */
    private fun shouldResetWindowing(rawProbability: Float): Boolean {
        when (triggerType) {
            AutoRecordTriggerType.hr -> {
                return false
            }
            AutoRecordTriggerType.TF, AutoRecordTriggerType.hrAndTF, AutoRecordTriggerType.impHrAndTF -> {
                return rawProbability < operatingParameters.resetWindowingProbability
            }
            else -> {
                // do nothing
            }
        }
        return false
    }

    /**
     * The TF types compare the window minimum with averageProbability (0.98 by default); hr only
     * needs a good flag.
     */
    private fun shouldTriggerAutoRecord(minRawTFProbability: Float, hrSQI: Int): Boolean {
        when (triggerType) {
            AutoRecordTriggerType.hr -> {
                return hrSQI == HR_SQI_GOOD
            }
            AutoRecordTriggerType.TF, AutoRecordTriggerType.hrAndTF, AutoRecordTriggerType.impHrAndTF -> {
                return minRawTFProbability >= operatingParameters.averageProbability
            }
            else -> {
                // do nothing
            }
        }
        return false
    }

    /**
     * The first call starts the dwell and returns false; later calls return true once
     * idleDwellMilliseconds has passed, so with the 5000 ms default a start at 10000 gives false
     * at 14000 and true at 15000. Since setIdle keeps the timestamp, later returns to idle skip
     * the wait until reset() clears it.
     */
    private fun checkIdleDwell(): Boolean {
        if (idleStartTimestamp == 0L) {
            idleStartTimestamp = System.currentTimeMillis()
            return false
        }
        val currentTimestamp = System.currentTimeMillis()
        val dwellTime = currentTimestamp - idleStartTimestamp
        return dwellTime >= operatingParameters.idleDwellMilliseconds
    }

    /**
     * Impedance path to a recording: after the idle dwell, contact opens a window, and once
     * contact has lasted impedanceOnBodyMilliseconds with prefixing ready (or no ADPCM manager)
     * the device starts recording. Losing contact, or isAnyRecording being true, during windowing
     * aborts to idle, and losing contact after a recording returns to idle. The parameter shadows
     * the onBody field, which is reached through this@EDBGAutoRecordManager.
     */
    fun registerImpedanceOnBody(onBody: Boolean) {
        onBodyImpedance = onBody
        // Nothing happens without a device or before a state is set.
        device?.apply {
            bgAutoRecordState?.let { bgAutoRecordState ->
                if (!this@EDBGAutoRecordManager.onBody && enabled && (!(triggerType == AutoRecordTriggerType.impHrAndTF) || !(triggeredType == AutoRecordTriggeredType.sound) || !(bgAutoRecordState > BGAutoRecordState.windowingInProgress))) {
                    when (bgAutoRecordState) {
                        BGAutoRecordState.idle -> {
                            if (!checkIdleDwell()) {
                                return@apply
                            }
                            // Opens an impedance window and records when contact began, so the
                            // 3100 ms default is measured from here.
                            if (!analyzing && onBody && !isAnyRecording) {
                                if (!isDuo()) {
                                    getAdpcmManager()?.startPrefixingForAutoRecord()
                                }
                                triggeredType = AutoRecordTriggeredType.imp
                                onBodyImpedanceStartTimestamp = System.currentTimeMillis()
                                Log.d(TAG, "*** windowingStart ($triggeredType)")
                                setBgAutoRecordData(BGAutoRecordData(state = BGAutoRecordState.windowingStart))
                            } else if (triggeredType != null || onBodyImpedanceStartTimestamp != 0L) {
                                idx = 0
                                triggeredType = null
                                onBodyImpedanceStartTimestamp = 0L
                                getAdpcmManager()?.stopPrefixingForAutoRecord()
                            }
                        }
                        BGAutoRecordState.windowingStart, BGAutoRecordState.windowingInProgress -> {
                            if (!isAnyRecording && onBody) {
                                idx++
                                val onBodyImpedanceStartMilliseconds = (System.currentTimeMillis() - onBodyImpedanceStartTimestamp)
                                val adpcmManager = getAdpcmManager()
                                // Waiting for prefixing takes precedence over the elapsed time, so
                                // a recording starts only once prefixing is ready.
                                if (adpcmManager != null && !adpcmManager.isPrefixingReady()) {
                                    setBgAutoRecordData(BGAutoRecordData(state = BGAutoRecordState.windowingInProgress))
                                } else if (onBodyImpedanceStartTimestamp != 0L && onBodyImpedanceStartMilliseconds >= operatingParameters.impedanceOnBodyMilliseconds ) {
                                    triggeredType = AutoRecordTriggeredType.imp
                                    Log.d(TAG, "*** startedRecording ($triggeredType, $onBodyImpedanceStartMilliseconds)")
                                    startRecording(
                                        recordingTime = recordingTime,
                                        startRecordingListener = this@EDBGAutoRecordManager,
                                        prefixerSelect = getPrefixSelector()
                                    )

                                    getAdpcmManager()?.stopPrefixingForAutoRecord()

                                    // The published duration excludes the prefixed time: a
                                    // recordingTime of 30 with 5 prefixed gives 25. Publishing
                                    // startedRecording also turns off noise cancellation through
                                    // setBgAutoRecordData.
                                    setBgAutoRecordData(BGAutoRecordData(state = BGAutoRecordState.startedRecording, triggeredType = triggeredType, recordingDuration = recordingTime.toLong() - (getAdpcmManager()?.getPrefixedTime(getPrefixSelector()) ?: 0L), message = "Recording started"))
                                } else {
                                    setBgAutoRecordData(BGAutoRecordData(state = BGAutoRecordState.windowingInProgress))
                                }
                            } else {
                                // Any loss of contact mid-window clears the prefixers before
                                // returning to idle.
                                stopAndClearPrefixers()
                                setIdle()
                            }
                        }
                        BGAutoRecordState.completedRecording, BGAutoRecordState.await -> {
                            // A completed or awaited recording returns to idle only on lost
                            // contact and only when no analysis is running.
                            if (!analyzing && !onBody) {
                                setIdle()
                            }
                        }
                        else -> {
                            // Do nothing
                        }
                    }
                }
            }
        }
    }

    /**
     * Sound path to a recording, called once per probability sample. After the idle dwell, an
     * on-body sample opens a window; each later sample either resets the window when too weak or
     * is buffered, and once the window is full its minimum decides whether to start recording.
     * After a recording, samples feed the off-body check that returns to idle.
     */
    fun registerSignalQuality(rawProbability: Float, hrSQI: Int = HR_SQI_BAD) {
        device?.apply {
            bgAutoRecordState?.let { bgAutoRecordState ->
                if (!onBodyImpedance && enabled && (!(triggerType == AutoRecordTriggerType.impHrAndTF) || !(triggeredType == AutoRecordTriggeredType.imp) || !(bgAutoRecordState > BGAutoRecordState.windowingInProgress))) {
                    when (bgAutoRecordState) {
                        BGAutoRecordState.idle -> {
                            if (!checkIdleDwell()) {
                                return@apply
                            }
                            Log.d(TAG, "*** registering prob ${rawProbability}")
                            if (!onBody) {
                                // onBody stays true through the window and the recording until
                                // clearStates or the off-body check clears it.
                                onBody = checkDeviceOnBody(rawProbability, hrSQI)
                                if (onBody) {
                                    triggeredType = AutoRecordTriggeredType.sound
                                    Log.d(TAG, "*** windowingStart ($triggeredType)")
                                    // The opening sample counts as the first window entry.
                                    rawProbabilityBuffer.enqueue(rawProbability)
                                    setBgAutoRecordData(BGAutoRecordData(state = BGAutoRecordState.windowingStart))
                                }
                            }
                        }
                        BGAutoRecordState.windowingStart, BGAutoRecordState.windowingInProgress -> {
                            var first = false
                            Log.d(TAG, "*** registering prob ${rawProbability}")
                            if (bgAutoRecordState == BGAutoRecordState.windowingStart) {
                                first = true
                            }
                            // A single weak sample ends the window and clears the prefixers.
                            if (shouldResetWindowing(rawProbability)) {
                                rawProbabilityBuffer.clear()
                                stopAndClearPrefixers()
                                setIdle()
                            }
                            else {
                                rawProbabilityBuffer.enqueue(rawProbability)
                                // With the default count of 3, the idle sample is entry one, the
                                // next gives nextIdx 1, which is below 2, so it keeps waiting, and
                                // the third gives nextIdx 2 and is evaluated. idx then stays at 1,
                                // so each later sample re-evaluates the buffer.
                                val nextIdx = idx + 1
                                if (nextIdx < operatingParameters.windowsToStartRecordingCount-1) {
                                    idx = nextIdx
                                    if (first) {
                                        Log.d(TAG, "*** windowingInProgress")
                                    }
                                    setBgAutoRecordData(BGAutoRecordData(state = BGAutoRecordState.windowingInProgress))
                                } else {
                                    val minRawTFProbability = calculateMinProb()
                                    val adpcmManager = getAdpcmManager()
                                    // Prefixing readiness and the window minimum must both pass;
                                    // without an ADPCM manager the sound path never triggers,
                                    // unlike the impedance path.
                                    if (adpcmManager != null && adpcmManager.isPrefixingReady() && shouldTriggerAutoRecord(minRawTFProbability, hrSQI)) {
                                        triggeredType = AutoRecordTriggeredType.sound
                                        Log.d(TAG, "*** startedRecording ($triggeredType)")
                                        startRecording(
                                            recordingTime = recordingTime,
                                            startRecordingListener = this@EDBGAutoRecordManager,
                                            prefixerSelect = getPrefixSelector()
                                        )
                                        getAdpcmManager()?.stopPrefixingForAutoRecord()
                                        // The consumed window is emptied while onBody stays true
                                        // for the off-body check after the recording.
                                        rawProbabilityBuffer.clear()

                                        setBgAutoRecordData(BGAutoRecordData(
                                            state = BGAutoRecordState.startedRecording,
                                            triggeredType = triggeredType,
                                            recordingDuration = recordingTime.toLong() - (getAdpcmManager()?.getPrefixedTime(getPrefixSelector()) ?: 0L),
                                            message = "Recording started"
                                            ))
                                    } else {
                                        if (first) {
                                            Log.d(TAG, "*** windowingInProgress")
                                        }
                                        setBgAutoRecordData(BGAutoRecordData(state = BGAutoRecordState.windowingInProgress))
                                    }
                                }
                            }
                        }
                        BGAutoRecordState.completedRecording, BGAutoRecordState.await -> {
                            Log.d(TAG, "*** await, registering prob ${rawProbability}")
                            // True once onBody has been cleared; while analyzing is true the
                            // completed or await state is held.
                            if (checkDeviceOffBody(rawProbability, hrSQI)) {
                                if (!analyzing) {
                                    setIdle()
                                }
                            }
                        }
                        BGAutoRecordState.startedRecording -> {
                            // No state change while recording; samples are only counted.
                            sampleCount++
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the device or its ADPCM manager is null.
     */
    private fun stopAndClearPrefixers() {
        getAdpcmManager()?.apply {
            stopPrefixingForAutoRecord()
            clearAutoRecordPrefixers()
        }
    }

    /**
     * Closes a normal recording: non-Duo devices clear their prefixers, then the result is
     * published as completedRecording with the files each family produces (audio and ECG for Duo,
     * plus leads 2 and 3 for DUO_3, audio only otherwise). Required files use !!, so a null one
     * throws NullPointerException before anything is published; leaving startedRecording also
     * restores noise cancellation.
     */
    override fun onRecordTimeEnd(
        audioFilteredFile: File?,
        ecgFilteredFile: File?,
        ecgLead2FilteredFile: File?,
        ecgLead3FilteredFile: File?,
        audioRawFile: File?,
        ecgRawFile: File?,
        ecgLead2RawFile: File?,
        ecgLead3RawFile: File?,
        upsampledFile: File?,
        bleSaveDataFile: File?,
    ) {
        if (!isDuo()) {
            stopAndClearPrefixers()
        }
        if (isDuo()) {
            setBgAutoRecordData(BGAutoRecordData(
                state = BGAutoRecordState.completedRecording,
                filteredAudioAbsoluteFilePath = audioFilteredFile!!.absolutePath,
                filteredEcgAbsoluteFilePath = ecgFilteredFile!!.absolutePath,
                unfilteredAudioAbsoluteFilePath = audioRawFile!!.absolutePath,
                unfilteredEcgAbsoluteFilePath = ecgRawFile!!.absolutePath,
                upsampledFilePath = upsampledFile?.absolutePath,
                bleSaveDataFilePath = bleSaveDataFile?.absolutePath,
                audioGainsUnfiltered = device?.audioGainsUnfiltered,
                audioGainsFiltered = device?.audioGainsFiltered,
                recordingDuration = recordingTime.toLong(),
                message = "Recording completed"
            ))
        } else if (isDuo3()) {
            setBgAutoRecordData(BGAutoRecordData(
                state = BGAutoRecordState.completedRecording,
                filteredAudioAbsoluteFilePath = audioFilteredFile!!.absolutePath,
                filteredEcgAbsoluteFilePath = ecgFilteredFile!!.absolutePath,
                filteredEcgLead2AbsoluteFilePath = ecgLead2FilteredFile!!.absolutePath,
                filteredEcgLead3AbsoluteFilePath = ecgLead3FilteredFile!!.absolutePath,
                unfilteredAudioAbsoluteFilePath = audioRawFile!!.absolutePath,
                unfilteredEcgAbsoluteFilePath = ecgRawFile!!.absolutePath,
                unfilteredEcgLead2AbsoluteFilePath = ecgLead2RawFile!!.absolutePath,
                unfilteredEcgLead3AbsoluteFilePath = ecgLead3RawFile!!.absolutePath,
                upsampledFilePath = upsampledFile?.absolutePath,
                bleSaveDataFilePath = bleSaveDataFile?.absolutePath,
                audioGainsUnfiltered = device?.audioGainsUnfiltered,
                audioGainsFiltered = device?.audioGainsFiltered,
                recordingDuration = recordingTime.toLong(),
                message = "Recording completed"
            ))
        } else {
            setBgAutoRecordData(BGAutoRecordData(
                state = BGAutoRecordState.completedRecording,
                filteredAudioAbsoluteFilePath = audioFilteredFile!!.absolutePath,
                unfilteredAudioAbsoluteFilePath = audioRawFile!!.absolutePath,
                upsampledFilePath = upsampledFile?.absolutePath,
                bleSaveDataFilePath = bleSaveDataFile?.absolutePath,
                audioGainsUnfiltered = device?.audioGainsUnfiltered,
                audioGainsFiltered = device?.audioGainsFiltered,
                recordingDuration = recordingTime.toLong(),
                message = "Recording completed"
            ))
        }
    }

    /**
     * Same file mapping as onRecordTimeEnd, but the result is marked as a dataLoss error, carries
     * idx in its description and sets no recordingDuration.
     */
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
        if (!isDuo()) {
            stopAndClearPrefixers()
        }
        if (isDuo()) {
            setBgAutoRecordData(BGAutoRecordData(
                state = BGAutoRecordState.completedRecording,
                filteredAudioAbsoluteFilePath = audioTempFile!!.absolutePath,
                filteredEcgAbsoluteFilePath = ecgTempFile!!.absolutePath,
                unfilteredAudioAbsoluteFilePath = audioRawFile!!.absolutePath,
                unfilteredEcgAbsoluteFilePath = ecgRawFile!!.absolutePath,
                upsampledFilePath = upsampledFile?.absolutePath,
                bleSaveDataFilePath = bleSaveDataFile?.absolutePath,
                audioGainsUnfiltered = device?.audioGainsUnfiltered,
                audioGainsFiltered = device?.audioGainsFiltered,
                message = "Error",
                reason = BGAutoRecordData.ErrorReason.dataLoss,
                reasonDescription = "Recording experienced data loss, idx=$idx"
            ))
        } else if (isDuo3()) {
            setBgAutoRecordData(BGAutoRecordData(
                state = BGAutoRecordState.completedRecording,
                filteredAudioAbsoluteFilePath = audioTempFile!!.absolutePath,
                filteredEcgAbsoluteFilePath = ecgTempFile!!.absolutePath,
                filteredEcgLead2AbsoluteFilePath = ecgLead2TempFile!!.absolutePath,
                filteredEcgLead3AbsoluteFilePath = ecgLead3TempFile!!.absolutePath,
                unfilteredAudioAbsoluteFilePath = audioRawFile!!.absolutePath,
                unfilteredEcgAbsoluteFilePath = ecgRawFile!!.absolutePath,
                unfilteredEcgLead2AbsoluteFilePath = ecgLead2RawFile!!.absolutePath,
                unfilteredEcgLead3AbsoluteFilePath = ecgLead3RawFile!!.absolutePath,
                upsampledFilePath = upsampledFile?.absolutePath,
                bleSaveDataFilePath = bleSaveDataFile?.absolutePath,
                audioGainsUnfiltered = device?.audioGainsUnfiltered,
                audioGainsFiltered = device?.audioGainsFiltered,
                message = "Error",
                reason = BGAutoRecordData.ErrorReason.dataLoss,
                reasonDescription = "Recording experienced data loss, idx=$idx"
            ))
        } else {
            setBgAutoRecordData(BGAutoRecordData(
                state = BGAutoRecordState.completedRecording,
                filteredAudioAbsoluteFilePath = audioTempFile!!.absolutePath,
                unfilteredAudioAbsoluteFilePath = audioRawFile!!.absolutePath,
                upsampledFilePath = upsampledFile?.absolutePath,
                bleSaveDataFilePath = bleSaveDataFile?.absolutePath,
                audioGainsUnfiltered = device?.audioGainsUnfiltered,
                audioGainsFiltered = device?.audioGainsFiltered,
                message = "Error",
                reason = BGAutoRecordData.ErrorReason.dataLoss,
                reasonDescription = "Recording experienced data loss, idx=$idx"
            ))
        }
    }

    /**
     * An aborted recording goes straight to idle. Unlike setIdle, this and the three callbacks
     * below skip clearStates, so onBody, the counters, idx and the buffer keep their values.
     */
    override fun onError(e: Exception?) {
        if (!isDuo()) {
            stopAndClearPrefixers()
        }

        setBgAutoRecordData(BGAutoRecordData(
            state = BGAutoRecordState.idle,
            message = "Error",
            reason = BGAutoRecordData.ErrorReason.aborted,
            reasonDescription = "Recording aborted",
            exception = e
        ))
    }

    /**
     * Publishes idle without touching the prefixers, as do the two callbacks below.
     */
    override fun onInvalidInputTime() {
        setBgAutoRecordData(BGAutoRecordData(
            state = BGAutoRecordState.idle,
            message = "Error",
            reason = BGAutoRecordData.ErrorReason.invalidInputTime,
            reasonDescription = "Invalid input time"
        ))
    }

    override fun recordedAudioCurrentlyStreamingToDevice() {
        setBgAutoRecordData(BGAutoRecordData(
            state = BGAutoRecordState.idle,
            message = "Error",
            reason = BGAutoRecordData.ErrorReason.currentlyStreamingToDevice,
            reasonDescription = "Currently streaming to device"
        ))
    }

    override fun noStreamFromDevice() {
        setBgAutoRecordData(BGAutoRecordData(
            state = BGAutoRecordState.idle,
            message = "Error",
            reason = BGAutoRecordData.ErrorReason.noStreamFromDevice,
            reasonDescription = "No stream from device"
        ))
    }
}
