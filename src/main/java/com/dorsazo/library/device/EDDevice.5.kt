package com.dorsazo.library.device

import android.content.Context
import android.os.CountDownTimer
import android.util.Log
import com.dorsazo.library.EDAssetTransferManager
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.adpcm.ADPCMDependent
import com.dorsazo.library.adpcm.AccelerometerData
import com.dorsazo.library.device.enums.EDAnalysisStatus
import com.dorsazo.library.device.enums.EDBacklightSetting
import com.dorsazo.library.interfaces.EDOTAUpdateListener
import com.dorsazo.library.models.DeviceInfo
import com.dorsazo.library.models.FileListing
import com.dorsazo.library.models.RecordingCommand
import com.dorsazo.library.models.StreamingData
import com.dorsazo.library.ota.EDOTAManager
import com.dorsazo.library.utils.EDCEAutoRecordManager
import com.dorsazo.library.utils.SignalQualityAlgorithmManager
import com.dorsazo.library.utils.SignalQualityReceivers
import com.pelbefen.filter.SignalQualityReceiver
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback
import com.welie.blessed.BondState
import com.welie.blessed.HciStatus
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

abstract class EDDevice: BluetoothPeripheralCallback(), ADPCMDependent, Serializable {
    fun getStreamingData(): StreamingData? {
        return streamingDataFlow?.value
    }

    fun getAccelerometerData(): AccelerometerData {
        return accelerometerDataFlow.value
    }

    fun getImpedanceData(): UShort {
        return impedanceDataFlow.value
    }

    fun getHeartRate(): UByte {
        return heartRateFlow.value
    }

    fun getAudioBasedHeartRateAvailable(): Boolean {
        // With no streaming data, this reports unavailable.
        return getStreamingData()?.heartRateAvailable ?: false
    }

    fun getAudioBasedHeartRate(): Double {
        // Returns 0.0 when no streaming data exists. Check getAudioBasedHeartRateAvailable first.
        return getStreamingData()?.heartRate ?: 0.0
    }

    /**
     * Get the current state of the DFU process.
     *
     * Consult [EDOTAManager.EDOTAManagerStatus] for more details about the current state of the
     * DFU process. For example, you may want to show a progress bar based on [EDOTAManager.EDOTAManagerState].
     *
     * If you want to be notified of state changes, use [EDOTAUpdateListener].
     */
    fun getOtaStatus(): EDOTAManager.EDOTAManagerStatus? {
        return otaStatusFlow.value
    }

    /**
     * Get the current state of asset transfer.
     *
     * Consult [EDAssetTransferManager.EDAssetTransferManagerStatus] for more details about the current state of the
     * asset transfer process. For example, you may want to show a progress bar based on [EDAssetTransferManager.EDAssetTransferManagerState].
     */
    fun getAssetTransferStatus(): EDAssetTransferManager.EDAssetTransferManagerStatus {
        return assetTransferStatusFlow.value
    }

    /**
     * Get the file listing held by the asset transfer manager, or null if there is no asset manager.
     */
    fun getFileListing(): FileListing? {
        return assetManager?.fileListing
    }

    fun updateOtaStatus(peripheral: BluetoothPeripheral?, status: EDOTAManager.EDOTAManagerStatus) {
        // Capture the previous values before emitting, so the listener is told only about the
        // fields that actually changed.
        val previousState = _otaStatusFlow.value?.state
        val previousPercentage = _otaStatusFlow.value?.percentage
        val previousError = _otaStatusFlow.value?.error
        _otaStatusFlow.emit(status)
        otaUpdateListener?.let {
            status.state?.let { state ->
                if (state != previousState) it.otaManagerChangedState(state)
            }
            status.percentage?.let { percentage ->
                if (percentage != previousPercentage) it.otaProgress(percentage)
            }
            status.error?.let { error ->
                if (error != previousError) it.otaError(error)
            }
        }
        // Reaching peripheralSet reports a user-initiated disconnect, resetting the connection.
        if (status.state == EDOTAManager.EDOTAManagerState.peripheralSet) {
            // reset the connection
            onConnectionStateChanged(EDLibCore.EDLibCoreConnectionState.UserInitiatedDisconnect, null)
        }
        // Leaving the bootloader can come with a different peripheral object, which then replaces
        // the stored one.
        if (status.state == EDOTAManager.EDOTAManagerState.exitBootloader && peripheral != null) {
            _peripheral = peripheral
        }
    }

