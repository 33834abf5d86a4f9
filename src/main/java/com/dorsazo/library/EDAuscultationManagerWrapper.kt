package com.dorsazo.library

import android.util.Log

import com.dorsazo.library.device.EDDevice
import com.dorsazo.library.jni.EDAuscultationFilterChannelData
import com.dorsazo.library.jni.EDAuscultationRecordingData
import com.dorsazo.library.jni.EDAuscultationSample
import com.dorsazo.library.jni.EDAuscultationStreamData
import com.dorsazo.library.jni.callbacks.AuscultationRecordingSessionCompleted
import com.dorsazo.library.jni.callbacks.CalculateSignalQuality
import com.dorsazo.library.jni.callbacks.DidUpdateAudioDistortionLevel
import com.dorsazo.library.jni.callbacks.GetHardwareInfoCallback
import com.dorsazo.library.jni.enums.EDAuscultationFilterChannel
import com.dorsazo.library.jni.enums.EDMainsFilterFrequency
import com.dorsazo.library.models.ADPCMStates
import com.dorsazo.library.utils.calculateCRC16CCITT
import com.dorsazo.library.utils.getInstance
import com.pelbefen.filter.AuscultationManager
import com.pelbefen.filter.AuscultationStreamData
import com.pelbefen.filter.MainsFilterFrequency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

/**
 * Runs on the library's shared Kotlin [AuscultationManager], the twin of the native manager behind
 * jni/, whose library cannot be loaded. Members that only the native manager has throw
 * UnsupportedOperationException.
 */
class EDAuscultationManagerWrapper(private val device: EDDevice) : AuscultationRecordingSessionCompleted {

