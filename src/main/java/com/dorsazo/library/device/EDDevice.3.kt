package com.dorsazo.library.device

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.EDAssetTransferManager
import com.dorsazo.library.EDAssetTransferManager.EDAssetTransferManagerStatus
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.EDLibCore.EDChargingStatus
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState
import com.dorsazo.library.EDLibCore.EDSignalQuality
import com.dorsazo.library.EDPrefs
import com.dorsazo.library.adpcm.ADPCMDependent
import com.dorsazo.library.adpcm.AccelerometerData
import com.dorsazo.library.device.enums.EDAnalysisStatus
import com.dorsazo.library.device.enums.EDBacklightSetting
import com.dorsazo.library.device.enums.EDBondingState
import com.dorsazo.library.device.enums.EDFilterMode
import com.dorsazo.library.getName
import com.dorsazo.library.models.DeviceTime
import com.dorsazo.library.models.RecordingCommand
import com.dorsazo.library.models.RecordingState
import com.dorsazo.library.models.StreamingData
import com.dorsazo.library.ota.EDOTAManager.EDOTAManagerStatus
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback
import java.io.Serializable
import kotlin.UByte
import kotlin.UShort
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Each observable property below pairs a setter with an EDStateFlow, so a new value reaches both
 * direct readers and flow collectors.
 */
abstract class EDDevice: BluetoothPeripheralCallback(), ADPCMDependent, Serializable {

    var address: String? = null
        protected set (value) {
            if (field != value) {
                field = value
                Log.d("EDDevice", "Address is now $value")
                // The field may become null, but null is never emitted; addressFlow keeps the last
                // non-null address.
                _addressFlow.emit(value ?: return)
            }
        }

    var name: String? = null
        get() {
            // The name the peripheral reports wins over the stored field, and a CORE2 exposing an
            // OTA characteristic gets the update suffix appended.
            if (type == EDBLEDeviceType.CORE2 && getOTACharacteristic() != null) return (this._peripheral?.getName(context) ?: field) + " (Update required)"
            return this._peripheral?.getName(context) ?: field
        }
        protected set (value) {
            if (field != value) {
                field = value
                Log.d("EDDevice", "Name is now $value")
                // A null name is stored but not emitted, so nameFlow keeps the previous non-null
                // name.
                _nameFlow.emit(value ?: return)
            }
        }

    var rssi: Int = 0
        protected set (value) {
            if (field != value) {
                field = value
                _rssiFlow.emit(value)
            }

            // Restart the RSSI polling unless a run is still in progress
            if (rssiRunnable.started && !rssiRunnable.finished) return
            rssiRunnable.start()
        }

    var audioGainsUnfiltered: List<Double>? = null

    var audioGainsFiltered: List<Double>? = null

    private var _peripheral: BluetoothPeripheral? = null
    private var adpcmManager: ADPCMManager? = null

    private val handler = Handler(Looper.getMainLooper())

    private val _signalQualityFlow = EDStateFlow<EDSignalQuality>()
    val signalQualityFlow: StateFlow<EDSignalQuality?> = _signalQualityFlow.asStateFlow()

    private val _rssiFlow = EDStateFlow<Int>()
    val rssiFlow: StateFlow<Int?> = _rssiFlow.asStateFlow()

    private val _nameFlow = EDStateFlow<String>()
    val nameFlow: StateFlow<String?> = _nameFlow.asStateFlow()

    private val _addressFlow = EDStateFlow<String>()
    val addressFlow: StateFlow<String?> = _addressFlow.asStateFlow()

    private val _connectionStateFlow = EDStateFlow<EDLibCoreConnectionState>()
    val connectionStateFlow: StateFlow<EDLibCoreConnectionState?> =
        _connectionStateFlow.asStateFlow()

    private val _mtuFlow = EDStateFlow<Int>()
    val mtuFlow: StateFlow<Int?> = _mtuFlow.asStateFlow()

    val extendedMTUSupportedFlow: StateFlow<Boolean?> =
        _extendedMtuSupportedFlow.asStateFlow()

    val pairedFlow: StateFlow<Boolean?> = _pairedFlow.asStateFlow()

