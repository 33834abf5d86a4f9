package com.dorsazo.library.device

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.EDAssetTransferManager
import com.dorsazo.library.EDAssetTransferManager.CrcCalculationState
import com.dorsazo.library.EDAssetTransferManager.EDAssetTransferManagerStatus
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.EDLibCore.EDChargingStatus
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState
import com.dorsazo.library.EDLibCore.EDSignalQuality
import com.dorsazo.library.EDLibCore.PeripheralType
import com.dorsazo.library.EDRecordStreamManager
import com.dorsazo.library.adpcm.ADPCMDependent
import com.dorsazo.library.adpcm.AccelerometerData
import com.dorsazo.library.adpcm.EkoDeviceAudioStreamer
import com.dorsazo.library.device.enums.EDAnalysisStatus
import com.dorsazo.library.device.enums.EDBacklightSetting
import com.dorsazo.library.device.enums.EDBondingState
import com.dorsazo.library.device.enums.EDFilterMode
import com.dorsazo.library.interfaces.EDRecordingCommandCallback
import com.dorsazo.library.models.DeviceInfo
import com.dorsazo.library.models.DeviceTime
import com.dorsazo.library.models.RecordingCommand
import com.dorsazo.library.models.RecordingState
import com.dorsazo.library.ota.EDOTAManager
import com.dorsazo.library.ota.EDOTAManager.EDOTAManagerStatus
import com.dorsazo.library.utils.EDCEAutoRecordManager
import com.dorsazo.library.utils.SignalQualityAlgorithmManager
import com.pelbefen.filter.SignalQualityReceiver
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback
import com.welie.blessed.GattStatus
import java.io.File
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.UByte
import kotlin.UShort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Base for one Eko Bluetooth device. The peripheral may be null at construction. State is held
 * twice: in plain fields, and in EDStateFlow wrappers that start as null.
 */
