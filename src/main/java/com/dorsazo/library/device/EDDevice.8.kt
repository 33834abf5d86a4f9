package com.dorsazo.library.device

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.EDAssetTransferManager
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.EDRecordStreamManager
import com.dorsazo.library.adpcm.ADPCMDependent
import com.dorsazo.library.adpcm.EkoDeviceAudioStreamer
import com.dorsazo.library.interfaces.EDRecordingCommandCallback
import com.dorsazo.library.interfaces.EDStartRecordingListener
import com.dorsazo.library.interfaces.EDStopRecordingListener
import com.dorsazo.library.interfaces.EDStreamingDataCallback
import com.dorsazo.library.ota.EDOTAManager
import com.dorsazo.library.utils.AutoRecordTriggerType
import com.dorsazo.library.utils.AutoRecordingType
import com.dorsazo.library.utils.EDCEAutoRecordManager
import com.pelbefen.filter.MainsFilterFrequency
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback
import java.io.File
import java.io.Serializable
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class EDDevice: BluetoothPeripheralCallback(), ADPCMDependent, Serializable {

    private val mainImmediateScope = CoroutineScope(Dispatchers.Main.immediate)

    private var adpcmManager: ADPCMManager? = null
    private var audioGainsFiltered: List<Double>? = null
    private var audioGainsUnfiltered: List<Double>? = null
    private var ceAutoRecordJob: Job? = null
    private var ceAutoRecordManager: EDCEAutoRecordManager? = null
    private var deviceAudioStreamer: EkoDeviceAudioStreamer? = null
    private var isListening: Boolean = false
    private var isRecording: Boolean = false
    private var onBodyDetected: Boolean = false
    private var recordStreamJob: Job? = null
    private var recordingCommandCallback: EDRecordingCommandCallback? = null
    private var recordingFromDevice: Boolean = false
    private var streamingDataJob: Job? = null

    // set-notify actions that failed and wait to be retried
    private val setNotifyQueue = mutableListOf<() -> Unit>()

    private var hasOtaCharacteristic: Boolean? = null

    val isStreamingAudioToConnectedDevice: Boolean
        get() {
            return deviceAudioStreamer?.getPlaybackState() == EkoDeviceAudioStreamer.PlaybackState.PLAYING
        }

    protected fun BluetoothPeripheral.safeSetNotify(serviceUUID: UUID, characteristicUUID: UUID, enable: Boolean) {
        safeSetNotify {
            this@safeSetNotify.setNotify(serviceUUID, characteristicUUID, enable)
        }
    }

    private fun BluetoothPeripheral.safeSetNotify(characteristic: BluetoothGattCharacteristic, enable: Boolean) {
        safeSetNotify {
            this@safeSetNotify.setNotify(characteristic, enable)
        }
    }

    /**
     * A failing action is logged, queued and retried after 2000 ms. A retry that fails again is
     * queued again, so an action that keeps failing is retried every 2 s with no limit.
     */
    private fun safeSetNotify(action: () -> Unit) {
        try {
            action()
        } catch (e: Exception) {
            Log.e("EDDevice", "Error setting notify", e)
            setNotifyQueue.add(action)
            retrySetNotify()
        }
    }

    /**
     * Each failure launches its own delayed coroutine. The first one to fire takes the whole
     * queue, and any later one finds it empty.
     */
    private fun retrySetNotify() {
        if (setNotifyQueue.isEmpty()) {
            return
        }
        val retryDelayMs = 2000L
        mainImmediateScope.launch {
            delay(retryDelayMs)
            // Copy the queue and clear it before running, because each retry goes back through
            // safeSetNotify and may add itself to the queue again while the list is being walked.
            val pending = setNotifyQueue.toList()
            setNotifyQueue.clear()
            pending.forEach { safeSetNotify(it) }
        }
    }

    fun playToDevice() {
        deviceAudioStreamer?.startStreaming()
    }

    fun seekDevicePlayback(position: Int) {
        deviceAudioStreamer?.seek(position)
    }

    fun pauseDevicePlayback() {
        deviceAudioStreamer?.pause()
    }

    fun resumeDevicePlayback() {
        deviceAudioStreamer?.resume()
    }

    fun resumeDevicePlaybackAt(bytePosition: Int) {
        deviceAudioStreamer?.resumeAt(bytePosition)
    }

    /**
     * Returns the argument even when there is no manager, so the result does not confirm that the
     * ECG was inverted.
     */
    fun shouldFlipECG(yesOrNo: Boolean): Boolean {
        adpcmManager?.run {
            invertECGSignal(yesOrNo)
        }
        return yesOrNo
    }
    fun isECGFlipped(): Boolean { return adpcmManager?.isECGSignalInverted() ?: false }

    fun getMainsFilterFrequency(): MainsFilterFrequency? {
        return adpcmManager?.getMainsFilterFrequency()
    }

    /**
     * Returns null when there is no manager or no frequency is set.
     */
    fun getMainsFilterFrequencyAsInt(): Int? {
        return when (adpcmManager?.getMainsFilterFrequency()) {
            MainsFilterFrequency.FIFTY -> 50
            MainsFilterFrequency.SIXTY -> 60
            else -> null
        }
    }

    fun setMainsFilterFrequency(type: MainsFilterFrequency) {
        adpcmManager?.setMainsFilterFrequency(type)
    }

    fun setMainsFilterFrequency(type: String) {
        // The "50" may appear anywhere in the string. Any other string selects SIXTY.
        val frequency = if (type.contains("50")) MainsFilterFrequency.FIFTY else MainsFilterFrequency.SIXTY
        adpcmManager?.setMainsFilterFrequency(frequency)
    }

    /**
     * Only exactly 50 selects FIFTY; for example, 0 or 55 selects SIXTY.
     */
    fun setMainsFilterFrequency(type: Int) {
        val frequency = when (type) {
            50 -> MainsFilterFrequency.FIFTY
            else -> MainsFilterFrequency.SIXTY
        }
        adpcmManager?.setMainsFilterFrequency(frequency)
    }

    //----------------------------------------------------------------------------------------//
    //----------------------- START / STOP STREAMING FROM DEVICE -----------------------------//
    //----------------------------------------------------------------------------------------//
    fun startStreamingFromDevice(): Boolean {
        // This returns true without checking the connection again while isListening is set.
        if (isListening) {
            //already streaming from device, return true
            return true
        }

        Log.e("EDDevice", "ADPCMManager: $adpcmManager and Connected: $isConnected")

        if (adpcmManager != null && isConnected) {

            //stop any streaming audio
            if (isStreamingAudioToConnectedDevice) {
                stopStreamingAudioToConnectedDevice()
            }

            // isListening is set before the branch. The codec reset is sent only when there is no
            // outputDataPointListener and the manager is not rendering.
            isListening = true
            if (outputDataPointListener != null) {
                startStreamingDataJob()
            } else if (adpcmManager?.isRendering() == false) {
                //not rendering, send adpcm reset here.
                Log.d("EDDevice", "* * not rendering, sending codec reset")
                sendAdpcmResetFromAdpcmManager(0)
            } else if(adpcmManager?.isRendering() == true) {
                Log.d("EDDevice", "* * already rendering, not sending codec reset")
            }

            //start stream
            return(true)
        } else {
            //not connected or no ADPCM manager
            return false
        }
    }

    val isStreaming: Boolean
        get() {
            return isListening
        }

    /**
     * This does not stop a recording in progress.
     */
    fun stopStreamingFromDevice() {
        isListening = false
        streamingDataJob?.cancel()
    }

    internal fun resetFilters() {
        adpcmManager?.resetFilter()
        audioInterface.resetAudioAsync()
    }

    fun suppressEcgOnNoContact(suppress: Boolean) {
        suppressEcg = suppress
    }

    fun isEcgSuppressed(): Boolean {
        return suppressEcg
    }

    //----------------------------------------------------------------------------------------//
    //-------------------------------- RECORDING FROM DEVICE ---------------------------------//
    //----------------------------------------------------------------------------------------//

    fun startRecording(recordingTime: Float,
                       startRecordingListener: EDStartRecordingListener? = null,
                       prefixerSelect: ADPCMManager.PrependRecordingPrefixerSelection = ADPCMManager.PrependRecordingPrefixerSelection.NONE): Boolean {

        // The checks run in this order, so the listener hears only about the first failing
        // condition.
        if (recordingTime <= 0) {
            startRecordingListener?.onInvalidInputTime()
            return false
        } else if (deviceAudioStreamer?.getPlaybackState() == EkoDeviceAudioStreamer.PlaybackState.PLAYING) {
            startRecordingListener?.recordedAudioCurrentlyStreamingToDevice()
            return false
        } else if (!isListening) {
            startRecordingListener?.noStreamFromDevice()
            return false
        } else {

            //tell device the recording duration in seconds, minus the prefixed time
            if(!recordingFromDevice) {
                // Prefixed time is in ms and is divided as a Long, so 5500 ms counts as 5 s. For
                // example, 30.5 s with a 5500 ms prefix gives 30.5 - 5 = 25.5, and toInt sends 25.
                val deviceRecordingTimeSec =
                    recordingTime - ((adpcmManager?.getPrefixedTime(prefixerSelect) ?: 0L) / 1000)
                writeDeviceRecordingDuration(deviceRecordingTimeSec.toInt())
            }

            //reset body contact state
            onBodyDetected = false

            //start recording
            setRecording(true)
            audioGainsUnfiltered = null
            audioGainsFiltered = null

            // Seconds are converted to ms, for example 30f becomes 30000f.
            val recordStreamManager = EDRecordStreamManager(context,type, recordingTime * 1000) //convert to ms

            adpcmManager?.setRecordingManager(recordStreamManager, prefixerSelect)

            // Cancel any earlier recording coroutine so only one feeds the manager.
            recordStreamJob?.cancel()
            recordStreamJob = mainImmediateScope.launch {
                startRecordingCoroutine(recordStreamManager, this@EDDevice, startRecordingListener)
            }

            recordManager = recordStreamManager
            return true
        }
    }

    /**
     * A call that leaves out recordBleSaveData resolves to the overload above, which leaves the
     * manager's recordBleSaveData as it was last set.
     */
    fun startRecording(
        recordingTime: Float,
        startRecordingListener: EDStartRecordingListener? = null,
        prefixerSelect: ADPCMManager.PrependRecordingPrefixerSelection = ADPCMManager.PrependRecordingPrefixerSelection.NONE,
        recordBleSaveData: Boolean = false
    ): Boolean {
        adpcmManager?.recordBleSaveData = recordBleSaveData
        return startRecording(
            recordingTime,
            startRecordingListener,
            prefixerSelect
        )
    }

    /**
     * A `return` inside `run` leaves stopRecording itself, so onNoRecordsFound is not called as
     * well. A failed file check returns before setRecording(false), so the recording keeps running
     * and stopRecording can be called again.
     */
    fun stopRecording(stopRecordingListener: EDStopRecordingListener? = null) {
        if (isRecording) {
            //check for wav file length invalidity
            recordManager?.run {
                if (!isAudioRecordFileValid()) {
                    stopRecordingListener?.onWavFileInvalid()
                    return
                }
                //if DUO
                val deviceType = this@EDDevice.type
                // Every DUO type needs a valid ECG lead 1 file. DUO_3 also needs valid lead 2 and
                // lead 3 files.
                if (deviceType == EDBLEDeviceType.DUO || deviceType == EDBLEDeviceType.DUO2 || deviceType == EDBLEDeviceType.DUO_1_5 || deviceType == EDBLEDeviceType.DUO_3) {
                    //check ecg lead 1
                    if (!isECGRecordFileValid()) {
                        stopRecordingListener?.onWavFileInvalid()
                        return
                    }
                    //if DUO_3
                    if (deviceType == EDBLEDeviceType.DUO_3) {
                        //check both lead 2 & 3 wav files
                        if (!isECGLead2RecordFileValid()) {
                            stopRecordingListener?.onWavFileInvalid()
                            return
                        }
                        if (!isECGLead3RecordFileValid()) {
                            stopRecordingListener?.onWavFileInvalid()
                            return
                        }
                    }
                }

                // Stop the flag and the coroutine before stopping the manager, then pass the files
                // to the listener. recordManager is cleared only after onSuccess returns.
                setRecording(false)
                recordStreamJob?.cancel()
                recordStreamJob = null

                this.stop()

                stopRecordingListener?.onSuccess(
                    getTempAudioRecordingFile(),
                    getTempECGRecordingFile(),
                    getTempECGLead2RecordingFile(),
                    getTempECGLead3RecordingFile(),
                    getRawAudioRecordingFile(),
                    getRawEcgRecordingFile(),
                    getRawEcgLead2RecordingFile(),
                    getRawEcgLead3RecordingFile(),
                    getUpsampledAudioRecordingFile(),
                    getTempBleSaveDataFile()
                )
                recordManager = null

                return
            }
        }
        stopRecordingListener?.onNoRecordsFound()
    }

    private var recordManager: EDRecordStreamManager? = null

    /**
     * The manager and its coroutine are created only while no manager exists. The coroutine is
     * launched only if autoRecordListener is set at that moment, and setting it later has no
     * effect until stop and start. startSession runs on every call, including on an existing
     * manager.
     */
    fun startCEAutoRecording() {
        if (ceAutoRecordManager == null) {
            val manager = EDCEAutoRecordManager(this, AutoRecordingType.typePCG)
            autoRecordListener?.let {
                this.ceAutoRecordJob?.cancel()
                val coroutine = mainImmediateScope.launch {
                    ceAutoRecordCoroutine(manager, it)
                }
                ceAutoRecordJob = coroutine
            }
            ceAutoRecordManager = manager
        }

        ceAutoRecordManager?.run {
            Log.d("EDDevice", "AR: starting")
            onBodyDetected = false
            this.startSession()
        }
    }

    /**
     * A call with no argument resolves to the overload above, so recordBleSaveData is only changed
     * when it is passed explicitly.
     */
    fun startCEAutoRecording(
        recordBleSaveData: Boolean = false
    ) {
        adpcmManager?.recordBleSaveData = recordBleSaveData
        startCEAutoRecording()
    }

    /**
     * The manager is dropped so the next start creates a new one and launches a new coroutine.
     */
    fun stopCEAutoRecording() {
        Log.d("EDDevice", "CE AR: stopping")

        ceAutoRecordJob?.cancel()
        ceAutoRecordJob = null
        ceAutoRecordManager?.stopSession()
        ceAutoRecordManager = null
    }

    /**
     * Add a [EDStreamingDataCallback] to be notified.
     *
     * @param callback [EDStreamingDataCallback] to be notified of the events.
     */
    fun addStreamingDataCallback(callback: EDStreamingDataCallback) {
        adpcmManager?.getStreamingDataCallbacks()?.add(callback)
    }

    fun removeStreamingDataCallback(callback: EDStreamingDataCallback) {
        adpcmManager?.apply {
            if(getStreamingDataCallbacks().isNotEmpty()) {
                getStreamingDataCallbacks().remove(callback)
            }
        }
    }

    fun setRecordingCommandCallback(callback: EDRecordingCommandCallback?) {
        recordingCommandCallback = callback
    }

    fun registerImpedanceOnBody(onBody: Boolean) {
        // onBodyDetected only ever becomes true here. It is reset by startRecording and
        // startCEAutoRecording.
        if (onBody && !onBodyDetected) {
            onBodyDetected = true
        }

        // Impedance is forwarded to the auto-record manager only for the impedance-based trigger
        // types.
        if (ceAutoRecordTriggerType == AutoRecordTriggerType.imp || ceAutoRecordTriggerType == AutoRecordTriggerType.impHrAndTF) {
            ceAutoRecordManager?.registerImpedanceOnBody(onBody)
        }
    }

    val isPerformingAssetTransfer: Boolean
        get() {
            return assetManager?.let {
                it.getDirectionTransferring() != EDAssetTransferManager.Direction.none
            } ?: false
        }

    val isPerformingOTAUpdate: Boolean
        get() {
            return otaManager?.isOTA ?: false
        }

    /**
     * The result is computed once and then cached for the life of this object.
     */
    val isInOTA: Boolean
        get() {
            return if (hasOtaCharacteristic != null) {
                hasOtaCharacteristic as Boolean
            } else {
                hasOtaCharacteristic = getOTACharacteristic() != null
                hasOtaCharacteristic as Boolean
            }
        }

    private var otaManager: EDOTAManager? = null

    /**
     * An unsupported type returns and leaves any existing otaManager in place.
     */
    private fun doOTAUpdate(updateFilePath: File) {
        if (!supportsOTA()) {
            Log.e("EDDevice", "Device type $type does not support firmware update")
            return
        }

        val otaManager = EDOTAManager(this, updateFilePath)
        otaManager.start()
        this.otaManager = otaManager
    }
}