    fun updateAssetTransferStatus(peripheral: BluetoothPeripheral?, status: EDAssetTransferManager.EDAssetTransferManagerStatus) {
        _assetTransferStatusFlow.emit(status)
        // A completed transfer can come with a different peripheral object, which then replaces
        // the stored one.
        if (status.state == EDAssetTransferManager.EDAssetTransferManagerState.complete && peripheral != null) {
            _peripheral = peripheral
        }
    }

    /**
     * Resets the transfer status to notStarted with no error.
     */
    fun updateAssetTransferStatus() {
        _assetTransferStatusFlow.emit(EDAssetTransferManager.EDAssetTransferManagerStatus(
            EDAssetTransferManager.EDAssetTransferManagerState.notStarted,
            null
        ))
    }

    /**
     * Despite the shared name, this overload updates only the CRC calculation flow, not the
     * transfer status.
     */
    fun updateAssetTransferStatus(status: EDAssetTransferManager.CrcCalculationState) {
        _crcCalculationStatusFlow.emit(status)
    }

    val isCeAutoRecording: Boolean
        get() {
            // Any state other than initialized counts as recording. Without a manager, this is
            // false.
            return if (ceAutoRecordManager != null) {
                ceAutoRecordManager?.ceAutoRecordState != EDCEAutoRecordManager.CEAutoRecordState.initialized
            } else {
                false
            }
        }

    val isAnyRecording: Boolean
        get() {
            // True if either a manual recording or a CE auto-recording is in progress.
            return isRecording || isCeAutoRecording
        }

    /**
     * Modify the recording state of this device
     *
     * NOTE: This is internal only!!! Unless you really know what you're doing
     */
    var isRecording: Boolean = false
        /**
         * recordingFromDevice suppresses only one write-back. It is cleared on the first
         * assignment after being set.
         */
        internal set(value) {
            // If the device initiated this change, dont send it back to the device
            if (recordingFromDevice) {
                recordingFromDevice = false
                field = value
                return
            }
            field = value
            writeDeviceRecordingState(value)
        }

    // Set when the device itself started the recording change, so the next change of
    // isRecording is not written back to the device.
    internal var recordingFromDevice: Boolean = false

    private var originalBackgroundConnectionTimeMillis: Long = 0L

    /**
     * Runs during base-class construction. Open members called from here, such as getType and
     * initSignalQualityManager, run before subclass initializers. Properties declared below with
     * initializers get those values after this block.
     */
    init {
        abstractInit()
    }

    private fun abstractInit() {
        peripheral?.let {
            updateFromPeripheral(it, getType())
        }
        signalQualityManager = initSignalQualityManager()
        // Keeps the starting background connection time from construction.
        originalBackgroundConnectionTimeMillis = backgroundConnectionTimeMillis
    }

    open fun initSignalQualityManager(): SignalQualityAlgorithmManager = SignalQualityAlgorithmManager(true, false)

    /**
     * All three jobs are cancelled with the same exception and then dropped, so a second call does
     * nothing.
     */
    open fun destroy() {
        // cancel coroutines.
        val cancellationException = CancellationException("Device destroyed")
        streamingDataJob?.cancel(cancellationException)
        recordStreamJob?.cancel(cancellationException)
        ceAutoRecordJob?.cancel(cancellationException)
        streamingDataJob = null
        recordStreamJob = null
        ceAutoRecordJob = null
    }

    private lateinit var scope: CoroutineScope

    private var updateUtc: Boolean = false

    private lateinit var _volumeLevelFlow: EDStateFlow<Volume?>
    private lateinit var _ecgEnableOnFlow: EDStateFlow<Boolean>
    private lateinit var _setupCompleteFlow: EDStateFlow<Boolean>
    private lateinit var _chargingStatusFlow: EDStateFlow<EDLibCore.EDChargingStatus>
    private lateinit var _adpcmPayloadSizeFlow: EDStateFlow<Int>
    private lateinit var _deviceInfoFieldFlow: EDStateFlow<DeviceInfoField>
    private lateinit var _otaStatusFlow: EDStateFlow<EDOTAManager.EDOTAManagerStatus?>
    private lateinit var otaStatusFlow: StateFlow<EDOTAManager.EDOTAManagerStatus?>
    private lateinit var _assetTransferStatusFlow: EDStateFlow<EDAssetTransferManager.EDAssetTransferManagerStatus>
    private lateinit var assetTransferStatusFlow: StateFlow<EDAssetTransferManager.EDAssetTransferManagerStatus>
    private lateinit var _crcCalculationStatusFlow: EDStateFlow<EDAssetTransferManager.CrcCalculationState>
    private lateinit var _recordingCommandFlow: EDStateFlow<RecordingCommand?>
    private lateinit var accelerometerDataFlow: StateFlow<AccelerometerData>
    private lateinit var impedanceDataFlow: StateFlow<UShort>
    private lateinit var heartRateFlow: StateFlow<UByte>
    private lateinit var _analysisStatusFlow: EDStateFlow<EDAnalysisStatus>
    private lateinit var _maximumAudioPayloadFlow: EDStateFlow<Int>
    private lateinit var _backlightFlow: EDStateFlow<EDBacklightSetting?>