    /** Listens to changes to [device]'s [EDDevice.connectionStateFlow] and clean up properly */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)
    fun interface RecordingSessionCompleted {
        fun onRecordingSessionComplete()
    }

    companion object {
        /**
         * Only one device is held for the whole process. Each new wrapper overwrites it, so
         * hardware-info lookups always go to the most recently constructed wrapper's device.
         */
        private var GET_HARDWARE_INFO_DEVICE: EDDevice? = null

        /** The long stands for the hardware info structure of the native library; the device's
         * hardware info goes to the shared manager, and the long is handed back unchanged.
         */
        private fun getHardwareInfoImpl(hardwareInfoLongPointer: Long): Long {
            // If no device has been stored, or its firmware version is not known yet, nothing is
            // set, but the same pointer is still handed back.
            GET_HARDWARE_INFO_DEVICE?.getHardwareInfo()?.let { AuscultationManager.getInstance().hardwareInfo = it }
            return hardwareInfoLongPointer
        }

        private val GET_HARDWARE_INFO_IMPL = GetHardwareInfoCallback(::getHardwareInfoImpl)

        private var fakeShortValue: Short = 0

        /**
         * Builds 32 synthetic entries. Every entry gets an audio sample. Only indices 0, 8, 16 and
         * 24 also carry an ECG sample, which is set to the same value as the audio sample.
         */
        fun generateFakeEDAuscultationStreamData(): Array<EDAuscultationStreamData> {
            val list: MutableList<EDAuscultationStreamData> = ArrayList()
            for (i in 0..31) {
                val data = EDAuscultationStreamData(0)
                val channelData = EDAuscultationFilterChannelData()

                // add ECG data every eighth index
                if (i % 8 == 0) {
                    val ECGSample = EDAuscultationSample()
                    ECGSample.int16Value = fakeShortValue
                    channelData.ECGSample = ECGSample
                    channelData.isECGSampleAvailable = true
                }

                val audioSample = EDAuscultationSample()
                audioSample.int16Value = fakeShortValue
                channelData.audioSample = audioSample
                data.filteredChannelData = channelData
                // The counter lives in the companion, so values keep increasing across calls: the
                // first call yields 0..31 and the second 32..63. A Short increment wraps, so the
                // value after 32767 is -32768.
                fakeShortValue++
                list.add(data)
            }
            return list.toTypedArray()
        }

    }

    /**
     * The shared Kotlin manager. The hardware-info callback fills its hardware info from the
     * device when a wrapper is created.
     */
    internal val manager: AuscultationManager = AuscultationManager.getInstance()
    private var auscultationRecordingSessionCompletedInterface: RecordingSessionCompleted? = null
    private var connectionJob: Job? = null
    private var auscultationRecordingSessionCompletedCallback: AuscultationRecordingSessionCompleted? = null

    /** The native manager's init flag. The Kotlin manager needs no init, so it is always set. */
    val initialized = true

    /** The stream data of the last decoded packet, one entry per audio sample. */
    private var streamData: Array<AuscultationStreamData> = emptyArray()

    /** The last decoded packet's audio upsampled to 8 kHz and optimized for the speaker. */
    val upsampledAudio: ShortArray
        get() = ShortArray(streamData.size * 2) { streamData[it / 2].upsampledAndSpeakerOptimizedChannelData[it % 2].audioSample.int16Value }

    init {
        // Only one device connection at a time is supported,
        // for this reason, the current device will be stored statically.
        GET_HARDWARE_INFO_DEVICE = device
        GET_HARDWARE_INFO_IMPL.getHardwareInfo(0)
        // This callback is set once per wrapper. After it is cleaned up, startRecordingData fails
        // instead of registering again.
        auscultationRecordingSessionCompletedCallback = this

        // Ensure callbacks are cleaned up when the device disconnects
        connectionJob = scope.launch {
            device.connectionStateFlow
                .onEach { connectionState ->
                    when (connectionState) {
                        EDLibCore.EDLibCoreConnectionState.NotConnected -> cleanUpAllCallbacks()
                        else -> {}
                    }
                }.collect()
        }
    }

    /**
     * Stops watching the connection state and then takes the callbacks back from the manager.
     * Calling this again is a no-op for the callbacks.
     */
    fun dispose() {
        connectionJob?.cancel()
        cleanUpAllCallbacks()
    }

    internal fun cleanUpAllCallbacks() {
        cleanUpOnDistortionLevelUpdateCallback()
        cleanUpCalculateEcgSignalQualityCallback()
        cleanUpCalculatePcgSignalQualityCallback()
        cleanUpAuscultationRecordingSessionCompletedCallback()
    }

    private var onDistortionLevelUpdateCallback: DidUpdateAudioDistortionLevel? = null
    private fun cleanUpOnDistortionLevelUpdateCallback() {
        onDistortionLevelUpdateCallback = null
    }

    // A callback is taken back from the manager only while it is still this wrapper's, so one
    // set on the manager by others stays.
    private var calculateEcgSignalQualityCallback: CalculateSignalQuality? = null
    private fun cleanUpCalculateEcgSignalQualityCallback() {
        if (manager.ecgSignalQualityClassifier === calculateEcgSignalQualityCallback) manager.ecgSignalQualityClassifier = null
        calculateEcgSignalQualityCallback = null
    }

    private var calculatePcgSignalQualityCallback: CalculateSignalQuality? = null
    private fun cleanUpCalculatePcgSignalQualityCallback() {
        if (manager.audioSignalQualityClassifier === calculatePcgSignalQualityCallback) manager.audioSignalQualityClassifier = null
        calculatePcgSignalQualityCallback = null
    }

    private fun cleanUpAuscultationRecordingSessionCompletedCallback() {
        if (manager.recordingCompletedCallback === auscultationRecordingSessionCompletedCallback) manager.recordingCompletedCallback = null
        auscultationRecordingSessionCompletedCallback = null
        // The listener is cleared together with its callback, so a later completion reaches no
        // stale listener.
        auscultationRecordingSessionCompletedInterface = null
    }

    /**
     * Called by the manager's recorder when a recording completes.
     */
    override fun onRecordingSessionComplete() {
        auscultationRecordingSessionCompletedInterface?.onRecordingSessionComplete()
    }

    fun processSamples(processAudioSample: Boolean, inputAudioSample: Short, processECGSample: Boolean, inputECGSample: Short, outputStreamData: EDAuscultationStreamData) {
        throw UnsupportedOperationException("EDAuscultationStreamData needs the native filter library")
    }

    fun processSamplesLead2(
        processAudioSample: Boolean,
        inputAudioSample: Short,
        processECGSample: Boolean,
        inputECGSample: Short,
        processECGLead2: Boolean,
        inputECGSampleLead2: Short,
        outputStreamData: EDAuscultationStreamData
    ) {
        throw UnsupportedOperationException("EDAuscultationStreamData needs the native filter library")
    }

    fun decodeAudioData(
        audioSamples: ByteArray,
        ecgLead1Samples: ByteArray,
        ecgLead2Samples: ByteArray,
        reset: Boolean,
        unfilteredAudio: ShortArray,
        filteredAudio: ShortArray,
        unfilteredEcgLead1: ShortArray,
        filteredEcgLead1: ShortArray,
        unfilteredEcgLead2: ShortArray,
        filteredEcgLead2: ShortArray,
        delayedAudio: ShortArray,
        upsampledAndSpeakerOptimizedAudio: FloatArray
    ) {
        decodeAudioData(audioSamples, ecgLead1Samples, ecgLead2Samples, reset)
        getStreamValues(
            unfilteredAudio,
            filteredAudio,
            unfilteredEcgLead1,
            filteredEcgLead1,
            unfilteredEcgLead2,
            filteredEcgLead2,
            delayedAudio,
            upsampledAndSpeakerOptimizedAudio
        )
    }

    /**
     * Decodes and filters one packet and keeps its stream data for [getStreamValues]. Returns the
     * number of stream-data entries, one per audio sample; 0 means nothing was decoded.
     */
    fun decodeAudioData(audioData: ByteArray, ecgData: ByteArray, ecgData2: ByteArray, loadAdpcmStates: Boolean): Long {
        streamData = manager.decodeAudioData(audioData, ecgData, ecgData2, loadAdpcmStates)
        return streamData.size.toLong()
    }

    fun decodeAudioDataWithStreamData(audioSamples: ByteArray, ecgLead1Samples: ByteArray, ecgLead2Samples: ByteArray, reset: Boolean): Array<EDAuscultationStreamData> {
        throw UnsupportedOperationException("EDAuscultationStreamData needs the native filter library")
    }

    fun getStreamValues(
        unfilteredAudio: ShortArray,
        filteredAudio: ShortArray,
        unfilteredEcgLead1: ShortArray,
        filteredEcgLead1: ShortArray,
        unfilteredEcgLead2: ShortArray,
        filteredEcgLead2: ShortArray,
        delayedAudio: ShortArray,
        upsampledAndSpeakerOptimizedAudio: FloatArray
    ) {
        // Each array is filled from the last decoded packet up to its own length: audio and delayed
        // audio one value per entry, upsampled audio two, each ECG lead one per entry with ECG.
        var ecgIndex = 0
        streamData.forEachIndexed { index, data ->
            if (index < unfilteredAudio.size) unfilteredAudio[index] = data.unfilteredChannelData.audioSample.int16Value
            if (index < filteredAudio.size) filteredAudio[index] = data.filteredChannelData.audioSample.int16Value
            if (index < delayedAudio.size) delayedAudio[index] = data.delayedAudioFilteredECGData.audioSample.int16Value
            data.upsampledAndSpeakerOptimizedChannelData.forEachIndexed { i, channelData ->
                val upsampledIndex = index * 2 + i
                if (upsampledIndex < upsampledAndSpeakerOptimizedAudio.size) upsampledAndSpeakerOptimizedAudio[upsampledIndex] = channelData.audioSample.int16Value.toFloat()
            }
            if (data.filteredChannelData.isECGSampleAvailable) {
                if (ecgIndex < unfilteredEcgLead1.size) unfilteredEcgLead1[ecgIndex] = data.unfilteredChannelData.ecgSample.int16Value
                if (ecgIndex < filteredEcgLead1.size) filteredEcgLead1[ecgIndex] = data.filteredChannelData.ecgSample.int16Value
                if (ecgIndex < unfilteredEcgLead2.size) unfilteredEcgLead2[ecgIndex] = data.unfilteredChannelData.ecgSampleLead2.int16Value
                if (ecgIndex < filteredEcgLead2.size) filteredEcgLead2[ecgIndex] = data.filteredChannelData.ecgSampleLead2.int16Value
                ecgIndex++
            }
        }
    }

    fun getADPCMStates(): ADPCMStates {
        val pcgStates = manager.pcgState
        val ecgStates = manager.ecgState
        val ecg2States = manager.ecgState2
        Log.d("EDAuscultationManager", "getADPCMStates() - PCG PS: ${pcgStates.getPredictedSample()}, SSI: ${pcgStates.getStepSizeIndex()}, ECG PS: ${ecgStates.getPredictedSample()}, SSI: ${ecgStates.getStepSizeIndex()}, ECG2 PS: ${ecg2States.getPredictedSample()}, SSI: ${ecg2States.getStepSizeIndex()}")
        return ADPCMStates(pcgStates, ecgStates, ecg2States)
    }

    fun reset(resetSignalQualityCalculator: Boolean) {
        manager.reset(resetSignalQualityCalculator)
    }

    fun setAudioVolumeBoostLevel(volumeLevel: Float) {
        throw UnsupportedOperationException("the Kotlin filters have no volume boost")
    }

    fun getAudioVolumeBoostLevel(): Float {
        throw UnsupportedOperationException("the Kotlin filters have no volume boost")
    }

    fun audioSignalDistorted(): Boolean {
        throw UnsupportedOperationException("the Kotlin filters detect no audio distortion")
    }

    fun setAudioDistortionCallbackMethod(callbackObject: DidUpdateAudioDistortionLevel) {
        throw UnsupportedOperationException("the Kotlin filters detect no audio distortion")
    }

    fun enableECGSignalQualityFilter(callbackObject: CalculateSignalQuality): Boolean {
        // This replaces any earlier ECG quality callback. The callback is stored, so the next
        // cleanup takes it back from the manager.
        cleanUpCalculateEcgSignalQualityCallback()
        manager.ecgSignalQualityClassifier = callbackObject
        manager.ecgSignalQualityEnabled = true
        val enabled = manager.ecgSignalQualityEnabled
        calculateEcgSignalQualityCallback = callbackObject
        return enabled
    }

    fun disableECGSignalQualityFilter() {
        cleanUpCalculateEcgSignalQualityCallback()
        manager.ecgSignalQualityEnabled = false
    }

    fun isECGSignalQualityFilterEnabled(): Boolean {
        return manager.ecgSignalQualityEnabled
    }

    fun enableAudioSignalQualityFilter(callbackObject: CalculateSignalQuality): Boolean {
        // This replaces any earlier audio quality callback. The callback is stored, so the next
        // cleanup takes it back from the manager.
        cleanUpCalculatePcgSignalQualityCallback()
        manager.audioSignalQualityClassifier = callbackObject
        manager.audioSignalQualityEnabled = true
        val enabled = manager.audioSignalQualityEnabled
        calculatePcgSignalQualityCallback = callbackObject
        return enabled
    }

    fun disableAudioSignalQualityFilter() {
        cleanUpCalculatePcgSignalQualityCallback()
        manager.audioSignalQualityEnabled = false
    }

    fun isAudioSignalQualityFilterEnabled(): Boolean {
        return manager.audioSignalQualityEnabled
    }

    fun setMainsFilterFrequency(filterFrequency: EDMainsFilterFrequency) {
        manager.mainsFilterFrequency = if (filterFrequency == EDMainsFilterFrequency.EDMainsFilterFrequencyFiftyHz) MainsFilterFrequency.FIFTY else MainsFilterFrequency.SIXTY
    }

    /**
     * Returns the native value, an EDMainsFilterFrequency ordinal, not an EDMainsFilterFrequency.
     */
    fun getMainsFilterFrequency(): Int {
        return (if (manager.mainsFilterFrequency == MainsFilterFrequency.FIFTY) EDMainsFilterFrequency.EDMainsFilterFrequencyFiftyHz else EDMainsFilterFrequency.EDMainsFilterFrequencySixtyHz).ordinal
    }

    fun invertECGSignal(invertECGSignal: Boolean) {
        manager.invertECGSignal = invertECGSignal
    }

    fun isECGSignalInverted(): Boolean {
        return manager.invertECGSignal
    }

    fun render1MillivoltECGReferencePulse() {
        manager.render1MillivoltECGReferencePulse()
    }

    fun startRecordingData(maximumRecordingDuration: Short, callback: RecordingSessionCompleted) {
        // Throws IllegalStateException after dispose or after a NotConnected cleanup. The listener
        // and the manager's completion callback are set before recording would start; the Kotlin
        // manager has no public way to start its recorder, so that part throws.
        this.auscultationRecordingSessionCompletedCallback?.let {
            auscultationRecordingSessionCompletedInterface = callback
            manager.recordingCompletedCallback = it
        } ?: error("EDAuscultationManager has been disposed")
        throw UnsupportedOperationException("the Kotlin AuscultationManager has no public recording start")
    }

    fun completeRecordingData() {
        throw UnsupportedOperationException("the Kotlin AuscultationManager has no public recording control")
    }

    fun deleteRecordingData() {
        throw UnsupportedOperationException("the Kotlin AuscultationManager has no public recording control")
    }

    fun getRecordingSessionStatus(isRecordingData: Long, recordingCompletionPercent: Long, durationOfRecordedData: Long, maximumDuration: Long) {
        throw UnsupportedOperationException("the Kotlin AuscultationManager has no public recording control")
    }

    fun recordingDataExistsForChannel(filterChannel: EDAuscultationFilterChannel): Boolean {
        throw UnsupportedOperationException("the Kotlin AuscultationManager has no public recording control")
    }

    fun copyRecordingDataToPointer(filterChannel: EDAuscultationFilterChannel, recordingData: EDAuscultationRecordingData) {
        throw UnsupportedOperationException("the Kotlin AuscultationManager has no public recording control")
    }

    fun cleanUpRecordingPointer(recordingData: EDAuscultationRecordingData) {
        throw UnsupportedOperationException("the Kotlin AuscultationManager has no public recording control")
    }

    fun printStreamData(streamData: EDAuscultationStreamData, printAudioData: Boolean, printECGData: Boolean, printHeartRateData: Boolean) {
        throw UnsupportedOperationException("EDAuscultationStreamData needs the native filter library")
    }

    fun calculateCRC16CCITT(buffer: ByteArray, len: Int, curr_crc: Short): UShort {
        // The seed's bits are reinterpreted, not range-checked. For example, a seed of -1 is
        // 0xFFFF.
        return manager.calculateCRC16CCITT(buffer, len, curr_crc.toUShort())
    }
}