    val bondingStateFlow: StateFlow<EDBondingState?> =
        _bondingStateFlow.asStateFlow()

    private val _servicesDiscoveredStateFlow = EDStateFlow<Boolean>()
    val servicesDiscoveredStateFlow: StateFlow<Boolean?> = _servicesDiscoveredStateFlow.asStateFlow()

    val volumeLevelFlow: StateFlow<Volume?> = _volumeLevelFlow.asStateFlow()

    val batteryLevelFlow: StateFlow<Int?> = _batteryLevelFlow.asStateFlow()

    protected val _commonNameFlow = EDStateFlow<String>()
    val commonNameFlow: StateFlow<String?> = _commonNameFlow.asStateFlow()

    protected val _firmwareVersionFlow = EDStateFlow<String>()
    val firmwareVersionFlow: StateFlow<String?> = _firmwareVersionFlow.asStateFlow()

    protected val _utcTimeFlow = EDStateFlow<DeviceTime>()
    val utcTimeFlow: StateFlow<DeviceTime?> = _utcTimeFlow.asStateFlow()

    protected val _filterModeFlow = EDStateFlow<EDFilterMode>()
    val filterModeFlow: StateFlow<EDFilterMode?> = _filterModeFlow.asStateFlow()

    protected val _recordingStateFlow = EDStateFlow<RecordingState>()
    val recordingStateFlow: StateFlow<RecordingState?> = _recordingStateFlow.asStateFlow()

    protected val _recordingDurationFlow = EDStateFlow<Int>()
    val recordingDurationFlow: StateFlow<Int?> = _recordingDurationFlow.asStateFlow()

    protected val _ancEnabledFlow = EDStateFlow<Boolean>()
    val ancEnabledFlow: StateFlow<Boolean?> = _ancEnabledFlow.asStateFlow()

    protected val _touchEnabledFlow = EDStateFlow<Boolean>()
    val touchEnabledFlow: StateFlow<Boolean?> = _touchEnabledFlow.asStateFlow()

    protected val _ecgEnableOnFlow = EDStateFlow<Boolean>()
    val ecgEnableOnFlow: StateFlow<Boolean?> = _ecgEnableOnFlow.asStateFlow()

    protected val _setupCompleteFlow = EDStateFlow<Boolean>()
    val setupCompleteFlow: StateFlow<Boolean?> = _setupCompleteFlow.asStateFlow()

    protected val _chargingStatusFlow = EDStateFlow<EDChargingStatus>()
    val chargingStatusFlow: StateFlow<EDChargingStatus?> = _chargingStatusFlow.asStateFlow()

    /**
     * Null until an ADPCM manager exists.
     */
    val streamingDataFlow: StateFlow<StreamingData>?
        get() = adpcmManager?.streamingDataFlow

    protected val _adpcmPayloadSizeFlow = EDStateFlow<Int>()
    val adpcmPayloadSizeFlow: StateFlow<Int?> = _adpcmPayloadSizeFlow.asStateFlow()

    enum class DeviceInfoField {
        MANUFACTURER_NAME,
        MODEL_NUMBER,
        FIRMWARE_REVISION,
        SOFTWARE_REVISION,
        HARDWARE_REVISION,
        SERIAL_NUMBER,
    }

    // Nullable state holder; clear() resets the exposed value to null
    protected class EDStateFlow<T> {
        /**
         * Collectors see null until the first emit, so every exposed flow is nullable.
         */
        private val _flow = MutableStateFlow<T?>(null)

        val value: T?
            get() = _flow.value

        fun asStateFlow(): StateFlow<T?> = _flow.asStateFlow()

        fun emit(value: T) {
            // tryEmit on a MutableStateFlow never fails, and emitting a value equal to the current
            // one does not notify collectors.
            _flow.tryEmit(value)
        }

        fun clear() {
            _flow.tryEmit(null)
        }
    }

    private val _deviceInfoFieldFlow = EDStateFlow<DeviceInfoField>()
    val deviceInfoFieldFlow: StateFlow<DeviceInfoField?> = _deviceInfoFieldFlow.asStateFlow()