    private lateinit var contextReference: WeakReference<Context>
    val context: Context
        get() = contextReference.get()!!

    private var _peripheral: BluetoothPeripheral? = null

    protected var useExtendedMtuWhenSupported: Boolean = true

    private var connectionTimer: CountDownTimer? = null
    private var backgroundConnectionTimer: CountDownTimer? = null

    fun handleConnected(peripheral: BluetoothPeripheral) {
        _peripheral = peripheral
        // Outside OTA, processing waits for bonding, and this method returns early until the bond
        // exists. During OTA the bond check is skipped.
        if (!isInOTA()) {
            if (peripheral.bondState != BondState.BONDED) {
                Log.d("EDDevice", "wait until device has successfully bonded")
                return
            }
        }
        // On devices that report charging, connection processing stops here. It is resumed from
        // the chargingStatus setter once the first known status arrives.
        if (supportsChargerConnected() && chargingStatus == EDLibCore.EDChargingStatus.Unknown) {
            Log.d("EDDevice", "wait until charging status is read/updated until processing connected state")
            return
        }
        // The ADPCM manager is created once per connection and never during OTA.
        // handleDisconnected destroys it and clears it to null.
        if (adpcmManager == null && !isInOTA()) {
            adpcmManager = getADPCMManager()
            resetFilters()
        }
        readRemoteRssi()
        processConnected()
        if (mtu != peripheral.currentMtu) {
            mtu = peripheral.currentMtu
        }
        if (useExtendedMtuWhenSupported && !extendedMtuSupported) {
            // 517 is the largest ATT MTU Android will request.
            requestMtu(517)
        }
        unbondAllDorsaZoExcludingEkoDevice()
        signalQualityManager.connected()
    }

    fun handleConnectionFailed(status: HciStatus) {
        Log.d("EDDevice", "handleConnectionFailed status: $status")
        hasOtaCharacteristic = null
        cancelConnectionTimer()
        onConnectionStateChanged(EDLibCore.EDLibCoreConnectionState.FailedConnection, status)
    }

    private lateinit var signalQualityReceiver: SignalQualityReceiver
    fun handleDisconnected(status: HciStatus) {
        Log.d("EDDevice", "handleDisconnect status: $status")
        updateUtc = true
        extendedMtuSupported = false
        // 23 is the default BLE ATT MTU, used until a larger one is negotiated on the next
        // connection.
        mtu = 23
        hasOtaCharacteristic = null
        readyForOTACheck = false
        connectionTimer?.cancel()
        connectionTimer = null
        backgroundConnectionTimer?.cancel()
        backgroundConnectionTimer = null
        cancelConnectionTimer()
        tearDownNotifyCharacteristics()
        chargingStatus = EDLibCore.EDChargingStatus.Unknown
        _recordingCommandFlow.clear()
        _deviceInfoFieldFlow.clear()
        _volumeLevelFlow.emit(null)
        firmwareVersion = null
        stopStreamingFromDevice()
        var isOta = false
        // If OTA has reached peripheralSet, the disconnect is an expected part of the update, so
        // OTA is not cancelled. Device info strings are cleared because the device will come back
        // with new values.
        if (otaManager?.isOTA() == true) {
            isOta = true
            if (getOtaStatus()?.state != EDOTAManager.EDOTAManagerState.peripheralSet) {
                otaManager?.cancelOTA()
            } else {
                mcuSerialNumber = null
                hardwareRevision = null
                softwareRevision = null
                modelNumber = null
                manufacturerName = null
            }
        }
        _deviceInfoFieldFlow.clear()
        onConnectionStateChanged(EDLibCore.EDLibCoreConnectionState.NotConnected, status)
        if (!isOta) {
            Log.d("EDDevice", "Disconnected peripheral")
        } else {
            Log.d("EDDevice", "The disconnected peripheral was DFU")
        }
        // Stops audio unless the client is feeding audio itself.
        audioInterface.audioScope.launch {
            audioInterface.takeIf { !it.isFeedingAudioFromClientSync() }?.stopAudioSync()
        }
        adpcmManager?.destroy()

        adpcmManager = null
        signalQualityManager.disconnected()
        // signalQualityReceiver is lateinit, so it must have been assigned before any disconnect,
        // or this read throws.
        SignalQualityReceivers.removeSignalQualityReceiver(signalQualityReceiver)
    }

