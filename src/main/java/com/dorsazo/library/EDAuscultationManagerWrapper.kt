package com.dorsazo.library

import android.util.Log

import com.dorsazo.library.device.EDDevice
import com.dorsazo.library.jni.ADPCMStateT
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

import org.fusesource.hawtjni.runtime.Callback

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

        /** The long which the library passes back really represents the address of the hardware info structure
         * which is used to look up the device's EDHardwareInfo and call its set()
         */
        private fun getHardwareInfoImpl(hardwareInfoLongPointer: Long): Long {
            // If no device has been stored, nothing is set, but the same pointer is still handed
            // back to the library.
            GET_HARDWARE_INFO_DEVICE?.getEDHardwareInfo(hardwareInfoLongPointer)?.set()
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
     * The native manager is given the shared hardware-info callback's address when it is created.
     */
    internal val manager: EDAuscultationManager = EDAuscultationManager.getInstance(getHardwareInfoCallbackInstance.address)
    private var auscultationRecordingSessionCompletedInterface: RecordingSessionCompleted? = null
    private var connectionJob: Job? = null
    private var auscultationRecordingSessionCompletedCallback: Callback? = null

    init {
        // Only one device connection at a time is supported,
        // for this reason, the current device will be stored statically.
        GET_HARDWARE_INFO_DEVICE = device
        // The 0 is the argument count for onRecordingSessionComplete. This callback is created
        // once per wrapper. After it is disposed, startRecordingData fails instead of registering
        // again.
        auscultationRecordingSessionCompletedCallback = Callback(this, "onRecordingSessionComplete", 0)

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
     * Stops watching the connection state and then frees the native callbacks. Calling this again
     * is a no-op for the callbacks.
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
        onDistortionLevelUpdateCallback?.dispose()
        onDistortionLevelUpdateCallback = null
    }

    private var calculateEcgSignalQualityCallback: Callback? = null
    private fun cleanUpCalculateEcgSignalQualityCallback() {
        calculateEcgSignalQualityCallback?.dispose()
        calculateEcgSignalQualityCallback = null
    }

    private var calculatePcgSignalQualityCallback: Callback? = null
    private fun cleanUpCalculatePcgSignalQualityCallback() {
        calculatePcgSignalQualityCallback?.dispose()
        calculatePcgSignalQualityCallback = null
    }

    private fun cleanUpAuscultationRecordingSessionCompletedCallback() {
        auscultationRecordingSessionCompletedCallback?.dispose()
        auscultationRecordingSessionCompletedCallback = null
        // The listener is cleared together with its callback, so a later completion reaches no
        // stale listener.
        auscultationRecordingSessionCompletedInterface = null
    }

    /**
     * Called from native code. Returns the callback's address, or 0 once the callback has been
     * disposed.
     */
    override fun onRecordingSessionComplete(): Long {
        auscultationRecordingSessionCompletedInterface?.onRecordingSessionComplete()
        return auscultationRecordingSessionCompletedCallback?.address ?: 0L
    }

    fun processSamples(processAudioSample: Boolean, inputAudioSample: Short, processECGSample: Boolean, inputECGSample: Short, outputStreamData: EDAuscultationStreamData) {
        manager.processSamples(processAudioSample, inputAudioSample, processECGSample, inputECGSample, outputStreamData)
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
        manager.processSamplesLead2(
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
        manager.decodeAudioDataWithStreamValues(
            audioSamples.size, audioSamples, ecgLead1Samples.size, ecgLead1Samples, ecgLead2Samples.size, ecgLead2Samples, reset,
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

    fun decodeAudioData(audioSamples: ByteArray, ecgLead1Samples: ByteArray, ecgLead2Samples: ByteArray, reset: Boolean): Long {
        return manager.decodeAudioData(audioSamples.size, audioSamples, ecgLead1Samples.size, ecgLead1Samples, ecgLead2Samples.size, ecgLead2Samples, reset)
    }

    fun decodeAudioDataWithStreamData(audioSamples: ByteArray, ecgLead1Samples: ByteArray, ecgLead2Samples: ByteArray, reset: Boolean): Array<EDAuscultationStreamData> {
        // Each input audio byte yields two stream-data entries. For example, 120 bytes give 240
        // entries.
        val filterCount = audioSamples.size * 2
        val streamDataPointer = manager.decodeAudioData(audioSamples.size, audioSamples, ecgLead1Samples.size, ecgLead1Samples, ecgLead2Samples.size, ecgLead2Samples, reset)
        val filteredData: MutableList<EDAuscultationStreamData> = ArrayList()
        for (i in 0 until filterCount) {
            // Entries are laid out contiguously from the returned pointer. For example, entry 3
            // starts at streamDataPointer + 3 * SIZE_OF_EDAUSCULTATIONSTREAMDATA.
            filteredData.add(EDAuscultationStreamData(streamDataPointer + i * AuscultationFilterInterface.SIZE_OF_EDAUSCULTATIONSTREAMDATA))
        }
        val filteredDataArray = filteredData.toTypedArray()
        // Fills the wrapper objects built above from the native stream data.
        manager.getStreamData(filteredDataArray)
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
        // Only the unfiltered arrays' sizes are passed. Each filtered array is therefore expected
        // to be the same length as its unfiltered counterpart.
        manager.getStreamValues(
            unfilteredAudio.size,
            unfilteredEcgLead1.size,
            unfilteredEcgLead2.size,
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

    fun getADPCMStates(): ADPCMStates {
        val pcgStates = ADPCMStateT()
        val ecgStates = ADPCMStateT()
        val ecg2States = ADPCMStateT()
        manager.getADPCMStates(pcgStates, ecgStates, ecg2States)
        Log.d("EDAuscultationManager", "getADPCMStates() - PCG PS: ${pcgStates.predictedSample}, SSI: ${pcgStates.stepSizeIndex}, ECG PS: ${ecgStates.predictedSample}, SSI: ${ecgStates.stepSizeIndex}, ECG2 PS: ${ecg2States.predictedSample}, SSI: ${ecg2States.stepSizeIndex}")
        return ADPCMStates(pcgStates, ecgStates, ecg2States)
    }

    fun reset(resetSignalQualityCalculator: Boolean) {
        manager.reset(resetSignalQualityCalculator)
    }

    fun setAudioVolumeBoostLevel(volumeLevel: Float) {
        manager.audioVolumeBoostLevel = volumeLevel
    }

    fun getAudioVolumeBoostLevel(): Float {
        return manager.audioVolumeBoostLevel
    }

    fun audioSignalDistorted(): Boolean {
        return manager.audioSignalDistorted()
    }

    fun setAudioDistortionCallbackMethod(callbackObject: DidUpdateAudioDistortionLevel) {
        // Any previously registered distortion callback is disposed first, so each call replaces
        // the earlier listener rather than adding one. The 1 below is the callback's argument
        // count.
        cleanUpOnDistortionLevelUpdateCallback()
        val callback = Callback(callbackObject, "onDistortionLevelUpdate", 1)
        manager.setAudioDistortionCallbackMethod(callback.address)
        onDistortionLevelUpdateCallback = callback
    }

    fun enableECGSignalQualityFilter(callbackObject: CalculateSignalQuality): Boolean {
        // This replaces any earlier ECG quality callback. The callback is stored even when
        // enabling returns false, so the next cleanup still disposes it.
        cleanUpCalculateEcgSignalQualityCallback()
        val callback = Callback(callbackObject, "calculateSignalQuality", 2)
        val enabled = manager.enableECGSignalQualityFilter(callback.address)
        calculateEcgSignalQualityCallback = callback
        return enabled
    }

    fun disableECGSignalQualityFilter() {
        cleanUpCalculateEcgSignalQualityCallback()
        manager.disableECGSignalQualityFilter()
    }

    fun isECGSignalQualityFilterEnabled(): Boolean {
        return manager.isECGSignalQualityFilterEnabled()
    }

    fun enableAudioSignalQualityFilter(callbackObject: CalculateSignalQuality): Boolean {
        // This replaces any earlier audio quality callback. The callback is stored even when
        // enabling returns false, so the next cleanup still disposes it.
        cleanUpCalculatePcgSignalQualityCallback()
        val callback = Callback(callbackObject, "calculateSignalQuality", 2)
        val enabled = manager.enableAudioSignalQualityFilter(callback.address)
        calculatePcgSignalQualityCallback = callback
        return enabled
    }

    fun disableAudioSignalQualityFilter() {
        cleanUpCalculatePcgSignalQualityCallback()
        manager.disableAudioSignalQualityFilter()
    }

    fun isAudioSignalQualityFilterEnabled(): Boolean {
        return manager.isAudioSignalQualityFilterEnabled()
    }

    fun setMainsFilterFrequency(filterFrequency: EDMainsFilterFrequency) {
        // The enum's ordinal is sent. Reordering EDMainsFilterFrequency would therefore change the
        // value the native side receives.
        manager.setMainsFilterFrequency(filterFrequency.ordinal)
    }

    /**
     * Returns the raw native value, not an EDMainsFilterFrequency.
     */
    fun getMainsFilterFrequency(): Int {
        return manager.getMainsFilterFrequency()
    }

    fun invertECGSignal(invertECGSignal: Boolean) {
        manager.invertECGSignal(invertECGSignal)
    }

    fun isECGSignalInverted(): Boolean {
        return manager.isECGSignalInverted()
    }

    fun render1MillivoltECGReferencePulse() {
        manager.render1MillivoltECGReferencePulse()
    }

    fun startRecordingData(maximumRecordingDuration: Short, callback: RecordingSessionCompleted) {
        // Throws IllegalStateException after dispose or after a NotConnected cleanup. The listener
        // is set before recording starts, so an early completion still reaches it.
        this.auscultationRecordingSessionCompletedCallback?.let {
            val callbackID = it.address
            auscultationRecordingSessionCompletedInterface = callback
            manager.startRecordingData(maximumRecordingDuration, callbackID)
        } ?: error("EDAuscultationManager has been disposed")
    }

    fun completeRecordingData() {
        manager.completeRecordingData()
    }

    fun deleteRecordingData() {
        manager.deleteRecordingData()
    }

    fun getRecordingSessionStatus(isRecordingData: Long, recordingCompletionPercent: Long, durationOfRecordedData: Long, maximumDuration: Long) {
        manager.getRecordingSessionStatus(isRecordingData, recordingCompletionPercent, durationOfRecordedData, maximumDuration)
    }

    fun recordingDataExistsForChannel(filterChannel: EDAuscultationFilterChannel): Boolean {
        // The ordinal is sent, so EDAuscultationFilterChannel's declaration order must match the
        // native channel numbering.
        return manager.recordingDataExistsForChannel(filterChannel.ordinal)
    }

    fun copyRecordingDataToPointer(filterChannel: EDAuscultationFilterChannel, recordingData: EDAuscultationRecordingData) {
        manager.copyRecordingDataToPointer(filterChannel.ordinal, recordingData)
    }

    fun cleanUpRecordingPointer(recordingData: EDAuscultationRecordingData) {
        manager.cleanUpRecordingPointer(recordingData)
    }

    fun printStreamData(streamData: EDAuscultationStreamData, printAudioData: Boolean, printECGData: Boolean, printHeartRateData: Boolean) {
        manager.printStreamData(streamData, printAudioData, printECGData, printHeartRateData)
    }

    fun calculateCRC16CCITT(buffer: ByteArray, len: Int, curr_crc: Short): UShort {
        // The bits are reinterpreted, not range-checked. For example, a native result of -1
        // becomes 65535.
        return manager.calculateCRC16CCITT(buffer, len, curr_crc).toUShort()
    }
}