    private val _otaStatusFlow = EDStateFlow<EDOTAManagerStatus?>()
    val otaStatusFlow: StateFlow<EDOTAManagerStatus?> = _otaStatusFlow.asStateFlow()

    fun resetOTAStatus() {
        // Collectors see null again, as before any OTA status was emitted.
        _otaStatusFlow.clear()
    }

    protected val _assetTransferStatusFlow = EDStateFlow<EDAssetTransferManagerStatus>()
    val assetTransferStatusFlow: StateFlow<EDAssetTransferManagerStatus?> =
        _assetTransferStatusFlow.asStateFlow()

    protected val _crcCalculationStatusFlow = EDStateFlow<EDAssetTransferManager.CrcCalculationState>()
    val crcCalculationStatusFlow: StateFlow<EDAssetTransferManager.CrcCalculationState?> =
        _crcCalculationStatusFlow.asStateFlow()

    fun getCalculatedCrc32(): String? = assetManager?.calculatedCrc32

    /**
     * With no asset manager the count is 0, not null.
     */
    fun getTransferredAssetsCount(): Int = assetManager?.transferredAssetsCount ?: 0

    protected val _recordingCommandFlow = EDStateFlow<RecordingCommand>()
    val recordingCommandFlow: StateFlow<RecordingCommand?> = _recordingCommandFlow.asStateFlow()

    protected val _accelerometerDataFlow = EDStateFlow<AccelerometerData>()
    val accelerometerDataFlow: StateFlow<AccelerometerData?> =
        _accelerometerDataFlow.asStateFlow()

    protected val _impedanceDataFlow = EDStateFlow<UShort>()
    val impedanceDataFlow: StateFlow<UShort?> = _impedanceDataFlow.asStateFlow()

    protected val _heartRateFlow = EDStateFlow<UByte>()
    val heartRateFlow: StateFlow<UByte?> = _heartRateFlow.asStateFlow()

    private val _analysisStatusFlow = EDStateFlow<EDAnalysisStatus?>()
    val analysisStatusFlow: StateFlow<EDAnalysisStatus?> = _analysisStatusFlow.asStateFlow()

    private val _maximumAudioPayloadFlow = EDStateFlow<Int?>()
    val maximumAudioPayloadFlow: StateFlow<Int?> = _maximumAudioPayloadFlow.asStateFlow()

    protected val _readyForOTACheckFlow = EDStateFlow<Boolean?>()
    val readyForOTACheckFlow: StateFlow<Boolean?> =
        _readyForOTACheckFlow.asStateFlow()

    protected val _backlightFlow = EDStateFlow<EDBacklightSetting?>()
    val backlightFlow: StateFlow<EDBacklightSetting?> =
        _backlightFlow.asStateFlow()

    private val rssiRunnable: RssiRunnable = RssiRunnable(this)

    var connectionErrorDescription: String? = null
        private set
    var connectionReason: String? = null
        private set

    var signalQuality: EDSignalQuality = EDSignalQuality.EDSignalQualityUnknown
        internal set (value) {
            // Signal quality is only meaningful while connected
            val quality = if (connectionState == EDLibCoreConnectionState.Connected) value else EDSignalQuality.EDSignalQualityUnknown

            if (field != quality) {
                field = quality
                Log.d("EDDevice", "Signal quality is now ${quality}")
                _signalQualityFlow.emit(quality)
            }
        }

    var connectionState: EDLibCoreConnectionState = EDLibCoreConnectionState.Disconnected
        protected set (value) {
            if (field != value) {
                field = value
                Log.d("EDDevice", "Connection state is now ${value}")
                _connectionStateFlow.emit(value)
                if (value == EDLibCoreConnectionState.Connected) {
                    // On each new connection the device info field flow returns to null, and the
                    // current name is pushed again.
                    _deviceInfoFieldFlow.clear()
                    name?.let { _nameFlow.emit(it) }
                }
                // Listeners run after the flow has the new state, and only when the state actually
                // changed.
                getConnectionStateListeners().forEach {
                    it.onConnectionStateChanged(connectionState)
                }
            }
        }