    private lateinit var signalQualityManager: SignalQualityAlgorithmManager
    private lateinit var stateManager: EDStateManager
    private lateinit var deviceInfo: DeviceInfo
    var isFirstConnection: Boolean = false
        protected set

    private var hasOtaCharacteristic: Boolean? = null
    private var otaManager: EDOTAManager? = null

    private var streamingDataJob: Job? = null
    private var recordStreamJob: Job? = null
    private var ceAutoRecordManager: EDCEAutoRecordManager? = null
    private var ceAutoRecordJob: Job? = null

    var isListening: Boolean = false
        private set

    var ecgEnableOn: Boolean = false
        protected set(value) {
            if (field != value) {
                field = value
                Log.d("EDDevice", "ECG Enable is now $value")
                _ecgEnableOnFlow.emit(value)
            }
        }

    /**
     * Indicates if the user has set up this device or not.
     *
     * If this value changes to true, the app should stop any onboarding/device setup flows related to this device.
     *
     * The flow only emits when the value actually changes; setting it to the same value repeatedly
     * does not trigger it.
     * */
    var setupComplete: Boolean = false
        protected set(value) {
            if (field != value) {
                field = value
                Log.d("EDDevice", "Setup Complete is now $value")
                _setupCompleteFlow.emit(value)
            }
        }

    var analysisStatus: EDAnalysisStatus? = null
        protected set(value) {
            // Null is ignored, so once a status is set it can never return to null.
            if (field != value && value != null) {
                field = value
                Log.d("EDDevice", "Analysis status is now $value")
                _analysisStatusFlow.emit(value)
            }
        }

    /**
     * The maximum audio payload reported for this device. Null values are ignored.
     * */
    var maximumAudioPayload: Int? = null
        protected set(value) {
            if (field != value && value != null) {
                field = value
                Log.d("EDDevice", "Maximum audio payload is now $value")
                _maximumAudioPayloadFlow.emit(value)
            }
        }

    /**
     * The current state of charging.
     *
     * Not all devices keep track of charging state. Check [supportsChargerConnected]
     * */
    var chargingStatus: EDLibCore.EDChargingStatus = EDLibCore.EDChargingStatus.Unknown
        protected set(value) {
            // firstUpdate is read before the field changes, so only the first move away from
            // Unknown counts. handleDisconnected sets the status back to Unknown, so the next
            // connection waits again.
            val firstUpdate = field == EDLibCore.EDChargingStatus.Unknown
            if (field != value) {
                field = value
                // Connection processing waits for the first known charging status on devices that report one
                if (supportsChargerConnected() && firstUpdate) {
                    // Resumes the connection work that handleConnected deferred while the charging
                    // status was Unknown. By now the field is no longer Unknown, so that check
                    // passes on this call.
                    _peripheral?.apply { handleConnected(this) }
                }
                Log.d("EDDevice", "Charging status is now $value")
                _chargingStatusFlow.emit(value)
                deviceInfo.chargingStatus = value
                stateManager.ekoPeripheral?.chargingStatus = value
                stateManager.chargingStatusLiveData.postValue(value)

                // Each listener receives the full device info first, then the charging status
                // alone.
                for (listener in deviceInfoListeners) {
                    listener.onDeviceInfoRetrieved(deviceInfo)
                    listener.onChargingStatusRetrieved(deviceInfo.chargingStatus)
                }
            }
        }

    /**
     * The setting of the handheld's backlight
     * */
    var backlight: EDBacklightSetting? = null
        protected set(value) {
            if (field != value) {
                field = value
                Log.d("EDDevice", "Backlight is now $value")
                _backlightFlow.emit(value)
            }
        }

    /**
     * The ADPCM payload size in use for this device
     */
    var adpcmPayloadSize: Int = 0
        /**
         * Unlike the other setters, this emits and notifies on every assignment, even when the
         * value is unchanged.
         */
        protected set(value) {
            field = value
            Log.d("EDDevice", "ADPCM payload size is now $value")
            _adpcmPayloadSizeFlow.emit(value)
            adpcmPayloadSizeListener?.onUpdate(value)
        }

    protected var sentADPCMPayloadSize: Boolean = false

    @Deprecated("Temporary internal use only.")
    interface EDADPCMPayloadSizeListener {
        fun onUpdate(adpcmPayloadSize: Int)
    }
}