abstract class EDDevice(
    context: Context,
    peripheral: BluetoothPeripheral? = null
) : BluetoothPeripheralCallback(), ADPCMDependent, Serializable {

    /**
     * Six values, one for each Device Information characteristic UUID declared in the companion.
     */
    enum class DeviceInfoField {
        MANUFACTURER_NAME,
        MODEL_NUMBER,
        FIRMWARE_REVISION,
        SOFTWARE_REVISION,
        HARDWARE_REVISION,
        SERIAL_NUMBER
    }

    companion object {
        const val TAG = "EDDevice"
        /**
         * Same four names as the constants below, all in lowercase. A name added in one place must
         * also be added in the other.
         */
        private val EKO_DEVICE_NAMES = listOf("eko core", "eko duo", "eko core2", "eko core2 dfu")

        private const val EKO_E4_DEVICE_NAME = "eko core"
        private const val EKO_E5_DEVICE_NAME = "eko duo"
        private const val EKO_E6_DEVICE_NAME = "eko core2"
        private const val EKO_E6_DEVICE_DFU_NAME = "eko core2 dfu"

        const val LAST_CONNECTED_DEVICE = "lastConnectedDeviceAddress"
        const val LAST_CONNECTED_DEVICE_NAME = "lastConnectedDeviceName"
        const val LAST_CONNECTED_DEVICE_TYPE = "lastConnectedDeviceType"
        const val PREFS_FILE_NAME = "com.dorsazo.library.EDLibCore"

        /**
         * Bluetooth Low Energy default ATT MTU of 23 bytes. Minus the 3-byte ATT header, this
         * leaves 20 bytes of payload per write or notification.
         */
        private const val DEFAULT_MTU = 23

        /// The service for device information, typically associated with the Bluetooth device.
        @JvmField
        val DEVICE_INFO_SVC_UUID: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
        /**
         * These standard UUIDs use the Bluetooth SIG base UUID, so only the four hex digits after
         * the leading 0000 differ. 2A26 is the firmware revision string, 2A28 the software
         * revision, 2A29 the manufacturer name, 2A24 the model number, 2A25 the serial number and
         * 2A27 the hardware revision.
         */
        @JvmField
        val FIRMWARE_VERSION_CHAR_UUID: UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")
        @JvmField
        val SOFTWARE_VERSION_CHAR_UUID: UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")
        /**
         * Hex case is mixed across these constants. UUID.fromString ignores case, so comparisons
         * with discovered UUIDs still match.
         */
        @JvmField
        val MANUFACTURER_NAME_CHARACTERISTIC_UUID: UUID = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb")
        @JvmField
        val MODEL_NUMBER_CHARACTERISTIC_UUID: UUID = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb")
        @JvmField
        val SERIAL_NUMBER_CHAR_UUID: UUID = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb")
        @JvmField
        val HARDWARE_REV_CHAR_UUID: UUID = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb")

        /// The UUID for the Current Time Service of the device.
        @JvmField
        val CTS_SERVICE_UUID: UUID = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb")
        /**
         * 2A2B is the Current Time characteristic inside service 1805 above.
         */
        @JvmField
        val CURRENT_TIME_CHARACTERISTIC_UUID: UUID = UUID.fromString("00002A2B-0000-1000-8000-00805f9b34fb")

        /// Service UUID for the Battery status on devices.
        @JvmField
        val BTS_SERVICE_UUID: UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb")

        /// Characteristic UUID for accessing the battery level of devices.
        @JvmField
        val BATTERY_LEVEL_CHARACTERISTIC_UUID: UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb")

        /// Service UUID for bootloader operations on devices.
        @JvmField
        val BOOTLOADER_SVC_UUID: UUID = UUID.fromString("00060000-F8CE-11E4-ABF4-0002A5D5C51B")

        /// Characteristic UUID within the Bootloader service.
        @JvmField
        val BOOTLOADER_CHAR_UUID: UUID = UUID.fromString("00060001-F8CE-11E4-ABF4-0002A5D5C51B")

        private val NOT_APPLICABLE = "N/A"

        // GATT status codes that might indicate we are not properly bonded
        protected val GATT_ERRORS = listOf(
            GattStatus.INSUFFICIENT_AUTHENTICATION,
            GattStatus.INSUFFICIENT_AUTHORIZATION,
            GattStatus.INSUFFICIENT_ENCRYPTION,
            GattStatus.AUTHORIZATION_FAILED,
        )

        private val CUSTOM_NAME_TOKEN_PREFIX = "Eko"
    }

    private var _previousPeripheral: BluetoothPeripheral? = null
    /**
     * Null until a peripheral is supplied. rssiRunnable and any other reader must allow for null.
     */
    private var _peripheral: BluetoothPeripheral? = peripheral
    private var address: String? = null

    private var startTime: Long = 0
    private var endTime: Long = 0

    internal var isRecording: Boolean = false

    internal var isListening: Boolean = false

    internal var recordingFromDevice: Boolean = false
    internal var streamingDataJob: Job? = null
    internal var recordStreamJob: Job? = null
    internal var ceAutoRecordJob: Job? = null

    private var originalBackgroundConnectionTimeMillis: Long = 0
    private var backgroundConnectionTimeMillis: Long = 0

    protected var updateUtc: Boolean = false

    // Bluetooth internal data
    protected var connectionTimer: CountDownTimer? = null
    protected var backgroundConnectionTimer: CountDownTimer? = null

    /**
     * Bound to the main looper, so anything posted here, including rssiRunnable, runs on the main
     * thread no matter which thread posts it.
     */
    protected val handler = Handler(Looper.getMainLooper())

    protected var connectionReason: String? = null
    internal var connectionErrorDescription: String? = null

    private var readyForOTACheck: Boolean = false

    /**
     * CoroutineScope() adds a plain Job. An uncaught failure in any child cancels this scope, and
     * every later launch in it is cancelled too.
     */
    protected val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * A coroutine scope running on Dispatchers.Main.immediate for operations that should execute on the
     * main thread and need to complete as quickly as possible.
     */
    protected val mainImmediateScope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate)

    /**
     * Weak reference to the context, so the device does not keep it alive.
     */
    internal val contextReference: WeakReference<Context> = WeakReference(context)

    // Manager for file transfers to the device, created on first use.
    private val assetManager: EDAssetTransferManager by lazy {
        // First access needs the context to still be alive. If it has been collected, !! throws
        // NullPointerException and the lazy value stays unset, so the next access runs this block
        // again.
        EDAssetTransferManager(contextReference.get()!!, EDDevice@ this)
    }

    // a flow for the signal quality
    private val _signalQualityFlow = EDStateFlow<EDSignalQuality>()
    /**
     * Each private EDStateFlow backing object has a read-only StateFlow view. Because the inner
     * MutableStateFlow is private, emit and clear are the only ways to change a value.
     */
    private val signalQualityFlow: StateFlow<EDSignalQuality?> = _signalQualityFlow.asStateFlow()

    // a flow for the rssi
    private val _rssiFlow = EDStateFlow<Int>()
    private val rssiFlow: StateFlow<Int?> = _rssiFlow.asStateFlow()

    // a flow for the name
    private val _nameFlow = EDStateFlow<String>()
    private val nameFlow: StateFlow<String?> = _nameFlow.asStateFlow()

    // a flow for the address
    private val _addressFlow = EDStateFlow<String>()
    private val addressFlow: StateFlow<String?> = _addressFlow.asStateFlow()

    // a flow for the connection state
    private val _connectionStateFlow = EDStateFlow<EDLibCoreConnectionState>()
    private val connectionStateFlow: StateFlow<EDLibCoreConnectionState?> = _connectionStateFlow.asStateFlow()

    // a flow for the mtu
    private val _mtuFlow = EDStateFlow<Int>()
    private val mtuFlow: StateFlow<Int?> = _mtuFlow.asStateFlow()

    // a flow for whether extended MTU is supported
    private val _extendedMtuSupportedFlow = EDStateFlow<Boolean>()
    private val extendedMTUSupportedFlow: StateFlow<Boolean?> = _extendedMtuSupportedFlow.asStateFlow()

    // a flow for whether the device is paired
    private val _pairedFlow = EDStateFlow<Boolean>()
    private val pairedFlow: StateFlow<Boolean?> = _pairedFlow.asStateFlow()

    // a flow for the bonding state
    private val _bondingStateFlow = EDStateFlow<EDBondingState>()
    private val bondingStateFlow: StateFlow<EDBondingState?> = _bondingStateFlow.asStateFlow()

    // a flow for whether services have been discovered
    private val _servicesDiscoveredStateFlow = EDStateFlow<Boolean>()
    private val servicesDiscoveredStateFlow: StateFlow<Boolean?> = _servicesDiscoveredStateFlow.asStateFlow()

    // a flow for the volume level
    private val _volumeLevelFlow = EDStateFlow<Volume>()
    private val volumeLevelFlow: StateFlow<Volume?> = _volumeLevelFlow.asStateFlow()

    // a flow for the battery level
    private val _batteryLevelFlow = EDStateFlow<Int>()
    private val batteryLevelFlow: StateFlow<Int?> = _batteryLevelFlow.asStateFlow()

    // a flow for the common name
    private val _commonNameFlow = EDStateFlow<String>()
    private val commonNameFlow: StateFlow<String?> = _commonNameFlow.asStateFlow()

    // a flow for the firmware version
    private val _firmwareVersionFlow = EDStateFlow<String>()
    private val firmwareVersionFlow: StateFlow<String?> = _firmwareVersionFlow.asStateFlow()

    // a flow for the UTC time
    private val _utcTimeFlow = EDStateFlow<DeviceTime>()
    private val utcTimeFlow: StateFlow<DeviceTime?> = _utcTimeFlow.asStateFlow()

    // a flow for the filter mode
    private val _filterModeFlow = EDStateFlow<EDFilterMode>()
    private val filterModeFlow: StateFlow<EDFilterMode?> = _filterModeFlow.asStateFlow()

    // a flow for the recording state
    private val _recordingStateFlow = EDStateFlow<RecordingState>()
    private val recordingStateFlow: StateFlow<RecordingState?> = _recordingStateFlow.asStateFlow()

    // a flow for the recording duration
    private val _recordingDurationFlow = EDStateFlow<Int>()
    private val recordingDurationFlow: StateFlow<Int?> = _recordingDurationFlow.asStateFlow()

    // a flow for the anc enabled state
    private val _ancEnabledFlow = EDStateFlow<Boolean>()
    private val ancEnabledFlow: StateFlow<Boolean?> = _ancEnabledFlow.asStateFlow()

    // a flow for the touch enabled state
    private val _touchEnabledFlow = EDStateFlow<Boolean>()
    private val touchEnabledFlow: StateFlow<Boolean?> = _touchEnabledFlow.asStateFlow()

    // a flow for the ecg enable on state
    private val _ecgEnableOnFlow = EDStateFlow<Boolean>()
    private val ecgEnableOnFlow: StateFlow<Boolean?> = _ecgEnableOnFlow.asStateFlow()

    // a flow for the setup complete state
    private val _setupCompleteFlow = EDStateFlow<Boolean>()
    private val setupCompleteFlow: StateFlow<Boolean?> = _setupCompleteFlow.asStateFlow()

    // a flow for the charging status
    private val _chargingStatusFlow = EDStateFlow<EDChargingStatus>()
    private val chargingStatusFlow: StateFlow<EDChargingStatus?> = _chargingStatusFlow.asStateFlow()

    // a flow for the adpcm payload size
    private val _adpcmPayloadSizeFlow = EDStateFlow<Int>()
    private val adpcmPayloadSizeFlow: StateFlow<Int?> = _adpcmPayloadSizeFlow.asStateFlow()

    // a flow for the device info field
    private val _deviceInfoFieldFlow = EDStateFlow<DeviceInfoField>()
    private val deviceInfoFieldFlow: StateFlow<DeviceInfoField?> = _deviceInfoFieldFlow.asStateFlow()

    // a flow for the OTA status
    private val _otaStatusFlow = EDStateFlow<EDOTAManagerStatus>()
    private val otaStatusFlow: StateFlow<EDOTAManagerStatus?> = _otaStatusFlow.asStateFlow()

    // a flow for the asset transfer status
    private val _assetTransferStatusFlow = EDStateFlow<EDAssetTransferManagerStatus>()
    private val assetTransferStatusFlow: StateFlow<EDAssetTransferManagerStatus?> = _assetTransferStatusFlow.asStateFlow()

    // a flow for the CRC calculation status
    private val _crcCalculationStatusFlow = EDStateFlow<CrcCalculationState>()
    private val crcCalculationStatusFlow: StateFlow<CrcCalculationState?> = _crcCalculationStatusFlow.asStateFlow()

    // a flow for the recording command
    private val _recordingCommandFlow = EDStateFlow<RecordingCommand>()
    private val recordingCommandFlow: StateFlow<RecordingCommand?> = _recordingCommandFlow.asStateFlow()

    // a flow for the accelerometer data
    private val _accelerometerDataFlow = EDStateFlow<AccelerometerData>()
    private val accelerometerDataFlow: StateFlow<AccelerometerData?> = _accelerometerDataFlow.asStateFlow()

    // a flow for the impedance data
    private val _impedanceDataFlow = EDStateFlow<UShort>()
    private val impedanceDataFlow: StateFlow<UShort?> = _impedanceDataFlow.asStateFlow()

    // a flow for the heart rate
    private val _heartRateFlow = EDStateFlow<UByte>()
    private val heartRateFlow: StateFlow<UByte?> = _heartRateFlow.asStateFlow()

    // A flow representing the current state of analysis.
    private val _analysisStatusFlow = EDStateFlow<EDAnalysisStatus>()
    private val analysisStatusFlow: StateFlow<EDAnalysisStatus?> = _analysisStatusFlow.asStateFlow()

    // a flow for the maximum audio payload
    private val _maximumAudioPayloadFlow = EDStateFlow<Int>()
    private val maximumAudioPayloadFlow: StateFlow<Int?> = _maximumAudioPayloadFlow.asStateFlow()

    // a flow for the ready for OTA check
    private val _readyForOTACheckFlow = EDStateFlow<Boolean>()
    private val readyForOTACheckFlow: StateFlow<Boolean?> = _readyForOTACheckFlow.asStateFlow()

    // a flow for the backlight setting
    private val _backlightFlow = EDStateFlow<EDBacklightSetting>()
    private val backlightFlow: StateFlow<EDBacklightSetting?> = _backlightFlow.asStateFlow()

    /**
     * Wraps MutableStateFlow<T?> so every value starts as null and can be reset to null, meaning
     * not yet known. StateFlow compares by equality, so emitting a value equal to the current one
     * does not notify collectors.
     */
    protected class EDStateFlow<T> {
        private val _flow = MutableStateFlow<T?>(null)
        val value: T?
            get() = _flow.value

        fun asStateFlow(): StateFlow<T?> = _flow.asStateFlow()

        fun emit(value: T) {
            // tryEmit on a MutableStateFlow never suspends and always succeeds, so emit can be
            // called from any thread without a coroutine.
            _flow.tryEmit(value)
        }

        fun clear() {
            // After clear, collectors receive null. They must treat it as unknown, not as a real
            // reading.
            _flow.tryEmit(null)
        }

    }

    // Reads the remote RSSI of the connected peripheral.
    private val rssiRunnable = object : Runnable {
        override fun run() {
            // Reads _peripheral when it runs, not when it is posted. A run posted before the
            // peripheral changes acts on whichever peripheral is current then, and does nothing if
            // that is null.
            _peripheral?.readRemoteRssi()
        }
    }

    private var typeShadow: EDBLEDeviceType? = null

    internal var file: File? = null
    private var ecgEnableOn: Boolean = false
    private var touchEnabled: Boolean = false
    private var onBodyDetected: Boolean = false

    protected var quickRecordLastVolumeLevel = 0
    protected var quickRecordLastLastVolumeLevel = 0
    internal var audioGainsFiltered: List<Double> = listOf()
    internal var audioGainsUnfiltered: List<Double> = listOf()
    private var firmwareVersion: String? = null
    private var softwareRevision: String? = null
    private var hardwareRevision: String? = null
    private var mcuSerialNumber: String? = null
    private var manufacturerName: String? = null
    private var modelNumber: String? = null
    private var hasOtaCharacteristic: Boolean? = null
    private var commonName: String? = null
    private var utcTime: DeviceTime? = null
    private var shouldPerformCrc32Calculation = false
    internal var paired: Boolean = false
    internal var analysisStatus: EDAnalysisStatus? = null

    private var ancEnabled: Boolean = false
    internal var recordingState: RecordingState? = null
    private var recordingDuration: Int? = null
    protected var name: String? = null

    private var signalQuality: EDSignalQuality? = null

    protected var connectionState: EDLibCoreConnectionState? = null

    /**
     * 0 until set. _mtuFlow stays null until a value is emitted, so the two can differ.
     */
    private var mtu: Int = 0
    private var useExtendedMtuWhenSupported: Boolean = false
    private var extendedMtuSupported: Boolean = false

    private var bondingState: EDBondingState? = null

    internal var setupComplete: Boolean = false

    protected var quickRecordActivationNanoTime = 0L

    protected var rssi: Int = 0
    private var backlight: EDBacklightSetting? = null
    private var volumeLevel: Int = 0
    private var batteryLevel: Int = 0
    private var filterModeNotifying = false
    private var filterMode: EDFilterMode? = null
    private var chargingStatus: EDChargingStatus? = null
    protected var adpcmPayloadSize: Int = 0
    internal var maximumAudioPayload: Int? = null
    internal var isFirstConnection = true
    protected var lastVolumeLevel = 0

    private val signalQualityReceiver: SignalQualityReceiver = SignalQualityReceiver()
    protected var recordingCommandCallback: EDRecordingCommandCallback? = null

    // We want to make sure we don't send this value more than once per connection.
    protected var sentADPCMPayloadSize: Boolean = false

    // Queued setNotify operations.
    internal val setNotifyQueue: MutableList<() -> Unit> = mutableListOf()

    private var adpcmManager: ADPCMManager? = null
    private var deviceAudioStreamer: EkoDeviceAudioStreamer? = null
    private var otaManager: EDOTAManager? = null
    private var ceAutoRecordManager: EDCEAutoRecordManager? = null
    private var recordManager: EDRecordStreamManager? = null
    private var signalQualityManager: SignalQualityAlgorithmManager? = null

    @Deprecated(
        "Please migrate to consuming the device type from EDDevice.",
        replaceWith = ReplaceWith("getDeviceTypeUsedByADPCM", "com.dorsazo.library.adpcm.ADPCMDependent")
    )
    /**
     * Returns the ADPCMDependent default unchanged. The annotation points callers to
     * getDeviceTypeUsedByADPCM.
     */
    override fun getPeripheralTypeUsedByADPCM(): PeripheralType = super.getPeripheralTypeUsedByADPCM()

    /**
     * Kotlin's default lazy is synchronized, so getInstance runs once even if several threads
     * touch this first.
     */
    private val libCore: EDLibCore by lazy { EDLibCore.getInstance() }

    private var deviceInfo: DeviceInfo? = null

    private var stateManager: EDStateManager? = null
}