    var mtu: Int = 0
        private set (value) {
            field = value
            // sentADPCMPayloadSize resets 3000 ms after every MTU update, including one that
            // repeats the same value.
            handler.postDelayed({ sentADPCMPayloadSize = false }, 3000)
            _mtuFlow.emit(value)
            getMtuSizeListener()?.onMTUSizeUpdate(value)
            // Unlike most setters here, there is no change check, so the listener and the saved
            // preference see every negotiation.
            EDPrefs.save("PREF_MTU_NEGOTIATED", value)

            if (useExtendedMtuWhenSupported) {
                // 23 is the default BLE ATT MTU, so 185 sets this true and 23 sets it false;
                // nothing changes while useExtendedMtuWhenSupported is false.
                extendedMtuSupported = (value > 23)
            }
        }
    var useExtendedMtuWhenSupported: Boolean = false
        private set
    var extendedMtuSupported: Boolean = false
        set(value) {
            // One change fans out to the flow, device info, the state manager and its live data,
            // then to listeners. Each listener gets the refreshed device info before the support
            // flag.
            field = value
            _extendedMtuSupportedFlow.emit(value)
            deviceInfo.setSupportsExtendedMTU(value)
            stateManager.ekoPeripheral?.setSupportsExtendedMTU(value)
            stateManager.getExtendedMTUSupportedLiveData().postValue(value)
            getDeviceInfoListeners().forEach {
                it.onDeviceInfoRetrieved(deviceInfo)
                it.onExtendedMTUSupportDetected(value)
            }
        }
    private var sentADPCMPayloadSize = false

    // Properties
    var paired = false
        protected set (value) {
            // Logged on every set, but pairedFlow drops a repeat of the current value.
            field = value
            Log.d("EDDevice", "Paired is now $value")
            _pairedFlow.emit(value)
        }

    var bondingState = EDBondingState.BondingNone
        protected set (value) {
            if (field != value) {
                field = value
                Log.d("EDDevice", "Bonding state is now $value")
                _bondingStateFlow.emit(value)

                // Bonding failure disconnects at once, whatever the reconnect settings.
                if (value == EDBondingState.BondingFailed) {
                    Log.d("EDDevice", "Bonding failed, ignoring auto-reconnect and disconnecting")
                    disconnect()
                }
            }
        }

    protected var typeShadow: EDBLEDeviceType? = null
        set (value) {
            // Every assignment updates device info and notifies all listeners, even if the type is
            // the same.
            field = value
            deviceInfo.setType(peripheralType)
            stateManager.getEkoPeripheralLiveData().postValue(currentConnectedDevice)

            getDeviceInfoListeners().forEach {
                it.onDeviceInfoRetrieved(deviceInfo)
                it.onDeviceTypeRetrieved(deviceInfo.type)
                it.onFirmwareUpdateSupported(isInOTA())
            }
        }

    var lastVolumeLevel: Int = -1
        protected set
    var volumeLevel: Int = -1
        protected set(value) {
            // lastVolumeLevel must be taken before field changes, or it would equal the new level.
            lastVolumeLevel = volumeLevel
            field = value
            Log.d("EDDevice", "Volume level is now $value (was $lastVolumeLevel)")
            // The sequence number makes each Volume distinct, so setting the same level twice
            // still reaches collectors. Sequences run 0, 1, 2 and so on from the first emit.
            _volumeLevelFlow.emit(Volume(_volumeLevelFlow.value?.sequence?.plus(1) ?: 0, value))
            // Listeners are called on every set, not only on change.
            getVolumeLevelListener()?.deviceUpdatedVolumeLevel(volumeLevel)
        }

    protected var quickRecordActivationNanoTime: Long = -1

    protected var quickRecordLastVolumeLevel: Int = -1

    protected var quickRecordLastLastVolumeLevel: Int = -1

    var batteryLevel: Int = 0
        protected set (value) {
            // Repeated equal readings notify neither the flow nor the listener.
            if (field != value) {
                field = value
                Log.d("EDDevice", "Battery level is now $value")
                _batteryLevelFlow.emit(value)
                getBatteryLevelListener()?.deviceUpdatedBatteryLevel(batteryLevel)
            }
        }

}
