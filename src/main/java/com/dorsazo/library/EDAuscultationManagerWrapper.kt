package com.dorsazo.library

import android.util.Log

import com.dorsazo.library.device.EDDevice
import com.dorsazo.library.jni.AuscultationFilterInterface
import com.dorsazo.library.jni.EDAuscultationFilterChannelData
import com.dorsazo.library.jni.EDAuscultationManager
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

import org.fusesource.hawtjni.runtime.Callback

/**
 * Runs on the library's shared Kotlin [AuscultationManager], the twin of the native manager behind
 * jni/. Members that only the native manager has call it; where its library can't be loaded,
 * they fail.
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
        private var GET_HARDWARE_INFO: Callback? = null
        private val getHardwareInfoCallbackInstance: Callback
            get() {
                // This is created once, on first use, and then shared by every wrapper. The 1 is
                // the number of arguments the native side passes. cleanUpAllCallbacks does not
                // dispose it, so its address stays valid for later managers.
                return GET_HARDWARE_INFO ?: Callback(GET_HARDWARE_INFO_IMPL, "getHardwareInfo", 1).also { GET_HARDWARE_INFO = it }
            }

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

    /**
     * The native manager, for the members the Kotlin one lacks. It is created on first use and
     * given the shared hardware-info callback's address.
     */
    private val nativeManager: EDAuscultationManager by lazy { EDAuscultationManager.getInstance(getHardwareInfoCallbackInstance.address) }
    private var nativeRecordingSessionCompletedCallback: Callback? = null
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

    private var onDistortionLevelUpdateCallback: Callback? = null
    private fun cleanUpOnDistortionLevelUpdateCallback() {
        onDistortionLevelUpdateCallback?.let {
            nativeManager.setAudioDistortionCallbackMethod(0L)
            it.dispose()
        }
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
        nativeRecordingSessionCompletedCallback?.dispose()
        nativeRecordingSessionCompletedCallback = null
        // The listener is cleared together with its callback, so a later completion reaches no
        // stale listener.
        auscultationRecordingSessionCompletedInterface = null
    }

    /**
     * Called by the manager's recorder, or from native code, when a recording completes. Returns
     * the native callback's address, or 0 once it has been disposed.
     */
    override fun onRecordingSessionComplete(): Long {
        auscultationRecordingSessionCompletedInterface?.onRecordingSessionComplete()
        return nativeRecordingSessionCompletedCallback?.address ?: 0L
    }

    fun processSamples(processAudioSample: Boolean, inputAudioSample: Short, processECGSample: Boolean, inputECGSample: Short, outputStreamData: EDAuscultationStreamData) {
        nativeManager.processSamples(processAudioSample, inputAudioSample, processECGSample, inputECGSample, outputStreamData)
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
        nativeManager.processSamplesLead2(
            processAudioSample,
            inputAudioSample,
            processECGSample,
            inputECGSample,
            processECGLead2,
            inputECGSampleLead2,
            outputStreamData
        )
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
        // Each input audio byte yields two stream-data entries. For example, 120 bytes give 240
        // entries.
        val filterCount = audioSamples.size * 2
        val streamDataPointer = nativeManager.decodeAudioData(audioSamples.size, audioSamples, ecgLead1Samples.size, ecgLead1Samples, ecgLead2Samples.size, ecgLead2Samples, reset)
        val filteredData: MutableList<EDAuscultationStreamData> = ArrayList()
        for (i in 0 until filterCount) {
            // Entries are laid out contiguously from the returned pointer. For example, entry 3
            // starts at streamDataPointer + 3 * SIZE_OF_EDAUSCULTATIONSTREAMDATA.
            filteredData.add(EDAuscultationStreamData(streamDataPointer + i * AuscultationFilterInterface.SIZE_OF_EDAUSCULTATIONSTREAMDATA))
        }
        val filteredDataArray = filteredData.toTypedArray()
        // Fills the wrapper objects built above from the native stream data.
        nativeManager.getStreamData(filteredDataArray)
        return filteredDataArray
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
        nativeManager.audioVolumeBoostLevel = volumeLevel
    }

    fun getAudioVolumeBoostLevel(): Float {
        return nativeManager.audioVolumeBoostLevel
    }

    fun audioSignalDistorted(): Boolean {
        return nativeManager.audioSignalDistorted()
    }

    fun setAudioDistortionCallbackMethod(callbackObject: DidUpdateAudioDistortionLevel) {
        // Any previously registered distortion callback is disposed first, so each call replaces
        // the earlier listener rather than adding one. The 1 below is the callback's argument
        // count.
        cleanUpOnDistortionLevelUpdateCallback()
        val callback = Callback(callbackObject, "onDistortionLevelUpdate", 1)
        nativeManager.setAudioDistortionCallbackMethod(callback.address)
        onDistortionLevelUpdateCallback = callback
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
        // is set before recording starts, so an early completion still reaches it. The native
        // completion callback is made on first use; the 0 is its argument count.
        this.auscultationRecordingSessionCompletedCallback?.let {
            val callbackID = (nativeRecordingSessionCompletedCallback ?: Callback(it, "onRecordingSessionComplete", 0)
                .also { native -> nativeRecordingSessionCompletedCallback = native }).address
            auscultationRecordingSessionCompletedInterface = callback
            nativeManager.startRecordingData(maximumRecordingDuration, callbackID)
        } ?: error("EDAuscultationManager has been disposed")
    }

    fun completeRecordingData() {
        nativeManager.completeRecordingData()
    }

    fun deleteRecordingData() {
        nativeManager.deleteRecordingData()
    }

    fun getRecordingSessionStatus(isRecordingData: Long, recordingCompletionPercent: Long, durationOfRecordedData: Long, maximumDuration: Long) {
        nativeManager.getRecordingSessionStatus(isRecordingData, recordingCompletionPercent, durationOfRecordedData, maximumDuration)
    }

    fun recordingDataExistsForChannel(filterChannel: EDAuscultationFilterChannel): Boolean {
        // The ordinal is sent, so EDAuscultationFilterChannel's declaration order must match the
        // native channel numbering.
        return nativeManager.recordingDataExistsForChannel(filterChannel.ordinal)
    }

    fun copyRecordingDataToPointer(filterChannel: EDAuscultationFilterChannel, recordingData: EDAuscultationRecordingData) {
        nativeManager.copyRecordingDataToPointer(filterChannel.ordinal, recordingData)
    }

    fun cleanUpRecordingPointer(recordingData: EDAuscultationRecordingData) {
        nativeManager.cleanUpRecordingPointer(recordingData)
    }

    fun printStreamData(streamData: EDAuscultationStreamData, printAudioData: Boolean, printECGData: Boolean, printHeartRateData: Boolean) {
        nativeManager.printStreamData(streamData, printAudioData, printECGData, printHeartRateData)
    }

    fun calculateCRC16CCITT(buffer: ByteArray, len: Int, curr_crc: Short): UShort {
        // The seed's bits are reinterpreted, not range-checked. For example, a seed of -1 is
        // 0xFFFF.
        return manager.calculateCRC16CCITT(buffer, len, curr_crc.toUShort())
    }
}
