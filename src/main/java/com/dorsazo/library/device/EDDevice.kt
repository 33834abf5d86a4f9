package com.dorsazo.library.device

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.core.app.ActivityCompat
import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.ADPCMPacket
import com.dorsazo.library.AudioInterface
import com.dorsazo.library.EDAssetTransferManager
import com.dorsazo.library.EDAssetTransferManager.CrcCalculationState
import com.dorsazo.library.EDAssetTransferManager.EDAssetTransferManagerStatus
import com.dorsazo.library.EDBLEDevice
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.EDBLEDeviceType.CORE2_DFU
import com.dorsazo.library.EDBLEDeviceType.DUO_1_5_DFU
import com.dorsazo.library.EDBLEDeviceType.DUO_3_DFU
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.EDLibCore.EDChargingStatus
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState.BackgroundDisconnect
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState.Connected
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState.Connecting
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState.FailedConnection
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState.NotConnected
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState.UserInitiatedDisconnect
import com.dorsazo.library.EDLibCore.EDSignalQuality
import com.dorsazo.library.EDLibCore.PeripheralType
import com.dorsazo.library.EDLibCoreAccessor
import com.dorsazo.library.EDPeripheral
import com.dorsazo.library.EDPrefs
import com.dorsazo.library.EDRecordStreamManager
import com.dorsazo.library.EDBluetoothUtilities
import com.dorsazo.library.RssiRunnable
import com.dorsazo.library.Volume
import com.dorsazo.library.adpcm.ADPCMDependent
import com.dorsazo.library.adpcm.AccelerometerData
import com.dorsazo.library.adpcm.EkoDeviceAudioStreamer
import com.dorsazo.library.device.decompressAsync as decompressAsyncTask
import com.dorsazo.library.device.enums.EDAnalysisStatus
import com.dorsazo.library.device.enums.EDBacklightSetting
import com.dorsazo.library.device.enums.EDBondingState
import com.dorsazo.library.device.enums.EDFilterMode
import com.dorsazo.library.device.mock.MockEDCore2Device
import com.dorsazo.library.device.mock.MockEDDuo3Device
import com.dorsazo.library.device.mock.MockEDDuoDevice
import com.dorsazo.library.getName
import com.dorsazo.library.interfaces.EDAutoRecordManagerListener
import com.dorsazo.library.interfaces.EDConnectionStateListener
import com.dorsazo.library.interfaces.EDMTUSizeListener
import com.dorsazo.library.interfaces.EDOTAUpdateListener
import com.dorsazo.library.interfaces.EDPeripheralBatteryLevelListener
import com.dorsazo.library.interfaces.EDPeripheralBondingListener
import com.dorsazo.library.interfaces.EDPeripheralConnectListener
import com.dorsazo.library.interfaces.EDPeripheralDeviceInfoListener
import com.dorsazo.library.interfaces.EDPeripheralFilterModeListener
import com.dorsazo.library.interfaces.EDPeripheralOutputDataPointListener
import com.dorsazo.library.interfaces.EDPeripheralSignalQualityListener
import com.dorsazo.library.interfaces.EDPeripheralVolumeListener
import com.dorsazo.library.interfaces.EDRecordingCommandCallback
import com.dorsazo.library.interfaces.EDStartRecordingListener
import com.dorsazo.library.interfaces.EDStopRecordingListener
import com.dorsazo.library.interfaces.EDStreamingDataCallback
import com.dorsazo.library.models.CEAutoRecordData
import com.dorsazo.library.models.DeviceInfo
import com.dorsazo.library.models.DeviceTime
import com.dorsazo.library.models.FileListing
import com.dorsazo.library.models.RecordData
import com.dorsazo.library.models.RecordingCommand
import com.dorsazo.library.models.RecordingState
import com.dorsazo.library.models.StreamingData
import com.dorsazo.library.ota.EDOTAManager
import com.dorsazo.library.ota.EDOTAManager.EDOTAManagerStatus
import com.dorsazo.library.utils.AutoRecordTriggerType
import com.dorsazo.library.utils.AutoRecordingType
import com.dorsazo.library.utils.EDCEAutoRecordManager
import com.dorsazo.library.utils.SignalQualityAlgorithmManager
import com.dorsazo.library.utils.SignalQualityReceivers
import com.dorsazo.library.utils.StringUtil
import com.dorsazo.library.utils.TestingUtils
import com.dorsazo.library.utils.getInstance
import com.pelbefen.filter.AudioEqualizationMode
import com.pelbefen.filter.AuscultationManager
import com.pelbefen.filter.DataType
import com.pelbefen.filter.ECGHardwareType
import com.pelbefen.filter.HardwareInfo
import com.pelbefen.filter.MainsFilterFrequency
import com.pelbefen.filter.SignalQualityReceiver
import com.welie.blessed.BluetoothCentralManager
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback
import com.welie.blessed.BondState
import com.welie.blessed.GattStatus
import com.welie.blessed.HciStatus
import com.welie.blessed.PhyType
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.UByte
import kotlin.UShort
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Base for one Eko Bluetooth device. The peripheral may be null at construction. State is held
 * twice: in plain fields, and in EDStateFlow wrappers that start as null.
 *
 * Base for a connected device. Each subclass gets a BLE callback, an IO scope and a main-thread
 * scope, and one flow per device property.
 *
 * Each observable property below pairs a setter with an EDStateFlow, so a new value reaches both
 * direct readers and flow collectors.
 */
abstract class EDDevice(
    context: Context,
    peripheral: BluetoothPeripheral? = null
) : BluetoothPeripheralCallback(), ADPCMDependent, Serializable {

    /**
     * Names the device-information property whose setter ran last. _deviceInfoFieldFlow emits one
     * of these from each setter and is cleared on Connected and during disconnect.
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
         * Name fragments used by isEkoDevice. Matching is by substring, so a name holding a longer
         * fragment also holds the shorter one it contains, and the order of the list does not
         * change the result.
         */
        private val EKO_DEVICE_NAMES = listOf("eko core", "eko duo", "eko core2", "eko core2 dfu")

        private const val EKO_E4_DEVICE_NAME = "eko core"
        private const val EKO_E5_DEVICE_NAME = "eko duo"
        private const val EKO_E6_DEVICE_NAME = "eko core2"
        private const val EKO_E6_DEVICE_DFU_NAME = "eko core2 dfu"

        /**
         * Keys for the last connected device in the PREFS_FILE_NAME preferences. processConnected
         * writes the same literal strings, so a key changed here must also be changed there.
         */
        const val LAST_CONNECTED_DEVICE = "lastConnectedDeviceAddress"
        const val LAST_CONNECTED_DEVICE_NAME = "lastConnectedDeviceName"
        const val LAST_CONNECTED_DEVICE_TYPE = "lastConnectedDeviceType"
        const val PREFS_FILE_NAME = "com.dorsazo.library.EDLibCore"

        /**
         * 23 bytes is the default Bluetooth LE ATT MTU. mtu and adpcmPayloadSize start here,
         * handleDisconnected resets mtu to it, and extended MTU support is inferred only when the
         * negotiated mtu is larger.
         */
        private const val DEFAULT_MTU = 23

        /// The service for device information, typically associated with the Bluetooth device.
        @JvmField
        val DEVICE_INFO_SVC_UUID: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
        @JvmField
        val FIRMWARE_VERSION_CHAR_UUID: UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")
        @JvmField
        val SOFTWARE_VERSION_CHAR_UUID: UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")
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

        // GATT status codes that might indicate we are not properly bonded
        protected val GATT_ERRORS = listOf(
            GattStatus.INSUFFICIENT_AUTHENTICATION,
            GattStatus.INSUFFICIENT_AUTHORIZATION,
            GattStatus.INSUFFICIENT_ENCRYPTION,
            GattStatus.AUTHORIZATION_FAILED,
        )

        @JvmStatic
        protected val CUSTOM_NAME_TOKEN_PREFIX = "Eko"

        @JvmStatic
        val NOT_APPLICABLE = "N/A"

        /**
         * Calls the hidden removeBond method through reflection. Any failure, whether the method
         * is absent or the invocation throws, is only logged, so the caller gets no signal that
         * the bond may still exist.
         */
        @JvmStatic
        fun removeBond(device: BluetoothDevice) {
            try {
                // removeBond is hidden from the public API, so it is called reflectively
                val method = device.javaClass.getMethod("removeBond")
                method.invoke(device)
            } catch (e: Exception) {
                Log.e("EDDevice", e.message ?: "")
            }
        }

        /**
         * Return an appropriate subclass of EDDevice depending on the provided EDBLEDeviceType.
         */
        @JvmStatic
        fun createInstance(
            context: Context, type: EDBLEDeviceType, peripheral: BluetoothPeripheral
        ): EDDevice? {
            // The normal and DFU variants of a family share one subclass. DUO_1_5, DUO2 and
            // DUO_1_5_DFU all build an EDDuo2Device, and any type not listed, such as UNKNOWN,
            // gives null.
            return when (type) {
                EDBLEDeviceType.CORE2, EDBLEDeviceType.CORE2_DFU ->
                    EDCore2Device(context, peripheral)

                EDBLEDeviceType.CORE -> EDCoreDevice(context, peripheral)
                EDBLEDeviceType.DUO -> EDDuoDevice(context, peripheral)
                EDBLEDeviceType.DUO_1_5, EDBLEDeviceType.DUO2, EDBLEDeviceType.DUO_1_5_DFU -> EDDuo2Device(
                    context,
                    peripheral)
                EDBLEDeviceType.DUO_3, EDBLEDeviceType.DUO_3_DFU ->
                    EDDuo3Device(context, peripheral)
                else -> null
            }
        }

        @JvmStatic
        fun createMockInstance(context: Context, type: EDBLEDeviceType): EDDevice? {
            // Only CORE2, DUO and DUO_3 have mock devices. Every other type, DFU types included,
            // returns null.
            return when (type) {
                EDBLEDeviceType.CORE2 -> MockEDCore2Device(context)
                EDBLEDeviceType.DUO -> MockEDDuoDevice(context)
                EDBLEDeviceType.DUO_3 -> MockEDDuo3Device(context)
                else -> null
            }
        }

        /**
         * Returns true if the given Bluetooth peripheral name contains one of the
         * supported device names, ignoring case.
         *
         * @return true if this device's name is associated with a supported device
         */
        @JvmStatic
        fun isEkoDevice(deviceName: String?): Boolean {

            // A null name gives false. Otherwise the name is lowercased with the default locale
            // and checked for each fragment in turn, and the first hit returns true.
            deviceName?.let {
                for (prefix in EKO_DEVICE_NAMES) {
                    if (deviceName
                            .lowercase(Locale.getDefault())
                            .contains(prefix)
                    ) {
                        return true
                    }
                }
            }

            return false
        }

        /**
         * Decompresses a zipped stream.
         *
         * @return String pointing to the unzipped directory
         */
        @JvmStatic
        fun decompressAsync(
            outputDirectory: String,
            zipInputStream: FileInputStream,
            heartbeat: ((Boolean) -> Unit)? = null,
        ) : Deferred<String> {
            // Each call creates a new IO-dispatcher scope that belongs to no device, so destroy
            // does not cancel it. The Deferred resolves to the directory path from
            // decompressAsyncTask, and a failure there is rethrown on await.
            return CoroutineScope(Dispatchers.IO).async {
                decompressAsyncTask(
                    outputDirectory = outputDirectory,
                    zipInputStream = zipInputStream,
                    heartbeat = heartbeat)
            }
        }

        /**
         * Assets live in the app's private files directory for the given context.
         */
        fun getAssetsDirectory(context: Context): File {
            return context.filesDir;
        }

        fun getDecompressedAssetsDirectoryPath(
            context: Context
        ): String {
            // Gives the absolute path of the files directory with "/assets" appended; this is
            // where the decompressed assets are kept.
            return "${getAssetsDirectory(context = context).absolutePath}/assets";
        }

        /// Strips leading whitespace and the custom name token prefix.
        fun String.toTrimmedName() : String
        {
            // Leading whitespace is dropped first. The prefix is then removed only when the name
            // is longer than the prefix, so a name that is exactly the prefix comes back
            // unchanged, and "  <prefix>Room 4" becomes "Room 4".
            val result = trimStart().toString()
            val prefixLength = CUSTOM_NAME_TOKEN_PREFIX.length
            if (result.length > prefixLength && result.startsWith(CUSTOM_NAME_TOKEN_PREFIX)) {
                return result.substring(startIndex = prefixLength)
            }
            return result
        }
    }

    /**
     * Holds the peripheral that connect(peripheral) replaced, so that connect() can decide which
     * of the two to connect.
     */
    private var _previousPeripheral: BluetoothPeripheral? = null
    /**
     * The peripheral this object talks to. It is swapped by connect, by handleConnected, and by
     * the OTA and asset-transfer status updates when those report a new peripheral.
     */
    internal var _peripheral: BluetoothPeripheral? = peripheral

    internal var streamingDataJob: Job? = null
    internal var recordStreamJob: Job? = null
    internal var ceAutoRecordJob: Job? = null

    /**
     * The background connection time to go back to after a temporary value from
     * startBackgroundConnectionTimer. It is captured once during construction from
     * backgroundConnectionTimeMillis.
     */
    private var originalBackgroundConnectionTimeMillis: Long = 0

    // Bluetooth internal data
    internal var connectionTimer: CountDownTimer? = null
    /**
     * Disconnects the device when it runs out. It is rebuilt by createBackgroundConnectionTimer
     * and cancelled on disconnect or on cancelBackgroundConnectionTimer.
     */
    protected var backgroundConnectionTimer: CountDownTimer? = null

    /**
     * Handler on the main looper. Filter-mode and ANC listener calls, the delayed MTU payload flag
     * and the notification retries run through it.
     */
    protected val handler = Handler(Looper.getMainLooper())

    /**
     * IO scope owned by the device. destroy cancels only the individual jobs, not this scope.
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

    // a flow for the signal quality
    private val _signalQualityFlow = EDStateFlow<EDSignalQuality>()
    /**
     * Each public flow below is a read-only view of an EDStateFlow. It holds null until its setter
     * first emits, and an emit equal to the current value is conflated, so collectors see nothing
     * new.
     */
    val signalQualityFlow: StateFlow<EDSignalQuality?> = _signalQualityFlow.asStateFlow()

    // a flow for the rssi
    private val _rssiFlow = EDStateFlow<Int>()
    val rssiFlow: StateFlow<Int?> = _rssiFlow.asStateFlow()

    // a flow for the name
    private val _nameFlow = EDStateFlow<String>()
    val nameFlow: StateFlow<String?> = _nameFlow.asStateFlow()

    // a flow for the address
    private val _addressFlow = EDStateFlow<String>()
    val addressFlow: StateFlow<String?> = _addressFlow.asStateFlow()

    // a flow for the connection state
    private val _connectionStateFlow = EDStateFlow<EDLibCoreConnectionState>()
    val connectionStateFlow: StateFlow<EDLibCoreConnectionState?> =
        _connectionStateFlow.asStateFlow()

    // a flow for the mtu
    private val _mtuFlow = EDStateFlow<Int>()
    val mtuFlow: StateFlow<Int?> = _mtuFlow.asStateFlow()

    // a flow for whether extended MTU is supported
    private val _extendedMtuSupportedFlow = EDStateFlow<Boolean>()
    val extendedMTUSupportedFlow: StateFlow<Boolean?> =
        _extendedMtuSupportedFlow.asStateFlow()

    // a flow for whether the device is paired
    private val _pairedFlow = EDStateFlow<Boolean>()
    val pairedFlow: StateFlow<Boolean?> = _pairedFlow.asStateFlow()

    // a flow for the bonding state
    private val _bondingStateFlow = EDStateFlow<EDBondingState>()
    val bondingStateFlow: StateFlow<EDBondingState?> =
        _bondingStateFlow.asStateFlow()

    // a flow for whether services have been discovered
    private val _servicesDiscoveredStateFlow = EDStateFlow<Boolean>()
    val servicesDiscoveredStateFlow: StateFlow<Boolean?> = _servicesDiscoveredStateFlow.asStateFlow()

    // a flow for the volume level
    private val _volumeLevelFlow: EDStateFlow<Volume?> = EDStateFlow()
    val volumeLevelFlow: StateFlow<Volume?> = _volumeLevelFlow.asStateFlow()

    // a flow for the battery level
    private val _batteryLevelFlow = EDStateFlow<Int>()
    val batteryLevelFlow: StateFlow<Int?> = _batteryLevelFlow.asStateFlow()

    // a flow for the common name
    protected val _commonNameFlow = EDStateFlow<String>()
    val commonNameFlow: StateFlow<String?> = _commonNameFlow.asStateFlow()

    // a flow for the firmware version
    protected val _firmwareVersionFlow = EDStateFlow<String>()
    val firmwareVersionFlow: StateFlow<String?> = _firmwareVersionFlow.asStateFlow()

    // a flow for the UTC time
    protected val _utcTimeFlow = EDStateFlow<DeviceTime>()
    val utcTimeFlow: StateFlow<DeviceTime?> = _utcTimeFlow.asStateFlow()

    // a flow for the filter mode
    protected val _filterModeFlow = EDStateFlow<EDFilterMode>()
    val filterModeFlow: StateFlow<EDFilterMode?> = _filterModeFlow.asStateFlow()

    // a flow for the recording state
    protected val _recordingStateFlow = EDStateFlow<RecordingState>()
    val recordingStateFlow: StateFlow<RecordingState?> = _recordingStateFlow.asStateFlow()

    // a flow for the recording duration
    protected val _recordingDurationFlow = EDStateFlow<Int>()
    val recordingDurationFlow: StateFlow<Int?> = _recordingDurationFlow.asStateFlow()

    // a flow for the anc enabled state
    protected val _ancEnabledFlow = EDStateFlow<Boolean>()
    val ancEnabledFlow: StateFlow<Boolean?> = _ancEnabledFlow.asStateFlow()

    // a flow for the touch enabled state
    protected val _touchEnabledFlow = EDStateFlow<Boolean>()
    val touchEnabledFlow: StateFlow<Boolean?> = _touchEnabledFlow.asStateFlow()

    // a flow for the ecg enable on state
    protected val _ecgEnableOnFlow = EDStateFlow<Boolean>()
    val ecgEnableOnFlow: StateFlow<Boolean?> = _ecgEnableOnFlow.asStateFlow()

    // a flow for the setup complete state
    protected val _setupCompleteFlow = EDStateFlow<Boolean>()
    val setupCompleteFlow: StateFlow<Boolean?> = _setupCompleteFlow.asStateFlow()

    // a flow for the charging status
    protected val _chargingStatusFlow = EDStateFlow<EDChargingStatus>()
    val chargingStatusFlow: StateFlow<EDChargingStatus?> = _chargingStatusFlow.asStateFlow()

    // a flow for the adpcm payload size
    protected val _adpcmPayloadSizeFlow = EDStateFlow<Int>()
    val adpcmPayloadSizeFlow: StateFlow<Int?> = _adpcmPayloadSizeFlow.asStateFlow()

    // a flow for the device info field
    private val _deviceInfoFieldFlow = EDStateFlow<DeviceInfoField>()
    val deviceInfoFieldFlow: StateFlow<DeviceInfoField?> = _deviceInfoFieldFlow.asStateFlow()

    // a flow for the OTA status
    private val _otaStatusFlow = EDStateFlow<EDOTAManagerStatus?>()
    /**
     * Only resetOTAStatus puts this back to null; updateOtaStatus replaces it on every call.
     */
    val otaStatusFlow: StateFlow<EDOTAManagerStatus?> = _otaStatusFlow.asStateFlow()

    // a flow for the asset transfer status
    protected val _assetTransferStatusFlow = EDStateFlow<EDAssetTransferManagerStatus>()
    val assetTransferStatusFlow: StateFlow<EDAssetTransferManagerStatus?> =
        _assetTransferStatusFlow.asStateFlow()

    // a flow for the CRC calculation status
    protected val _crcCalculationStatusFlow = EDStateFlow<EDAssetTransferManager.CrcCalculationState>()
    val crcCalculationStatusFlow: StateFlow<EDAssetTransferManager.CrcCalculationState?> =
        _crcCalculationStatusFlow.asStateFlow()

    // a flow for the recording command
    protected val _recordingCommandFlow = EDStateFlow<RecordingCommand>()
    val recordingCommandFlow: StateFlow<RecordingCommand?> = _recordingCommandFlow.asStateFlow()

    // a flow for the accelerometer data
    protected val _accelerometerDataFlow = EDStateFlow<AccelerometerData>()
    val accelerometerDataFlow: StateFlow<AccelerometerData?> =
        _accelerometerDataFlow.asStateFlow()

    // a flow for the impedance data
    protected val _impedanceDataFlow = EDStateFlow<UShort>()
    val impedanceDataFlow: StateFlow<UShort?> = _impedanceDataFlow.asStateFlow()

    // a flow for the heart rate
    protected val _heartRateFlow = EDStateFlow<UByte>()
    val heartRateFlow: StateFlow<UByte?> = _heartRateFlow.asStateFlow()

    // A flow representing the current state of analysis.
    private val _analysisStatusFlow = EDStateFlow<EDAnalysisStatus?>()
    val analysisStatusFlow: StateFlow<EDAnalysisStatus?> = _analysisStatusFlow.asStateFlow()

    // a flow for the maximum audio payload
    private val _maximumAudioPayloadFlow = EDStateFlow<Int?>()
    val maximumAudioPayloadFlow: StateFlow<Int?> = _maximumAudioPayloadFlow.asStateFlow()

    // a flow for the ready for OTA check
    protected val _readyForOTACheckFlow = EDStateFlow<Boolean?>()
    val readyForOTACheckFlow: StateFlow<Boolean?> =
        _readyForOTACheckFlow.asStateFlow()

    // a flow for the backlight setting
    protected val _backlightFlow = EDStateFlow<EDBacklightSetting?>()
    val backlightFlow: StateFlow<EDBacklightSetting?> =
        _backlightFlow.asStateFlow()

    /**
     * Wraps a MutableStateFlow that starts at null. emit pushes a value, clear resets to null,
     * value reads the current one, and only the read-only view is handed out, so only this class
     * can change the flow.
     */
    protected class EDStateFlow<T> {
        private val _flow = MutableStateFlow<T?>(null)
        val value: T?
            get() = _flow.value

        fun asStateFlow(): StateFlow<T?> = _flow.asStateFlow()

        // tryEmit on a MutableStateFlow always succeeds without suspending, so emit can be called
        // from BLE callbacks or any other thread.
        fun emit(value: T) {
            _flow.tryEmit(value)
        }

        fun clear() {
            _flow.tryEmit(null)
        }

    }

    // We want to make sure we don't send this value more than once per connection.
    protected var sentADPCMPayloadSize: Boolean = true

    // Queued setNotify operations.
    internal val setNotifyQueue: MutableList<() -> Unit>

    /**
     * Created by startCEAutoRecording and dropped by stopCEAutoRecording. The trigger type, the
     * data flow and isCeAutoRecording all read null or false while it is absent.
     */
    private var ceAutoRecordManager: EDCEAutoRecordManager? = null

    @Deprecated(
        "Please migrate to consuming the device type from EDDevice.",
        replaceWith = ReplaceWith("getDeviceTypeUsedByADPCM", "com.dorsazo.library.adpcm.ADPCMDependent")
    )
    /**
     * Kept only for older callers and returns whatever the ADPCMDependent default gives.
     */
    override fun getPeripheralTypeUsedByADPCM(): PeripheralType = super.getPeripheralTypeUsedByADPCM()

    internal val central: BluetoothCentralManager
        get() = getCentral()

    /**
     * Throws IllegalStateException when the library core has no central manager yet, so every
     * scan, connect and bond call here needs the library to be initialized first.
     */
    fun getCentral(): BluetoothCentralManager {
        return EDLibCore.getBluetoothCentralManager(context)
            ?: throw IllegalStateException("Illegal BluetoothCentralManager state - EDLibCore has not been initialized")
    }

    internal val peripheral: BluetoothPeripheral?
        get() = getPeripheral()

    fun getPeripheral(): BluetoothPeripheral? {
        return _peripheral
    }

    /**
     * Assigning null cancels and drops the streaming-data collector. Assigning a manager starts a
     * collector on that manager's flow, which replaces any earlier one.
     */
    internal var adpcmManager: ADPCMManager? = null
        set(value) {
            field = value
            if (value == null) {
                streamingDataJob?.cancel(CancellationException("ADPCM manager destroyed"))
                streamingDataJob = null
                return
            }
            startStreamingDataJob()
        }

    /**
     * The library core's dispatcher for the Bluetooth central, read from libCore on every access.
     */
    val bleDispatcher: HandlerDispatcher
        get() = libCore.bluetoothCentralDispatcher

    /**
     * Milliseconds the background timer allows before it disconnects. Values under 1000, including
     * the default 0, mean no timer.
     */
    internal open var backgroundConnectionTimeMillis: Long = 0L

    /**
     * Three states: true and false are cached answers, and null means unknown, so isInOTA asks
     * getOTACharacteristic again. It is reset to null on disconnect and on a failed connection.
     */
    protected var hasOtaCharacteristic: Boolean? = null

    /**
     * Set back to true on every disconnect.
     */
    protected var updateUtc: Boolean = true

    var shouldPerformCrc32Calculation: Boolean = false

    protected val audioInterface: AudioInterface
        get() = AudioInterface.instance

    /**
     * Delegates to the ADPCM manager. Without a manager it reads false and a set is ignored, so
     * the setting does not survive a disconnect.
     */
    private var suppressEcg: Boolean
        get() = adpcmManager?.suppressEcg ?: false
        set(value) {
            adpcmManager?.suppressEcg = value
        }

    /**
     * The record manager of the current manual recording. startRecording sets it last, and a
     * successful stopRecording clears it.
     */
    internal var recordManager: EDRecordStreamManager? = null

    val recordDataFlow: StateFlow<RecordData?>?
        get() = recordManager?.recordDataFlow

    val ceAutoRecordTriggerType: AutoRecordTriggerType?
        get() = ceAutoRecordManager?.triggerType

    val ceAutoRecordDataFlow: StateFlow<CEAutoRecordData?>?
        get() = ceAutoRecordManager?.ceAutoRecordDataFlow

    protected var deviceAudioStreamer: EkoDeviceAudioStreamer? = null

    protected var otaManager: EDOTAManager? = null

    /**
     * Evaluated once, at first use. If the subclass has no asset transfer characteristic at that
     * moment, the result stays null for the life of this object, and every asset call becomes a
     * no-op.
     */
    internal val assetManager: EDAssetTransferManager? by lazy {
        assetTransferCharacteristic?.let { EDAssetTransferManager(this) }
    }

    /**
     * Latched true by registerImpedanceOnBody when contact is first reported. Only startRecording
     * and startCEAutoRecording reset it to false.
     */
    var onBodyDetected: Boolean = false
        private set

    /**
     * The MAC address associated with this Bluetooth device.
     */
    var address: String? = null
        /**
         * The setter stores null too, but the elvis return leaves before emitting, so addressFlow
         * keeps its last non-null address.
         */
        protected set (value) {
            if (field != value) {
                field = value
                Log.d("EDDevice", "Address is now $value")
                _addressFlow.emit(value ?: return)
            }
        }

    var name: String? = null
        get() {
            // Prefers the live peripheral's name and falls back to the stored field. For a CORE2
            // that exposes an OTA characteristic, " (Update required)" is appended, so callers
            // comparing names see the suffix; getOTACharacteristic is evaluated on every read.
            if (type == EDBLEDeviceType.CORE2 && getOTACharacteristic() != null) return (this._peripheral?.getName(context) ?: field) + " (Update required)"
            return this._peripheral?.getName(context) ?: field
        }
        protected set (value) {
            // The check compares against the stored field, not the getter's value. A null name is
            // stored but not emitted.
            if (field != value) {
                field = value
                Log.d("EDDevice", "Name is now $value")
                _nameFlow.emit(value ?: return)
            }
        }

    /**
     * The latest received RSSI value from either a scan or read operation.
     */
    var rssi = EDBluetoothUtilities.EDBluetoothInvalidRSSI
        /**
         * Only a changed value reaches rssiFlow, but the polling check below runs on every set,
         * equal values included.
         */
        protected set (value) {
            if (field != value) {
                field = value
                _rssiFlow.emit(value)
            }

            // Restart the RSSI polling unless a run is still in progress
            if (rssiRunnable.started && !rssiRunnable.finished) return
            // Reached when the runnable has never started or has finished. A run with started true
            // and finished false returned just above, so only one polling run is active at a time.
            rssiRunnable.start()
        }

    var audioGainsUnfiltered: List<Double>? = null

    var audioGainsFiltered: List<Double>? = null

    val streamingDataFlow: StateFlow<StreamingData?>?
        get() = adpcmManager?.streamingDataFlow

    fun resetOTAStatus() {
        _otaStatusFlow.clear()
    }

    fun getCalculatedCrc32(): String? = assetManager?.calculatedCrc32

    fun getTransferredAssetsCount(): Int = assetManager?.transferredAssetsCount ?: 0

    /**
     * Created during construction with this device and restarted from the rssi setter. Its started
     * and finished flags come from FlaggedRunnable.
     */
    private val rssiRunnable: RssiRunnable = RssiRunnable(this)

    /**
     * Both fields are rewritten on every real connection state change by onConnectionStateChanged.
     */
    var connectionErrorDescription: String? = null
        private set
    var connectionReason: String? = null
        private set

    var signalQuality: EDSignalQuality = EDSignalQuality.EDSignalQualityUnknown
        /**
         * Any reading set while connectionState is not Connected is stored as
         * EDSignalQualityUnknown. A reading during Connecting therefore shows as Unknown, and the
         * flow and log only see real changes.
         */
        internal set (value) {
            // Signal quality is only meaningful while connected
            val quality = if (connectionState == EDLibCoreConnectionState.Connected) value else EDSignalQuality.EDSignalQualityUnknown

            if (field != quality) {
                field = quality
                Log.d("EDDevice", "Signal quality is now ${quality}")
                _signalQualityFlow.emit(quality)
            }
        }

    var connectionState: EDLibCoreConnectionState = EDLibCoreConnectionState.NotConnected
        /**
         * Setting the same state again does nothing. A real change is emitted and then passed to
         * every connection-state listener of the library core, in that order.
         */
        protected set (value) {
            if (field != value) {
                field = value
                Log.d("EDDevice", "Connection state is now ${value}")
                _connectionStateFlow.emit(value)
                // On Connected the device-info field flow is cleared, so collectors start fresh
                // for this connection. The name from the getter, which may come from the
                // peripheral rather than the stored field, is emitted again.
                if (value == EDLibCoreConnectionState.Connected) {
                    _deviceInfoFieldFlow.clear()
                    name?.let { _nameFlow.emit(it) }
                }
                connectionStateListeners.forEach {
                    it.onConnectionStateChanged(connectionState)
                }
            }
        }

    var mtu: Int = DEFAULT_MTU
        /**
         * Runs on every assignment, even with the same value. It emits the value, notifies the MTU
         * listener and saves it in preferences.
         */
        private set (value) {
            field = value
            // Three seconds later on the main handler the flag is cleared, so processADPCM records
            // the size of the next value it gets as the ADPCM payload size, once per MTU change.
            handler.postDelayed({ sentADPCMPayloadSize = false }, 3000)
            _mtuFlow.emit(value)
            mtuSizeListener?.onMTUSizeUpdate(value)
            EDPrefs.save("PREF_MTU_NEGOTIATED", value)

            // With extended MTU allowed, support is derived from the value. A negotiated 247 gives
            // true (247 > 23), and the reset to 23 in handleDisconnected gives false.
            if (useExtendedMtuWhenSupported) {
                extendedMtuSupported = (value > DEFAULT_MTU)
            }
        }
    var extendedMtuSupported: Boolean = false
        set(value) {
            field = value
            _extendedMtuSupportedFlow.emit(value)
            deviceInfo.supportsExtendedMTU = value
            stateManager.ekoPeripheral?.supportsExtendedMTU = value
            stateManager.getExtendedMTUSupportedLiveData().postValue(value)
            deviceInfoListeners.forEach {
                it.onDeviceInfoRetrieved(deviceInfo)
                it.onExtendedMTUSupportDetected(value)
            }
        }

    // Properties
    var paired = false
        /**
         * Emits on every set, with no equality check.
         */
        protected set (value) {
            field = value
            Log.d("EDDevice", "Paired is now $value")
            _pairedFlow.emit(value)
        }

    var bondingState = EDBondingState.BondingNotStarted
        /**
         * Only real changes are stored and emitted. BondingFailed also disconnects straight away,
         * so no automatic reconnect follows a failed bond.
         */
        protected set (value) {
            if (field != value) {
                field = value
                Log.d("EDDevice", "Bonding state is now $value")
                _bondingStateFlow.emit(value)

                if (value == EDBondingState.BondingFailed) {
                    Log.d("EDDevice", "Bonding failed, ignoring auto-reconnect and disconnecting")
                    disconnect()
                }
            }
        }

    /**
     * Assigning it, even to the same type, refreshes deviceInfo.type from getPeripheralType and
     * posts the current EDPeripheral to the state manager. That EDPeripheral is null while name or
     * address is unknown. Each device-info listener is then told the info, the type and whether
     * the device is in OTA; processConnected assigns it to trigger this.
     */
    protected var typeShadow: EDBLEDeviceType? = EDBLEDeviceType.UNKNOWN
        set (value) {
            field = value
            deviceInfo.type = getPeripheralType()
            stateManager.getEkoPeripheralLiveData().postValue(getCurrentConnectedDevice())

            deviceInfoListeners.forEach {
                it.onDeviceInfoRetrieved(deviceInfo)
                it.onDeviceTypeRetrieved(deviceInfo.type)
                it.onFirmwareUpdateSupported(isInOTA)
            }
        }

    /**
     * The volume before the most recent set: after setting 3 and then 5, lastVolumeLevel is 3 and
     * volumeLevel is 5. Both start at -1 until the device reports a level.
     */
    var lastVolumeLevel: Int = -1
        protected set
    var volumeLevel: Int = -1
        /**
         * There is no equality check, so every report updates lastVolumeLevel, emits and notifies
         * the volume listener.
         */
        protected set(value) {
            lastVolumeLevel = volumeLevel
            field = value
            Log.d("EDDevice", "Volume level is now $value (was $lastVolumeLevel)")
            // The sequence is one more than the last emitted Volume, or 0 when the flow holds
            // null, as it does after handleDisconnected emits null. Two sets with the same level
            // therefore carry different sequences.
            _volumeLevelFlow.emit(Volume(_volumeLevelFlow.value?.sequence?.plus(1) ?: 0, value))
            volumeLevelListener?.deviceUpdatedVolumeLevel(volumeLevel)
        }

    protected var quickRecordActivationNanoTime: Long = -1

    protected var quickRecordLastVolumeLevel: Int = -1

    protected var quickRecordLastLastVolumeLevel: Int = -1

    /**
     * Starts at 1 and is set from the battery characteristic in onCharacteristicUpdate. Only
     * changes are emitted, and the listener receives the level as a Float.
     */
    var batteryLevel: Int = 1
        protected set (value) {
            if (field != value) {
                field = value
                Log.d("EDDevice", "Battery level is now $value")
                _batteryLevelFlow.emit(value)
                batteryLevelListener?.deviceUpdatedBatteryLevel(batteryLevel.toFloat())
            }
        }

    var readyForOTACheck = false
        /**
         * The device-information setters latch this true the first time canCheckForOTAUpdate
         * passes. handleDisconnected sets it false, and every set emits.
         */
        protected set(value) {
            field = value
            _readyForOTACheckFlow.emit(value)
        }
    /**
     * True only for the three bootloader types: CORE2_DFU, DUO_1_5_DFU and DUO_3_DFU.
     */
    fun isDFUMode(): Boolean {
        return type == EDBLEDeviceType.DUO_1_5_DFU || type == EDBLEDeviceType.DUO_3_DFU || type == EDBLEDeviceType.CORE2_DFU
    }

    /**
     * Decides whether enough device information has arrived to check for an OTA update. CORE and
     * DUO never qualify, UNKNOWN never does, and DUO_1_5_DFU always does. The CORE2 and DUO_3
     * families are held back while the OTA status is exitBootloader.
     */
    private fun canCheckForOTAUpdate(): Boolean {
        return when (type) {
            EDBLEDeviceType.DUO_1_5 -> {
                if (firmwareVersion.isNullOrBlank() || mcuSerialNumber.isNullOrEmpty() || hardwareRevision.isNullOrBlank()) {
                    false
                } else {
                    true
                }
            }
            EDBLEDeviceType.DUO_3_DFU, EDBLEDeviceType.DUO_3 -> {
                // For DUO_3 and DUO_3_DFU, firmware version, MCU serial and hardware revision must
                // all be non-blank.
                if (otaStatus?.state == EDOTAManager.EDOTAManagerState.exitBootloader) {
                    false
                } else {
                    if (firmwareVersion.isNullOrBlank() || mcuSerialNumber.isNullOrBlank() || hardwareRevision.isNullOrBlank()) {
                        false
                    } else {
                        true
                    }
                }
            }
            EDBLEDeviceType.CORE, EDBLEDeviceType.DUO -> {
                false
            }
            EDBLEDeviceType.CORE2_DFU, EDBLEDeviceType.CORE2 -> {
                if (otaStatus?.state == EDOTAManager.EDOTAManagerState.exitBootloader) {
                    false
                } else {
                    val firmwareVersion = firmwareVersion
                    if (firmwareVersion == null) {
                        false
                    } else {
                        // A CORE2 version must have at least three dot-separated parts. "1.6" has
                        // two and gives false, before any number is parsed.
                        val tokens = firmwareVersion.split(".")
                        if (tokens.size < 3) {
                            false
                        } else {
                            // Required fields depend on major and minor. "1.5.2" needs only the
                            // firmware version, "1.6.0" also needs the MCU serial, and "2.0.1"
                            // needs serial and hardware revision as well.
                            val major = Integer.parseInt(tokens[0])
                            val minor = Integer.parseInt(tokens[1])
                            // Required fields depend on the firmware version
                            if (major == 1) {
                                if (minor < 6) {
                                    if (this.firmwareVersion.isNullOrBlank()) {
                                        false
                                    } else {
                                        true
                                    }
                                } else {
                                    if (this.firmwareVersion.isNullOrBlank() || this.mcuSerialNumber.isNullOrBlank()) {
                                        false
                                    } else {
                                        true
                                    }
                                }
                            } else {
                                if (this.firmwareVersion.isNullOrBlank() || this.mcuSerialNumber.isNullOrBlank() || this.hardwareRevision.isNullOrBlank()) {
                                    false
                                } else {
                                    true
                                }
                            }

                        }
                    }
                }
            }
            EDBLEDeviceType.DUO_1_5_DFU -> {
                true
            }
            EDBLEDeviceType.DUO2 -> {
                if (firmwareVersion.isNullOrBlank() || mcuSerialNumber.isNullOrEmpty() || hardwareRevision.isNullOrBlank()) {
                    false
                } else {
                    true
                }
            }
            EDBLEDeviceType.UNKNOWN -> {
                false
            }
        }
    }

    /**
     * Parses firmwareVersion as up to three dot-separated integers and fills missing parts with 0.
     * "2.1" gives (2, 1, 0) and "1.4.7" gives (1, 4, 7). CORE2 maps to the CORE hardware type and
     * DUO2 to DUO, while DUO_1_5 and the DFU types map to UNKNOWN.
     */
    fun getHardwareInfo(): HardwareInfo? {
        return try {
            firmwareVersion?.let {
                val tokens = it.split(".")
                val hardwareType = when (type) {
                    EDBLEDeviceType.CORE -> ECGHardwareType.CORE
                    EDBLEDeviceType.CORE2 -> ECGHardwareType.CORE
                    EDBLEDeviceType.DUO_3 -> ECGHardwareType.DUO3
                    EDBLEDeviceType.DUO -> ECGHardwareType.DUO
                    EDBLEDeviceType.DUO2 -> ECGHardwareType.DUO
                    else -> ECGHardwareType.UNKNOWN
                }
                // Four or more parts give null, and a non-numeric part makes parseInt throw, which
                // the catch below turns into null. A null firmware version also returns null
                // through the safe call.
                when (tokens.size) {
                    1 -> {
                        HardwareInfo(
                            Integer.parseInt(tokens[0]),
                            0,
                            0,
                            hardwareType
                        )
                    }
                    2 -> {
                        HardwareInfo(
                            Integer.parseInt(tokens[0]),
                            Integer.parseInt(tokens[1]),
                            0,
                            hardwareType
                        )
                    }

                    3 -> {
                        HardwareInfo(
                            Integer.parseInt(tokens[0]),
                            Integer.parseInt(tokens[1]),
                            Integer.parseInt(tokens[2]),
                            hardwareType
                        )
                    }
                    else -> {
                        null
                    }
                }

            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * When false, filterMode assignments still change the equalizer mode but leave the stored
     * mode, the flow and the listeners untouched.
     */
    var filterModeNotifying = true
        protected set
    var filterMode: EDFilterMode = EDFilterMode.EDFilterModeNotReportedOrApplicable
        protected set(value) {
            // The shared auscultation manager's equalizer mode is set first and on every
            // assignment, before the notification and equality checks. Modes without a match, such
            // as NotReportedOrApplicable, map to NONE.
            AuscultationManager.getInstance().eqMode = when (value) {
                EDFilterMode.EDFilterModeWide -> { AudioEqualizationMode.WIDE }
                EDFilterMode.EDFilterModeCardiac -> { AudioEqualizationMode.CARDIAC }
                EDFilterMode.EDFilterModePulmonary -> { AudioEqualizationMode.PULMONARY }
                EDFilterMode.EDFilterModeDiaphragm -> { AudioEqualizationMode.DIAPHRAGM }
                EDFilterMode.EDFilterModeBell -> { AudioEqualizationMode.BELL }
                EDFilterMode.EDFilterModeMidrange -> { AudioEqualizationMode.MIDRANGE }
                EDFilterMode.EDFilterModeExtended -> { AudioEqualizationMode.EXTENDED }
                else -> { AudioEqualizationMode.NONE }
            }
            // Returning here keeps the old field, so a later assignment of the same mode after
            // notifications are enabled again still counts as a change.
            if(!filterModeNotifying) {
                Log.d("EDDevice", "Filter mode being set to $value but notifications disabled")

                return
            }
            if (field != value) {
                field = value
                Log.d("EDDevice", "Filter mode is now $value")
                _filterModeFlow.emit(value)
                // Listeners get the mode converted to the device family's enum, on the main
                // handler. CORE2 and DUO_3 use the Core 2 conversion, and DUO, DUO2 and DUO_1_5
                // use the Duo conversion. Other types get no callback, although the flow still
                // emits.
                if (type == EDBLEDeviceType.CORE2 || type == EDBLEDeviceType.DUO_3) {
                    handler.post {
                        filterModeListeners.forEach {
                            it.deviceUpdatedFilterMode(EDFilterMode.core2FilterModeFromFilterMode(value))
                        }
                    }
                } else if (type == EDBLEDeviceType.DUO || type == EDBLEDeviceType.DUO2 || type == EDBLEDeviceType.DUO_1_5) {
                    handler.post {
                        filterModeListeners.forEach {
                            it.deviceUpdatedFilterMode(EDFilterMode.duoFilterModeFromFilterMode(value))
                        }
                    }
                }
            }
        }
    var recordingState: RecordingState? = null
        /**
         * Null is ignored, so the last state stays. Non-null values are stored and emitted without
         * an equality check.
         */
        protected set(value) {
            value?.let {
                field = value
                Log.d("EDDevice", "Recording state is now $value")
                _recordingStateFlow.emit(value)
            }
        }
    var recordingDuration: Int? = null
        /**
         * Null and unchanged values are ignored, so only a new non-null duration is stored and
         * emitted.
         */
        protected set(value) {
            if (field != value) {
                value?.let {
                    field = value
                    Log.d("EDDevice", "Recording duration is now $value")
                    _recordingDurationFlow.emit(value)
                }
            }
        }
    /**
     * Only changes are stored. Listeners hear about them through the main handler, after the flow
     * has emitted.
     */
    var ancEnabled = false
        protected set(value) {
            if (field != value) {
                field = value
                Log.d("EDDevice", "ANC enabled is now $value")
                _ancEnabledFlow.emit(value)
                handler.post {
                    filterModeListeners.forEach {
                        it.deviceUpdatedANC(value)
                    }
                }
            }
        }
    var touchEnabled = false
        protected set(value) {
            if (field != value) {
                field = value
                Log.d("EDDevice", "Touch enabled is now $value")
                _touchEnabledFlow.emit(value)
            }
        }

    var commonName: String? = null
        protected set(value) {
            // Null is ignored, so a common name once set cannot be cleared through this setter.
            if (field != value && value != null) {
                field = value
                Log.d("EDDevice", "Common name is now $value")
                _commonNameFlow.emit(value)
            }

        }

    var utcTime: DeviceTime? = null
        /**
         * Null and unchanged times are ignored. The log shows the time and the delta that
         * DeviceTime carries.
         */
        protected set(value) {
            if (field != value && value != null) {
                field = value
                Log.d(
                    "EDDevice",
                    "UTC time is now ${value.time} (delta ${value.delta}"
                )
                _utcTimeFlow.emit(value)
            }
        }

    var mcuSerialNumber: String? = null
        /**
         * The field also takes null, as during the OTA cleanup in handleDisconnected. Only a
         * non-null serial emits SERIAL_NUMBER and reaches deviceInfo, the state manager and the
         * listeners.
         */
        protected set(value) {
            field = value
            value?.let {
                _deviceInfoFieldFlow.emit(DeviceInfoField.SERIAL_NUMBER)
                deviceInfo.mcuSerial = it
                stateManager.ekoPeripheral?.serialNumber = it
                stateManager.mcuSerialLiveData.postValue(it)
                // readyForOTACheck only ever goes from false to true here. canCheckForOTAUpdate
                // reads the fields already stored, so whichever of serial, firmware and hardware
                // revision arrives last completes the check.
                if (!readyForOTACheck && canCheckForOTAUpdate()) {
                    readyForOTACheck = true
                }
                deviceInfoListeners.forEach { deviceInfoListener ->
                    deviceInfoListener.onDeviceInfoRetrieved(deviceInfo)
                    deviceInfoListener.onMcuSerialRetrieved(deviceInfo.mcuSerial)
                }
            }
        }

    var firmwareVersion: String? = null
        protected set(value) {
            if (value != null) {
                var version: String = value
                // Some devices report the firmware version in their name after a "v"
                if (isFirmwareVersionInDeviceName) {
                    // A name "Unit v1.6.2" splits on "v" into "Unit " and "1.6.2", so version
                    // becomes "1.6.2" and the value read from the characteristic is ignored. With
                    // no "v" in the name, or a null name, the read value is kept.
                    val tokens = name?.split("v") ?: emptyList()
                    if (tokens.size > 1) {
                        version = tokens[1]
                    }
                }
                field = version
                if (!readyForOTACheck && canCheckForOTAUpdate()) {
                    readyForOTACheck = true
                }
                deviceInfo.firmwareVersion = version
                stateManager.ekoPeripheral?.firmwareVersion = version
                stateManager.firmwareVersionLiveData.postValue(version)
                // Outside an emulator the parsed hardware info goes to the ADPCM manager here. On
                // an emulator processConnected does this instead.
                if (!TestingUtils.isProbablyRunningOnEmulator()) {
                    getHardwareInfo()?.let {
                        adpcmManager?.setHardwareInfo(it)
                    }
                }
                deviceInfoListeners.forEach { deviceInfoListener ->
                    deviceInfoListener.onDeviceInfoRetrieved(deviceInfo)
                    deviceInfoListener.onFirmwareVersionRetrieved(deviceInfo.firmwareVersion)
                    deviceInfoListener.onFirmwareUpdateSupported(isInOTA)
                }
            } else {
                // A null value, as set by handleDisconnected, clears the field but still runs both
                // emits below. firmwareVersionFlow then receives an empty string, because the
                // wrapper only takes non-null values.
                field = null
            }
            Log.d("EDDevice", "Firmware version is $field")
            _deviceInfoFieldFlow.emit(DeviceInfoField.FIRMWARE_REVISION)
            _firmwareVersionFlow.emit(field ?: "")
        }

    var hardwareRevision: String? = null
        /**
         * Same pattern as the serial: null is stored silently, and a non-null revision emits
         * HARDWARE_REVISION, updates deviceInfo and the state manager, may latch readyForOTACheck
         * and notifies listeners.
         */
        protected set(value) {
            field = value
            value?.let {
                _deviceInfoFieldFlow.emit(DeviceInfoField.HARDWARE_REVISION)
                deviceInfo.hardwareRevision = it
                stateManager.ekoPeripheral?.hardwareRevision = it
                stateManager.hardwareVersionLiveData.postValue(it)
                if (!readyForOTACheck && canCheckForOTAUpdate()) {
                    readyForOTACheck = true
                }
                deviceInfoListeners.forEach { deviceInfoListener ->
                    deviceInfoListener.onDeviceInfoRetrieved(deviceInfo)
                    deviceInfoListener.onHardwareRevisionRetrieved(deviceInfo.hardwareRevision)
                }
            }
        }

    var softwareRevision: String? = null
        /**
         * These three setters store the value and emit their field id even for null. They do not
         * touch deviceInfo, the state manager or the listeners.
         */
        protected set(value) {
            field = value
            _deviceInfoFieldFlow.emit(DeviceInfoField.SOFTWARE_REVISION)
        }

    var modelNumber: String? = null
        protected set(value) {
            field = value
            _deviceInfoFieldFlow.emit(DeviceInfoField.MODEL_NUMBER)
        }

    var manufacturerName: String? = null
        protected set(value) {
            field = value
            _deviceInfoFieldFlow.emit(DeviceInfoField.MANUFACTURER_NAME)
        }

    var startTime: Long = 0
    var endTime: Long = 0

    /**
     * A snapshot of the ADPCM manager's current streaming data, or null while no manager exists.
     * The two helpers below fall back to false and 0.0 in that case.
     */
    fun getStreamingData(): StreamingData? {
        return streamingDataFlow?.value
    }

    fun getAccelerometerData(): AccelerometerData? {
        return accelerometerDataFlow.value
    }

    fun getImpedanceData(): UShort? {
        return impedanceDataFlow.value
    }

    fun getHeartRate(): UByte? {
        return heartRateFlow.value
    }

    fun getAudioBasedHeartRateAvailable(): Boolean {
        return getStreamingData()?.heartRateAvailable ?: false
    }

    fun getAudioBasedHeartRate(): Double {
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
    val otaStatus: EDOTAManager.EDOTAManagerStatus?
        get() = otaStatusFlow.value

    /**
     * Get the current state of asset transfer.
     *
     * Consult [EDAssetTransferManager.EDAssetTransferManagerStatus] for more details about the current state of the
     * asset transfer process. For example, you may want to show a progress bar based on [EDAssetTransferManager.EDAssetTransferManagerState].
     */
    val assetTransferStatus: EDAssetTransferManager.EDAssetTransferManagerStatus?
        get() = assetTransferStatusFlow.value

    /**
     * Get the file listing held by the asset transfer manager, or null if there is no asset manager.
     */
    fun getFileListing(): FileListing? {
        return assetManager?.fileListing
    }

    /**
     * Emits the new status first, then calls the OTA listener only for parts that are non-null and
     * differ from the previous status. A status with the same state whose percentage moves from 35
     * to 40 calls only otaProgress(40).
     */
    fun updateOtaStatus(peripheral: BluetoothPeripheral?, status: EDOTAManager.EDOTAManagerStatus) {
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
        if (status.state == EDOTAManager.EDOTAManagerState.peripheralSet) {
            // reset the connection
            onConnectionStateChanged(EDLibCore.EDLibCoreConnectionState.UserInitiatedDisconnect, null)
        }
        // On exitBootloader a non-null peripheral passed in replaces the current one, so later
        // GATT calls and connects use it.
        if (status.state == EDOTAManager.EDOTAManagerState.exitBootloader && peripheral != null) {
            _peripheral = peripheral
        }
    }

    /**
     * The status always goes to the flow. On complete, a non-null peripheral replaces the current
     * one.
     */
    fun updateAssetTransferStatus(peripheral: BluetoothPeripheral?, status: EDAssetTransferManager.EDAssetTransferManagerStatus) {
        _assetTransferStatusFlow.emit(status)
        if (status.state == EDAssetTransferManager.EDAssetTransferManagerState.complete && peripheral != null) {
            _peripheral = peripheral
        }
    }

    /**
     * Resets the asset transfer status to notStarted, with null as the second field.
     */
    fun updateAssetTransferStatus() {
        _assetTransferStatusFlow.emit(EDAssetTransferManager.EDAssetTransferManagerStatus(
            EDAssetTransferManager.EDAssetTransferManagerState.notStarted,
            null
        ))
    }

    /**
     * Despite its name, this overload only publishes a CRC calculation state, to
     * crcCalculationStatusFlow.
     */
    fun updateAssetTransferStatus(status: EDAssetTransferManager.CrcCalculationState) {
        _crcCalculationStatusFlow.emit(status)
    }

    /**
     * True while an auto record manager exists and its state has moved past initialized. Without a
     * manager it is false.
     */
    val isCeAutoRecording: Boolean
        get() {
            return if (ceAutoRecordManager != null) {
                ceAutoRecordManager?.ceAutoRecordState != EDCEAutoRecordManager.CEAutoRecordState.initialized
            } else {
                false
            }
        }

    val isAnyRecording: Boolean
        get() {
            return isRecording || isCeAutoRecording
        }

    /**
     * Modify the recording state of this device
     *
     * NOTE: This is internal only!!! Unless you really know what you're doing
     */
    var isRecording: Boolean = false
        internal set(value) {
            // If the device initiated this change, dont send it back to the device
            if (recordingFromDevice) {
                recordingFromDevice = false
                field = value
                return
            }
            // A change made from the app side is stored first and then written to the device
            // through writeDeviceRecordingState(Boolean). That method is false and does nothing
            // unless a subclass overrides it.
            field = value
            writeDeviceRecordingState(value)
        }

    // Set when the device itself started the recording change, so the next change of
    // isRecording is not written back to the device.
    internal var recordingFromDevice: Boolean = false

    /**
     * Runs from the first init block while the object is still being built. It copies name and
     * address from a peripheral passed to the constructor, creates the signal quality manager, and
     * saves the starting background connection time so later timers can restore it.
     */
    private fun abstractInit() {
        peripheral?.let {
            updateFromPeripheral(it, type)
        }
        signalQualityManager = initSignalQualityManager()
        originalBackgroundConnectionTimeMillis = backgroundConnectionTimeMillis
    }

    /**
     * Called from the base constructor through abstractInit, so an override runs before the
     * subclass's own property initializers have run.
     */
    open fun initSignalQualityManager(): SignalQualityAlgorithmManager = SignalQualityAlgorithmManager(true, false)

    /**
     * Cancels the three collector jobs with one shared cause and drops their references. The ADPCM
     * manager, the timers and the scopes are left as they are.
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

    /**
     * The !! throws a NullPointerException once the context has been garbage collected, so every
     * use of context here needs it to be alive.
     */
    val context: Context
        get() = contextReference.get()!!

    /**
     * Changed by setExtendedMTUSupport. It gates the 517 request in handleConnected and the
     * derivation of extendedMtuSupported in the mtu setter.
     */
    protected var useExtendedMtuWhenSupported: Boolean = true

    /**
     * Processes a connection in stages and may stop early. It has to be called again once bonding
     * or the charging status is ready; the chargingStatus setter does this for the charging
     * status.
     */
    fun handleConnected(peripheral: BluetoothPeripheral) {
        _peripheral = peripheral
        if (!isInOTA) {
            // Outside OTA an unbonded peripheral returns here. The peripheral is already stored,
            // but nothing else happens.
            if (peripheral.bondState != BondState.BONDED) {
                Log.d("EDDevice", "wait until device has successfully bonded")
                return
            }
        }
        // Charger-aware devices also wait until the first known charging status has arrived after
        // services were discovered.
        if (supportsChargerConnected() && chargingStatus == EDLibCore.EDChargingStatus.Unknown) {
            Log.d("EDDevice", "wait until charging status is read/updated until processing connected state")
            return
        }
        // The ADPCM manager is created once per connection and not in OTA; handleDisconnected sets
        // it back to null. Assigning it starts the streaming collector through its setter, and the
        // filters and the audio engine are then reset.
        if (adpcmManager == null && !isInOTA) {
            adpcmManager = getADPCMManager()
            resetFilters()
        }
        readRemoteRssi()
        // Runs after the manager exists, because processConnected passes hardware info, the ECG
        // reference pulse and the heart-rate flag to it.
        processConnected()
        // mtu is synced only when it differs, because each assignment also schedules a
        // payload-size capture, notifies the listener and saves the value.
        if (mtu != peripheral.currentMtu) {
            mtu = peripheral.currentMtu
        }
        // 517 is the largest MTU an Android app can request. The result arrives in onMtuChanged,
        // which sets mtu and, through it, extendedMtuSupported.
        if (useExtendedMtuWhenSupported && !extendedMtuSupported) {
            requestMtu(517)
        }
        // Removes the bonds of other devices with matching names, so only this device stays
        // bonded.
        unbondAllDorsaZoExcludingEkoDevice()
        signalQualityManager.connected()
    }

    /**
     * Clears the cached OTA answer and stops the connection timeout before reporting
     * FailedConnection with the HCI status as the reason.
     */
    fun handleConnectionFailed(status: HciStatus) {
        Log.d("EDDevice", "handleConnectionFailed status: $status")
        hasOtaCharacteristic = null
        cancelConnectionTimer()
        onConnectionStateChanged(EDLibCore.EDLibCoreConnectionState.FailedConnection, status)
    }

    private lateinit var signalQualityReceiver: SignalQualityReceiver
    /**
     * Resets the per-connection state in order: MTU and OTA flags, timers and notifications first,
     * then charging status, flows, firmware version and streaming, then the OTA cleanup and the
     * NotConnected report, and finally audio, the ADPCM manager and signal quality.
     */
    fun handleDisconnected(status: HciStatus) {
        Log.d("EDDevice", "handleDisconnect status: $status")
        updateUtc = true
        extendedMtuSupported = false
        // Going through the mtu setter also saves 23 to preferences and schedules the payload-size
        // flag, just as a negotiated MTU does.
        mtu = DEFAULT_MTU
        hasOtaCharacteristic = null
        readyForOTACheck = false
        connectionTimer?.cancel()
        connectionTimer = null
        backgroundConnectionTimer?.cancel()
        backgroundConnectionTimer = null
        cancelConnectionTimer()
        tearDownNotifyCharacteristics()
        // Back to Unknown, so on the next connection the first known status counts as a first
        // update again.
        chargingStatus = EDLibCore.EDChargingStatus.Unknown
        _recordingCommandFlow.clear()
        _deviceInfoFieldFlow.clear()
        _volumeLevelFlow.emit(null)
        // Clears the firmware version and emits an empty version. readyForOTACheck was already
        // reset above, so the next reads can latch it again.
        firmwareVersion = null
        stopStreamingFromDevice()
        var isOta = false
        // During an OTA transfer the transfer is cancelled unless the OTA manager has reached
        // peripheralSet. At that point the device-information fields are cleared instead, through
        // their setters, which store null and emit their field ids.
        if (otaManager?.isOTA == true) {
            isOta = true
            if (otaStatus?.state != EDOTAManager.EDOTAManagerState.peripheralSet) {
                otaManager?.cancelOTA()
            } else {
                mcuSerialNumber = null
                hardwareRevision = null
                softwareRevision = null
                modelNumber = null
                manufacturerName = null
            }
        }
        // Cleared a second time because the setters above emitted field ids after the first clear.
        // This leaves the flow at null while disconnected.
        _deviceInfoFieldFlow.clear()
        onConnectionStateChanged(EDLibCore.EDLibCoreConnectionState.NotConnected, status)
        if (!isOta) {
            Log.d("EDDevice", "Disconnected peripheral")
        } else {
            Log.d("EDDevice", "The disconnected peripheral was DFU")
        }
        // Playback is stopped on the audio scope only when the app is not feeding its own audio,
        // so client-driven playback keeps running.
        audioInterface.audioScope.launch {
            audioInterface.takeIf { !it.isFeedingAudioFromClientSync() }?.stopAudioSync()
        }
        // The manager is destroyed and then nulled, and the null assignment cancels the
        // streaming-data collector through the setter.
        adpcmManager?.destroy()

        adpcmManager = null
        signalQualityManager.disconnected()
        // Removes the receiver that processConnected added. The lateinit is always set, because
        // the first init block assigns it.
        SignalQualityReceivers.removeSignalQualityReceiver(signalQualityReceiver)
    }

    private lateinit var signalQualityManager: SignalQualityAlgorithmManager
    var isFirstConnection: Boolean = false
        protected set

    /**
     * True between startStreamingFromDevice and stopStreamingFromDevice. startRecording refuses to
     * run while it is false.
     */
    var isListening: Boolean = false
        private set

    /**
     * Only changes are logged and emitted.
     */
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
        /**
         * Only changes are stored and emitted.
         */
        protected set(value) {
            if (field != value) {
                field = value
                Log.d("EDDevice", "Setup Complete is now $value")
                _setupCompleteFlow.emit(value)
            }
        }

    var analysisStatus: EDAnalysisStatus? = null
        /**
         * Null and unchanged values are ignored.
         */
        protected set(value) {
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
            // Only a new non-null payload is stored and emitted.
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
            // firstUpdate is taken before the equality check. A move from Unknown to any known
            // status is the first update and calls handleConnected; a later change between known
            // statuses does not, and going back to Unknown arms it again.
            val firstUpdate = field == EDLibCore.EDChargingStatus.Unknown
            if (field != value) {
                field = value
                // Connection processing waits for the first known charging status on devices that report one
                if (supportsChargerConnected() && firstUpdate) {
                    _peripheral?.apply { handleConnected(this) }
                }
                Log.d("EDDevice", "Charging status is now $value")
                _chargingStatusFlow.emit(value)
                // Besides the flow, the status reaches deviceInfo, the state manager and every
                // device-info listener, but only when it changed.
                deviceInfo.chargingStatus = value
                stateManager.ekoPeripheral?.chargingStatus = value
                stateManager.chargingStatusLiveData.postValue(value)

                for (listener in deviceInfoListeners) {
                    listener.onDeviceInfoRetrieved(deviceInfo)
                    listener.onChargingStatusRetrieved(deviceInfo.chargingStatus)
                }
            }
        }

    /**
     * The setting of the handheld's backlight
     * */
    var backlight: EDBacklightSetting? = EDBacklightSetting.Unknown
        protected set(value) {
            // Only changes are stored and emitted. The initial value is Unknown rather than null.
            if (field != value) {
                field = value
                Log.d("EDDevice", "Backlight is now $value")
                _backlightFlow.emit(value)
            }
        }

    /**
     * The ADPCM payload size in use for this device
     */
    // Starts equal to the initial mtu of 23.
    var adpcmPayloadSize: Int = DEFAULT_MTU
        /**
         * There is no equality check, so every set emits and calls the library core's deprecated
         * payload-size listener.
         */
        protected set(value) {
            field = value
            Log.d("EDDevice", "ADPCM payload size is now $value")
            _adpcmPayloadSizeFlow.emit(value)
            adpcmPayloadSizeListener?.onUpdate(value)
        }

    @Deprecated("Temporary internal use only.")
    interface EDADPCMPayloadSizeListener {
        fun onUpdate(adpcmPayloadSize: Int)
    }

    /**
     * Cancels a pending or automatic connection on the central. Nothing happens without a
     * peripheral.
     */
    fun abortAutoConnectionAttempt() {
        peripheral?.let {
            Log.d(TAG, "abortAutoConnectionAttempt: trying to abort ongoing auto-connection with ${peripheral?.let { p -> p.getName(context) }}")
            central.cancelConnection(it)
        }
    }

    /**
     * Finishes a connection once handleConnected's gates have passed. The subclass hook runs
     * first, then the codec reset, saving the device, the Connected report, the background timer,
     * the device-info refresh and the ADPCM and signal-quality setup.
     */
    fun processConnected() {
        Log.i(TAG, "Connected to ${name} with address ${address}")
        processAdditionalConnected()

        // on an emulator, hand the hardware info to the ADPCM manager directly
        if (TestingUtils.isProbablyRunningOnEmulator()) {
            this.getHardwareInfo()?.let {
                adpcmManager?.setHardwareInfo(it)
            }
        }
        // Sends a codec reset with sequence number 0. The base version is empty, so only
        // subclasses that override it send anything.
        this.sendAdpcmResetFromAdpcmManager(0)

        // Only real device types are saved as the last connected device. UNKNOWN and the three DFU
        // types are skipped, so a device in bootloader mode never replaces the saved one. apply
        // writes the preferences asynchronously.
        if (type != EDBLEDeviceType.UNKNOWN && type != EDBLEDeviceType.CORE2_DFU && type != EDBLEDeviceType.DUO_1_5_DFU && type != EDBLEDeviceType.DUO_3_DFU) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences("com.dorsazo.library.EDLibCore", 0).edit()
            editor.putString("lastConnectedDeviceAddress", address)
            editor.putString("lastConnectedDeviceName", name)
            editor.putInt("lastConnectedDeviceType", type.intValue)
            editor.apply()
        }

        // Connected reaches the connect listener first and then the connection-state flow and
        // listeners, through onConnectionStateChanged.
        onConnectionStateChanged(Connected)

        // Restores the saved background time before arming the timer, so a time left over from an
        // earlier connection is not reused.
        backgroundConnectionTimeMillis = originalBackgroundConnectionTimeMillis
        createBackgroundConnectionTimer()

        // Assigning the type re-runs the typeShadow setter, which refreshes deviceInfo and tells
        // the device-info listeners about the connected device.
        typeShadow = type

        // Devices with at least one ECG channel draw a 1 mV reference pulse through the manager.
        if (isECGCapable()) {
            adpcmManager?.render1MillivoltECGReferencePulse()
        }

        // The manager computes heart rate itself only when the device does not report one;
        // isHeartRateAvailable being true turns this off.
        adpcmManager?.setHeartRateEnabled(!isHeartRateAvailable)

        // This receiver is removed again in handleDisconnected.
        SignalQualityReceivers.addSignalQualityReceiver(this.signalQualityReceiver)
    }

    /**
     * Both helpers do nothing when no connection timer exists.
     */
    private fun cancelConnectionTimer() = this.connectionTimer?.cancel()
    private fun startConnectionTimer() = this.connectionTimer?.start()

    /**
     * One-shot timeout: after the given time, onFinish marks the attempt failed, but only if the
     * state is still Connecting. An attempt that connected or dropped in the meantime is left
     * alone, and any earlier timer is cancelled first.
     */
    protected fun createConnectionTimer(time: Long) {
        Log.i(TAG, "Creating connection timer for $type")
        this.connectionTimer?.cancel()
        this.connectionTimer = object : CountDownTimer(time, time) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                // the connection attempt did not complete in time
                if (isConnecting()) {
                    onConnectionStateChanged(FailedConnection)
                }
            }
        }
        this.connectionTimer?.start()
    }

    /**
     * Only while Connected. It saves the time in use as the one to restore, switches to the given
     * time and rebuilds the timer from now, so 60000 disconnects after 60 s unless cancelled.
     */
    fun startBackgroundConnectionTimer(backgroundConnectionTimeMillis: Long) {
        if (connectionState != Connected) {
            return
        }
        this.originalBackgroundConnectionTimeMillis = this.backgroundConnectionTimeMillis
        this.backgroundConnectionTimeMillis = backgroundConnectionTimeMillis
        createBackgroundConnectionTimer()
    }

    /**
     * Restores the saved time and removes the timer without building a new one, so the connection
     * is kept until something else ends it.
     */
    fun cancelBackgroundConnectionTimer() {
        backgroundConnectionTimeMillis = originalBackgroundConnectionTimeMillis
        this.backgroundConnectionTimer?.cancel()
        this.backgroundConnectionTimer = null
    }

    /**
     * Times under 1000 ms mean no timer. Otherwise the timer ticks every second and on finish
     * calls disconnect(true), which reports BackgroundDisconnect; 30000 logs "30 seconds".
     */
    private fun createBackgroundConnectionTimer() {
        this.backgroundConnectionTimer?.cancel()
        if (backgroundConnectionTimeMillis < 1000) {
            Log.i(TAG, "Connection for $type will maintain for as long as possible")
            backgroundConnectionTimer = null
        } else {
            Log.i(TAG, "Creating background connection timer for ${backgroundConnectionTimeMillis/1000} seconds, device is $type")
            backgroundConnectionTimer = object : CountDownTimer(backgroundConnectionTimeMillis, 1000L) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    disconnect(true)
                }
            }
            backgroundConnectionTimer?.start()
        }
    }

    /**
     * Does nothing on an emulator. Outside an OTA update, a previous peripheral saved by
     * connect(peripheral) is put back before connecting.
     */
    open fun connect() {
        if (TestingUtils.isProbablyRunningOnEmulator()) {
            return
        }

        if (!isPerformingOTAUpdate && this._previousPeripheral != null) {
            this._peripheral = this._previousPeripheral!!
            this._previousPeripheral = null
        }

        // Without a peripheral nothing happens and the state is unchanged. Scanning is stopped
        // before the connect request.
        this._peripheral?.let {
            this.address = it.address
            central.stopScan()
            // The state becomes Connecting before connectPeripheral, so the connection timeout can
            // see the attempt. The central then reports back through this object, which is passed
            // as the peripheral callback.
            connectionState = Connecting
            central.connectPeripheral(it, this)
            Log.v(TAG, "LOOK WHO CONNECTED?!?!")
        }
    }

    /**
     * Keeps the current peripheral as the previous one, installs the new one, and leaves the
     * choice between them to connect().
     */
    fun connect(peripheral: BluetoothPeripheral) {
        this._previousPeripheral = this._peripheral
        this._peripheral = peripheral
        connect()
    }

    /**
     * Keeps the connect listener, the error fields and connectionState consistent with one state
     * change. A null state is ignored entirely.
     */
    protected fun onConnectionStateChanged(
        currentConnectionState: EDLibCore.EDLibCoreConnectionState?,
        status: HciStatus? = null
    ) {
        // Listener calls and the error fields run only on a real change. The EDPeripheral passed
        // to listeners is a snapshot of name, address, type and rssi at this moment.
        if (currentConnectionState != null && currentConnectionState != connectionState) {
            val edPeripheral = EDPeripheral(name, address, type, rssi, this)
            var errorDescription: String? = null
            var reason: String? = null
            when (currentConnectionState) {
                Connected -> { peripheralConnectListener?.connectedToDevice(edPeripheral) }
                FailedConnection -> {
                    errorDescription = "Failed Connection"
                    // A null HCI status becomes an empty reason string.
                    reason = status?.toString() ?: ""
                    peripheralConnectListener?.failedToConnectToDevice(errorDescription, edPeripheral, reason)
                }
                UserInitiatedDisconnect -> {
                    reason = status?.toString() ?: ""
                    peripheralConnectListener?.deviceDidDisconnect(edPeripheral, reason)
                }
                NotConnected -> {
                    reason = status?.toString() ?: ""
                    peripheralConnectListener?.deviceDidDisconnect(edPeripheral, reason)
                }
                else -> { }
            }
            // Both fields are rewritten on every change. errorDescription is non-null only after
            // FailedConnection, and reason is null for Connecting and BackgroundDisconnect, which
            // call no connect listener.
            this.connectionErrorDescription = errorDescription
            this.connectionReason = reason
        }
        // Assigned last, so the connect listener hears of the change before connectionStateFlow
        // and the connection-state listeners do.
        currentConnectionState?.let { connectionState = it }
    }

    /**
     * Enables filter-mode notifications through the subclass, then turns on notifications for
     * every (characteristic, service) pair of the device type that the peripheral exposes. Missing
     * characteristics are skipped.
     */
    protected fun setupNotifyCharacteristics() {
        enableFilterModeNotifications()
        for (serviceCharacteristicUUID in type.getNotifyCharacteristics()) {
                Timber.i(
                    "subscribing to notifications on %s",
                    serviceCharacteristicUUID.first
                )
                _peripheral?.let { peripheral ->
                    val characteristic = peripheral.getCharacteristic(
                            serviceCharacteristicUUID.second,
                            serviceCharacteristicUUID.first
                    )
                    characteristic?.let {
                        peripheral.safeSetNotify(it, true)
                    }
                }
        }
    }

    /**
     * Mirrors the setup: filter-mode notifications go off through the subclass, then every pair is
     * switched off by UUID. Nothing happens without a peripheral.
     */
    private fun tearDownNotifyCharacteristics() {
        disableFilterModeNotifications()
        _peripheral?.let { peripheral ->
            for (serviceCharacteristicUUID in type.getNotifyCharacteristics()) {
                Timber.i(
                    "unsubscribing from notifications on %s",
                    serviceCharacteristicUUID.first
                )
                peripheral.safeSetNotify(serviceCharacteristicUUID.second, serviceCharacteristicUUID.first, false)
            }
        }
    }

    /**
     * The no-argument form always counts as user-initiated.
     */
    open fun disconnect() { disconnect(false) }

    /**
     * Notifications and the background timer are torn down before the connection is cancelled, so
     * no timer can fire during the disconnect.
     */
    open fun disconnect(fromTimer: Boolean = false) {
        tearDownNotifyCharacteristics()
        this.backgroundConnectionTimer?.cancel()
        this.backgroundConnectionTimer = null

        // With a peripheral, the central cancels the connection and the state reports either a
        // timer or a user disconnect. Without one the state becomes NotConnected, except on an
        // emulator.
        _peripheral?.let {
            central.cancelConnection(it)
            if (fromTimer) {
                onConnectionStateChanged(BackgroundDisconnect)
            } else {
                onConnectionStateChanged(UserInitiatedDisconnect)
            }
        } ?: if (TestingUtils.isProbablyRunningOnEmulator()) { } else onConnectionStateChanged(NotConnected)
    }

    /**
     * Takes the rssi, which also restarts RSSI polling through its setter, along with the
     * advertised name and the device address. DFU types are marked as in OTA at once; any other
     * type gets null, so isInOTA asks the subclass on its next read.
     */
    fun updateFromScanResult(scanResult: ScanResult, type: EDBLEDeviceType?) {
        rssi = scanResult.rssi
        name = scanResult.scanRecord?.deviceName
        address = scanResult.device.address
        hasOtaCharacteristic = when (type) {
            CORE2_DFU, DUO_1_5_DFU, DUO_3_DFU -> { true }
            else -> { null }
        }
    }

    /**
     * Does nothing when the peripheral reports no name. Otherwise CORE2_DFU and DUO_1_5_DFU are
     * marked as in OTA, and any other type is left for isInOTA to work out.
     */
    fun updateFromPeripheral(peripheral: BluetoothPeripheral, type: EDBLEDeviceType?) {
        val newName = peripheral.getName(context)
        newName?.let {
            this.name = newName
            this.address = peripheral.address
            this.hasOtaCharacteristic = when (type) {
                CORE2_DFU, DUO_1_5_DFU -> { true }
                else -> { null }
            }
        }
    }

    /**
     * The stored name only shows while no peripheral supplies one, because the name getter prefers
     * the peripheral.
     */
    fun updateFromLastConnected(name: String, address: String) {
        this.name = name
        this.address = address
    }

    /**
     * Bond removal by address through the central. Nothing happens while the address is unknown.
     */
    fun removeBond() {
        address?.let {
            central.removeBond(it)
        }
    }

    /**
     * The result arrives in onReadRemoteRssi, which sets rssi.
     */
    fun readRemoteRssi() {
        _peripheral?.readRemoteRssi();
    }

    /**
     * Only affects later mtu assignments and the 517 request in the next handleConnected.
     */
    fun setExtendedMTUSupport(isSupported: Boolean) {
        Log.i(TAG, "Extended MTU support for this Android device is $isSupported")
        this.useExtendedMtuWhenSupported = isSupported
    }

    fun requestMtu(mtu: Int) {
        this._peripheral?.requestMtu(mtu)
    }

    /**
     * True once the peripheral has discovered at least one service, and never on an emulator.
     */
    protected fun readyToReadDeviceInfo(): Boolean {
        return (_peripheral?.services?.size ?: 0) > 0 && !TestingUtils.isProbablyRunningOnEmulator()
    }

    /**
     * Returns whether the read was queued. It is false without a peripheral or battery
     * characteristic, and the inner return leaves readBattery directly. The value arrives later in
     * onCharacteristicUpdate.
     */
    protected fun readBattery(): Boolean {
        return this._peripheral?.let {
            it.getCharacteristic(BTS_SERVICE_UUID, BATTERY_LEVEL_CHARACTERISTIC_UUID)?.let { batteryCharacteristic ->
                return it.readCharacteristic(batteryCharacteristic)
            }
        } ?: false
    }

    /**
     * Same pattern as readBattery, for one characteristic of the device-information service.
     */
    private fun readDeviceInfo(characteristicUUID: UUID): Boolean {
        return this._peripheral?.let {
            it.getCharacteristic(DEVICE_INFO_SVC_UUID, characteristicUUID)?.let { characteristic ->
                return it.readCharacteristic(characteristic)
            }
        } ?: false
    }

    /**
     * Each of these queues one device-information read. The result arrives in
     * onCharacteristicUpdate, which sets the matching property.
     */
    protected fun readDeviceInfoManufacturerName(): Boolean { return readDeviceInfo(MANUFACTURER_NAME_CHARACTERISTIC_UUID) }
    protected fun readDeviceInfoModelNumber(): Boolean { return readDeviceInfo(MODEL_NUMBER_CHARACTERISTIC_UUID) }
    protected fun readDeviceInfoFirmwareRevision(): Boolean { return readDeviceInfo(FIRMWARE_VERSION_CHAR_UUID) }
    protected fun readDeviceInfoSoftwareRevision(): Boolean { return readDeviceInfo(SOFTWARE_VERSION_CHAR_UUID) }
    protected fun readDeviceInfoHardwareRevision(): Boolean { return readDeviceInfo(HARDWARE_REV_CHAR_UUID) }
    protected fun readDeviceInfoSerialNumber(): Boolean { return readDeviceInfo(SERIAL_NUMBER_CHAR_UUID) }

    /**
     * Removes the bonds of other paired devices whose names match the device fragments. This needs
     * the BLUETOOTH_CONNECT permission, a matching name for this device and an enabled adapter;
     * without any of them nothing happens.
     */
    fun unbondAllDorsaZoExcludingEkoDevice() {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bluetoothManager.adapter
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            if ((name != null && Companion.isEkoDevice(name!!)) && adapter != null && adapter.isEnabled) {
                for (bonded in adapter.bondedDevices) {
                    // Null entries and this device's own address are skipped. With two other
                    // matching devices bonded, both lose their bond and this one keeps it.
                    if (bonded == null || (address != null && bonded.address != null && address == bonded.address)) {
                        continue
                    }
                    else if (bonded.name != null && isEkoDevice(bonded.name)) {
                        Companion.removeBond(bonded)
                    }
                }
            }
        }
    }

    fun isConnecting(): Boolean {
        return this.connectionState == EDLibCore.EDLibCoreConnectionState.Connecting
    }

    fun isConnected(): Boolean {
        return this.connectionState == EDLibCore.EDLibCoreConnectionState.Connected
    }

    /**
     * True for anything other than Connected and Connecting, including FailedConnection,
     * BackgroundDisconnect and UserInitiatedDisconnect.
     */
    fun isDisconnected(): Boolean {
        return !isConnected()
                && !isConnecting()
    }

    /**
     * Compares with ==, so two null addresses also count as a match.
     */
    fun hasAddress(address: String?): Boolean {
        return this.address == address
    }

    protected fun incSequenceNumber() {
        this.adpcmManager?.incSequenceNumber()
    }

    /**
     * Delegates to writeADPCMInternal, which is false unless a subclass overrides it.
     */
    fun writeADPCM(packet: ByteArray): Boolean {
        return this.writeADPCMInternal(packet)
    }

    /*
    |
    |   Recording Command
    |
    |---------------------------
    */

    private var recordingCommandCallback: EDRecordingCommandCallback? = null

    /**
     * The new command goes to the flow, then the callback, then the listener.
     */
    protected fun onRecordingCommand() {
        // Builds a new RecordingCommand for each device command and hands the same object to the
        // flow and the callback. The output listener is only told that one arrived.
        val command = RecordingCommand()
        _recordingCommandFlow.emit(command)
        recordingCommandCallback?.onRecordingCommand(command)
        outputDataPointListener?.onRecordingCommandReceived()
    }

    /**
     * Caches whether an OTA characteristic exists now that services are known. It also resets
     * chargingStatus to Unknown, so the next known status counts as the first update and calls
     * handleConnected on charger-aware devices.
     */
    override fun onServicesDiscovered(peripheral: BluetoothPeripheral) {
        hasOtaCharacteristic = this.getOTACharacteristic() != null

        chargingStatus = EDLibCore.EDChargingStatus.Unknown
    }

    override fun onNotificationStateUpdate(peripheral: BluetoothPeripheral, characteristic: BluetoothGattCharacteristic, status: GattStatus) {

        if (status == GattStatus.SUCCESS) {
            if (peripheral.isNotifying(characteristic)) {
                Log.i("EDDevice", "SUCCESS: Notify set to 'on' for ${characteristic.uuid} type=$type")
            } else {
                Log.i("EDDevice", "SUCCESS: Notify set to 'off' for ${characteristic.uuid}")
            }
        } else {
            Log.e("EDDevice", "ERROR: Changing notification state failed for ${characteristic.uuid}")
            // A CORE2 in OTA gets no retry after a failed notification change.
            if (type == EDBLEDeviceType.CORE2 && isInOTA) {
                return
            }
            // Retry enabling notifications for the device type's notify characteristics
            this.type.notifyCharacteristics.forEach { pair ->
                if (characteristic.uuid == pair.first && !peripheral.isNotifying(characteristic)) {
                    // Only characteristics in the type's notify list whose enable failed are
                    // retried, one second later on the main looper. A failed disable is not
                    // retried. A retry that fails comes back through this callback, so retries
                    // repeat every second until one succeeds.
                    handler.postDelayed({ peripheral.safeSetNotify(characteristic, true) }, 1000L)
                }
            }
        }
    }

    /**
     * Statuses in GATT_ERRORS disconnect and return true, so the calling callback stops. Any other
     * status, SUCCESS included, returns false.
     */
    private fun gattStatusErrorHandler(characteristic: BluetoothGattCharacteristic, status: GattStatus): Boolean {
        return if (GATT_ERRORS.contains(status)) {
            Log.e("EDDevice", "GattStatus error $status accessing characteristic ${characteristic.uuid}")
            disconnect()
            true
        } else {
            false
        }
    }

    override fun onCharacteristicUpdate(peripheral: BluetoothPeripheral, value: ByteArray, characteristic: BluetoothGattCharacteristic, status: GattStatus, read: Boolean) {
        // Deal with errors

        if (gattStatusErrorHandler(characteristic, status)) { return }

        // Any update that is not a bonding error restarts the connection timer from its full time,
        // so a steady stream of updates keeps the Connecting timeout from firing.
        cancelConnectionTimer()
        startConnectionTimer()

        Log.v("EDDevice", "characteristic ${characteristic.uuid} updated, status $status")

        if (status == GattStatus.SUCCESS) {
            // The subclass sees every successful update first, with read passed as readOrWrite.
            // The standard characteristics below are then handled here too.
            processOnCharacteristicWriteOrUpdate(value, characteristic, status, read)
            when (characteristic.uuid) {
                FIRMWARE_VERSION_CHAR_UUID -> {
                    Log.i("EDDevice", "... getting device info")
                    // The string is cleaned in three passes: a raw " 1.4.2" followed by NUL and a
                    // newline loses the NUL to the control filter and its outer spaces and newline
                    // to the trim, leaving "1.4.2" for the firmware setter.
                    characteristic.getStringValue(0)?.let { rawInfoStr ->

                        var infoStr = rawInfoStr
                        // Remove any nonascii characters
                        infoStr = infoStr.replace(Regex("[^\\x00-\\x7F]"), "")
                        // remove control characters such as nulls
                        infoStr = infoStr.replace(Regex("[\\p{Cntrl}&&[^\r\n\t]]"), "")
                        // trim any whitespace at the ends of the string.
                        infoStr = infoStr.trim { it <= ' ' }
                        firmwareVersion = infoStr
                        Log.v("EDDevice", "Got device info and deviceInfoListener is ${this.deviceInfoListeners}")
                        Log.i("EDDevice", "... read device info $deviceInfo")
                    } ?: run {
                        Log.e("EDDevice", "... could not read device info")
                    }
                }
                // Hardware revision and serial only lose control characters other than CR, LF and
                // tab, and are not trimmed.
                HARDWARE_REV_CHAR_UUID -> {
                    Log.i("EDDevice", "... setting device info hw rev")
                    characteristic.getStringValue(0)?.let { rawInfoStr ->
                        // remove control characters such as nulls
                        val infoStr = rawInfoStr.replace(Regex("[\\p{Cntrl}&&[^\r\n\t]]"), "")
                        hardwareRevision = infoStr
                    }
                }
                SERIAL_NUMBER_CHAR_UUID -> {
                    Log.i("EDDevice", "... setting device info serial #")
                    characteristic.getStringValue(0)?.let { rawInfoStr ->
                        // remove control characters such as nulls
                        val infoStr = rawInfoStr.replace(Regex("[\\p{Cntrl}&&[^\r\n\t]]"), "")
                        mcuSerialNumber = infoStr
                    }
                }
                // These three are stored exactly as read.
                SOFTWARE_VERSION_CHAR_UUID -> softwareRevision = characteristic.getStringValue(0)
                MODEL_NUMBER_CHARACTERISTIC_UUID -> modelNumber = characteristic.getStringValue(0)
                MANUFACTURER_NAME_CHARACTERISTIC_UUID -> manufacturerName = characteristic.getStringValue(0)
                // The level is the first byte, read as a signed Kotlin Byte. Levels 0 to 100 come
                // through unchanged.
                BATTERY_LEVEL_CHARACTERISTIC_UUID -> batteryLevel = value[0].toInt()
            }
        }
    }

    /**
     * Write responses go through the same bonding-error check as updates.
     */
    override fun onCharacteristicWrite(peripheral: BluetoothPeripheral, value: ByteArray, characteristic: BluetoothGattCharacteristic, status: GattStatus) {
        if (gattStatusErrorHandler(characteristic, status)) { return }

        Log.v("EDDevice", "characteristic ${characteristic.uuid} written, status $status")
        // The OTA manager sees every write response first. During OTA a successful write also
        // removes the connection timer, since it is set to null, and lets the manager process the
        // response.
        otaManager?.let { otaManager ->
            otaManager.dfuStartWriteResponse(characteristic)
            if (otaManager.isOTA && status == GattStatus.SUCCESS) {
                cancelConnectionTimer()
                connectionTimer = null
                otaManager.processCommandResponse(characteristic)
            }

        }
        // Successful writes reach the same subclass hook as updates, with readOrWrite true.
        if (status == GattStatus.SUCCESS) {
            processOnCharacteristicWriteOrUpdate(value, characteristic, status, true)
        }
    }

    override fun onBondingStarted(peripheral: BluetoothPeripheral) {
        // Each bonding callback updates bondingState before calling the bonding listener.
        bondingState = EDBondingState.BondingStarted
        bondingListener?.onBondingStarted()
    }

    override fun onBondingSucceeded(peripheral: BluetoothPeripheral) {
        bondingState = EDBondingState.BondingSucceeded
        bondingListener?.onBondingSucceeded()
        // Only after a successful bond is the library core told that this device is connected.
        EDLibCoreAccessor.onDeviceConnected(this.libCore, this)
    }

    override fun onBondingFailed(peripheral: BluetoothPeripheral) {
        // The bondingState setter disconnects on BondingFailed before the listener hears of the
        // failure.
        bondingState = EDBondingState.BondingFailed
        bondingListener?.onBondingFailed()
    }

    override fun onBondLost(peripheral: BluetoothPeripheral) {
        bondingState = EDBondingState.BondingLost
        bondingListener?.onBondLost()
    }

    override fun onReadRemoteRssi(peripheral: BluetoothPeripheral, rssi: Int, status: GattStatus) {
        // Goes through the rssi setter, which emits changes and restarts polling if no run is
        // active.
        this.rssi = rssi
    }

    override fun onMtuChanged(peripheral: BluetoothPeripheral, mtu: Int, status: GattStatus) {
        Log.e("EDDevice", "MTU is now $mtu")
        // Goes through the mtu setter, so a negotiated value is saved, sent to listeners and used
        // to derive extended MTU support.
        this.mtu = mtu
    }

    override fun onPhyUpdate(peripheral: BluetoothPeripheral, txPhy: PhyType, rxPhy: PhyType, status: GattStatus) {
        // PHY and connection-parameter updates are only logged.
        val message = String.format("%s PHY update : %d %d %d", peripheral.getName(context), txPhy.value, rxPhy.value, status.value)
        Log.d("EDDevice", message)
    }

    override fun onConnectionUpdated(peripheral: BluetoothPeripheral, interval: Int, latency: Int, timeout: Int, status: GattStatus) {
        val message = String.format("%s Connection update : %d %d %d %d", peripheral.getName(context), interval, latency, timeout, status.value)
        Log.d("EDDevice", message)

    }

    /**
     * Same effect as setupNotifyCharacteristics, but for a given peripheral and type instead of
     * the stored ones.
     */
    private fun setupNotifyCharacteristicsForType(peripheral: BluetoothPeripheral, type: EDBLEDeviceType) {
        // Set Eko's notification characteristics per the device type.

        enableFilterModeNotifications()

        // Subscribe to notifications
        type.notifyCharacteristics.forEach { pair ->
            val notifyCharUUID = pair.first
            val notifyServiceUUID = pair.second
            Log.i("EDDevice", "subscribing to notifications on $notifyCharUUID")
            peripheral.getCharacteristic(notifyServiceUUID, notifyCharUUID)?.let { characteristic ->
                peripheral.safeSetNotify(characteristic, true)
            }

        }
    }

    /**
     * Logs ADPCM statistics every 2 s and reschedules itself only while connected, not in OTA, and
     * with a manager present. Once any of these fails, the loop stops for good.
     */
    internal fun startADPCMStatsLogger() {
        handler.postDelayed({
            if (!isInOTA && connectionState == EDLibCoreConnectionState.Connected) {
                adpcmManager?.let {
                    Log.d("EDDevice", "ADPCM stats: ${it.getStats()}")
                    startADPCMStatsLogger()
                }
            }
        }, 2000L)
    }

    /**
     * Cuts a raw value into ADPCM packets for the manager and passes each one to the optional
     * result callback.
     */
    protected open fun processADPCM(
        value: ByteArray,
        result: ((packet: ADPCMPacket) -> Unit)? = null
    ) {
        // Once per MTU change (the mtu setter clears the flag 3 s later), the size of the next
        // value, even an empty one, is recorded as the ADPCM payload size.
        if (!sentADPCMPayloadSize) {
            adpcmPayloadSize = value.size
            sentADPCMPayloadSize = true
        }
        // A value from the Bluetooth layer may hold several packets. The code below
        // breaks it into smaller (or equal) packets of the manager's packet length.

        if (value.isEmpty()) {
            return
        }
        adpcmManager?.let { adpcmManager ->
            val packetLength = adpcmManager.packetLength
            // Splitting needs both the value and the manager's packet length to be at least
            // MINIMUM_BYTES. A shorter value goes to the device audio streamer as an audio request
            // instead, and nothing happens without a manager.
            if (value.size >= ADPCMPacket.MINIMUM_BYTES && packetLength >= ADPCMPacket.MINIMUM_BYTES) {
                var index = 0

                // Splitting the value into packets of the desired packet length
                while (true) {
                    // The loop runs while a whole packet fits. With packetLength 20 and a 45-byte
                    // value, packets start at 0 and 20; then 40 + 19 = 59 is not below 45, so the
                    // last 5 bytes are not passed on.
                    if (!(index + packetLength - 1 < value.size)) break
                    val packet = ADPCMPacket(value.copyOfRange(index, index + packetLength))
                    // The manager is read again for each packet, so splitting stops if it was
                    // cleared while packets were being delivered.
                    val currentManager = this.adpcmManager ?: break
                    currentManager.receivePacket(packet)

                    result?.invoke(packet)
                    index += packetLength
                }
            } else {
                deviceAudioStreamer?.onAudioRequest(value)
            }
        }
    }

    /**
     * These ADPCMDependent members give the ADPCM code live values from this device. Each getter
     * reads the current field at call time.
     */
    override val ADPCMConnectionState: EDLibCoreConnectionState get() {
        return connectionState
    }

    override val ADPCMSignalQualityListener: EDPeripheralSignalQualityListener? get() {
        return signalQualityListener
    }

    override val ADPCMContext: Context get() {
        return context
    }

    override val ADPCMHandler: Handler get() {
        return this.handler
    }

    override val deviceTypeUsedByADPCM: EDBLEDeviceType get() {
        return type
    }

    override val firmwareVersionUsedByADPCM: String? get() {
        return firmwareVersion
    }

    /**
     * True when the subclass reports at least one ECG channel.
     */
    fun isECGCapable(): Boolean {
        return numberOfECGChannels > 0
    }

    // Audio - start

    fun initializeAudioEngine() {
        // The audio methods below forward to the shared AudioInterface and do not depend on the
        // connection.
        audioInterface.initializeAsync()
    }

    fun startAudio() {
        audioInterface.startAudioAsync()
    }

    fun stopAudio() {
        audioInterface.stopAudioAsync()
    }

    /**
     * Suspends until the audio interface reports whether its stream has started.
     */
    suspend fun isStreamStarted(): Boolean {
        return audioInterface.getIsStreamStartedAsync().await()
    }

    /**
     * Samples are fed on the audio scope only while the app is not feeding its own audio;
     * otherwise they are dropped.
     */
    fun feedAudio(samples: ShortArray) {
        with(audioInterface) {
            audioScope.launch { if (!audioInterface.isFeedingAudioFromClientSync()){
                audioInterface.feedAudioSync(samples)
            }}
        }
    }

    suspend fun setAudioDevice(device: Int) {
        audioInterface.setOboeAudioDeviceAsync(device).await()
    }

    /**
     * Stops streaming from the device and any manual recording, then points the streamer at the
     * file and position before starting playback. Without a streamer only the stops take effect.
     */
    fun streamAudioToConnectedDevice(file: File?, streamIndex: Int = 0) {
        stopStreamingFromDevice()
        if (isRecording) {
            stopRecording(null)
        }
        deviceAudioStreamer?.let {
            it.file = file
            it.seek(streamIndex)
        }
        playToDevice()
    }

    fun stopStreamingAudioToConnectedDevice() {
        deviceAudioStreamer?.stopStreaming()
    }

    // Audio - end

    val isStreamingAudioToConnectedDevice: Boolean
        get() {
            // Compares with PLAYING, so it is false when there is no streamer.
            return deviceAudioStreamer?.playbackState == EkoDeviceAudioStreamer.PlaybackState.PLAYING
        }

    /**
     * Routes setNotify through safeSetNotify, so an exception is logged and the call queued for
     * retry instead of escaping into a BLE callback.
     */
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
     * Runs the action. If it throws, the same action is queued and a retry is scheduled.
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
     * Two seconds later, on the main thread, takes a snapshot of the queue, empties it and runs
     * each action again through safeSetNotify. An action that still throws is queued and scheduled
     * once more, and the snapshot keeps re-queuing from changing the list being walked.
     */
    private fun retrySetNotify() {
        if (setNotifyQueue.isEmpty()) {
            return
        }
        val retryDelayMs = 2000L
        mainImmediateScope.launch {
            delay(retryDelayMs)
            val pending = setNotifyQueue.toList()
            setNotifyQueue.clear()
            pending.forEach { safeSetNotify(it) }
        }
    }

    /**
     * The playback methods below forward to the device audio streamer and do nothing when the
     * subclass has none.
     */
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
     * Returns the argument as given, even when no manager exists to apply it.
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
     * Gives 50 or 60 for the manager's mains frequency, and null when there is no manager or no
     * matching value.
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
        // Any string containing "50" selects 50 Hz and every other string selects 60 Hz, so "50Hz"
        // gives FIFTY and "60 Hz" gives SIXTY.
        val frequency = if (type.contains("50")) MainsFilterFrequency.FIFTY else MainsFilterFrequency.SIXTY
        adpcmManager?.setMainsFilterFrequency(frequency)
    }

    fun setMainsFilterFrequency(type: Int) {
        // Only 50 selects FIFTY; any other number, such as 55, selects SIXTY.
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
        // Returns true at once when already listening, without checking the connection again.
        if (isListening) {
            //already streaming from device, return true
            return true
        }

        Log.e("EDDevice", "ADPCMManager: $adpcmManager and Connected: ${isConnected()}")

        // Needs a manager and a Connected state. Playback to the device is stopped first, because
        // playback and listening are kept apart: streamAudioToConnectedDevice stops listening, and
        // startRecording refuses during playback.
        if (adpcmManager != null && isConnected()) {

            //stop any streaming audio
            if (isStreamingAudioToConnectedDevice) {
                stopStreamingAudioToConnectedDevice()
            }

            isListening = true
            // With an output data point listener, the streaming collector is started again; it
            // sends the codec reset itself when the manager is not rendering. Without a listener,
            // only that reset is sent when needed.
            if (outputDataPointListener != null) {
                startStreamingDataJob()
            } else if (adpcmManager?.isRendering == false) {
                //not rendering, send adpcm reset here.
                Log.d("EDDevice", "* * not rendering, sending codec reset")
                sendAdpcmResetFromAdpcmManager(0)
            } else if(adpcmManager?.isRendering == true) {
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
     * Only cancels the collector and clears the flag. The ADPCM manager keeps receiving packets
     * through processADPCM.
     */
    fun stopStreamingFromDevice() {
        isListening = false
        streamingDataJob?.cancel()
    }

    /**
     * Resets the manager's filters, if there is a manager, and always the shared audio engine.
     */
    internal fun resetFilters() {
        adpcmManager?.resetFilter()
        audioInterface.resetAudioAsync()
    }

    /**
     * Takes effect only while an ADPCM manager exists, and is lost when the manager is destroyed.
     */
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

        // The checks run in order: invalid time, playback to the device, then not listening. Each
        // failure calls one listener method and returns false.
        if (recordingTime <= 0) {
            startRecordingListener?.onInvalidInputTime()
            return false
        } else if (deviceAudioStreamer?.playbackState == EkoDeviceAudioStreamer.PlaybackState.PLAYING) {
            startRecordingListener?.recordedAudioCurrentlyStreamingToDevice()
            return false
        } else if (!isListening) {
            startRecordingListener?.noStreamFromDevice()
            return false
        } else {

            //tell device the recording duration in seconds, minus the prefixed time
            if(!recordingFromDevice) {
                // The device is told the time minus the prefixed part, in whole seconds. A 30 s
                // recording with 5500 ms prefixed gives 30 - 5 = 25, because 5500 / 1000 is
                // integer division. This step is skipped when the device started the recording.
                val deviceRecordingTimeSec =
                    recordingTime - ((adpcmManager?.getPrefixedTime(prefixerSelect) ?: 0L) / 1000)
                writeDeviceRecordingDuration(deviceRecordingTimeSec.toInt())
            }

            //reset body contact state
            onBodyDetected = false

            //start recording
            isRecording = true
            // Gains from an earlier recording are cleared for the new one.
            audioGainsUnfiltered = null
            audioGainsFiltered = null

            // Seconds become milliseconds, so 30 becomes 30000.
            val recordStreamManager = EDRecordStreamManager(context,type, recordingTime * 1000) //convert to ms

            // The manager gets the record manager before the collector starts, so recorded data
            // goes to this recording.
            adpcmManager?.setRecordingManager(recordStreamManager, prefixerSelect)

            // Any earlier collector is cancelled before a new one is launched on the main thread.
            recordStreamJob?.cancel()
            recordStreamJob = mainImmediateScope.launch {
                collectRecordData(recordStreamManager, this@EDDevice, startRecordingListener)
            }

            // Stored last. stopRecording reads it to check and close the files.
            recordManager = recordStreamManager
            return true
        }
    }

    /**
     * recordBleSaveData is stored on the manager before the normal start and stays set even if the
     * start fails. Without a manager it is dropped.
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
     * well. A failed file check returns before isRecording = false, so the recording keeps running
     * and stopRecording can be called again.
     */
    fun stopRecording(stopRecordingListener: EDStopRecordingListener? = null) {
        // Does nothing but report onNoRecordsFound when not recording. The checks below run on the
        // record manager through run.
        if (isRecording) {
            //check for wav file length invalidity
            recordManager?.run {
                if (!isAudioRecordFileValid) {
                    stopRecordingListener?.onWavFileInvalid()
                    return
                }
                //if DUO
                val deviceType = this@EDDevice.type
                // Duo-family devices also need a valid ECG lead 1 file, and DUO_3 also needs valid
                // lead 2 and lead 3 files.
                if (deviceType == EDBLEDeviceType.DUO || deviceType == EDBLEDeviceType.DUO2 || deviceType == EDBLEDeviceType.DUO_1_5 || deviceType == EDBLEDeviceType.DUO_3) {
                    //check ecg lead 1
                    if (!isECGRecordFileValid) {
                        stopRecordingListener?.onWavFileInvalid()
                        return
                    }
                    //if DUO_3
                    if (deviceType == EDBLEDeviceType.DUO_3) {
                        //check both lead 2 & 3 wav files
                        if (!isECGLead2RecordFileValid) {
                            stopRecordingListener?.onWavFileInvalid()
                            return
                        }
                        if (!isECGLead3RecordFileValid) {
                            stopRecordingListener?.onWavFileInvalid()
                            return
                        }
                    }
                }

                // Setting isRecording to false writes the stopped state to the device, unless the
                // device itself stopped it.
                isRecording = false
                recordStreamJob?.cancel()
                recordStreamJob = null

                // Stops the record manager before its files are handed to the listener.
                this.stop()

                stopRecordingListener?.onSuccess(
                    tempAudioRecordingFile,
                    tempECGRecordingFile,
                    tempECGLead2RecordingFile,
                    tempECGLead3RecordingFile,
                    rawAudioRecordingFile,
                    rawEcgRecordingFile,
                    rawEcgLead2RecordingFile,
                    rawEcgLead3RecordingFile,
                    upsampledAudioRecordingFile,
                    tempBleSaveDataFile
                )
                recordManager = null

                return
            }
        }
        // Reached when not recording or when there is no record manager. The success and
        // invalid-file paths return before it.
        stopRecordingListener?.onNoRecordsFound()
    }

    /**
     * Creates the auto record manager once, for PCG. Later calls reuse it until
     * stopCEAutoRecording drops it.
     */
    fun startCEAutoRecording() {
        if (ceAutoRecordManager == null) {
            val manager = EDCEAutoRecordManager(this, AutoRecordingType.typePCG)
            // The collector is started only if an auto record listener is registered at this
            // moment. A manager created without one gets no collector.
            autoRecordListener?.let {
                this.ceAutoRecordJob?.cancel()
                val coroutine = mainImmediateScope.launch {
                    collectCEAutoRecordData(manager, it)
                }
                ceAutoRecordJob = coroutine
            }
            ceAutoRecordManager = manager
        }

        // Every call, even with an existing manager, resets onBodyDetected and starts a new
        // session.
        ceAutoRecordManager?.run {
            Log.d("EDDevice", "AR: starting")
            onBodyDetected = false
            this.startSession()
        }
    }

    /**
     * Stores recordBleSaveData on the ADPCM manager, if one exists, before the normal start.
     */
    fun startCEAutoRecording(
        recordBleSaveData: Boolean = false
    ) {
        adpcmManager?.recordBleSaveData = recordBleSaveData
        startCEAutoRecording()
    }

    /**
     * The manager is dropped after its session stops, so the next start creates a new one and the
     * trigger type reads null in between.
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
        // Callbacks live in the ADPCM manager. They are lost when the manager is destroyed on
        // disconnect, and nothing is added while no manager exists.
        adpcmManager?.streamingDataCallbacks?.add(callback)
    }

    fun removeStreamingDataCallback(callback: EDStreamingDataCallback) {
        // Removal only runs when the manager exists and its list is not empty.
        adpcmManager?.apply {
            if(streamingDataCallbacks.isNotEmpty()) {
                streamingDataCallbacks.remove(callback)
            }
        }
    }

    fun setRecordingCommandCallback(callback: EDRecordingCommandCallback?) {
        recordingCommandCallback = callback
    }

    /**
     * Contact latches onBodyDetected to true; a later false does not clear it.
     */
    fun registerImpedanceOnBody(onBody: Boolean) {
        if (onBody && !onBodyDetected) {
            onBodyDetected = true
        }

        // The reading reaches the auto record manager only for the impedance triggers imp and
        // impHrAndTF.
        if (ceAutoRecordTriggerType == AutoRecordTriggerType.imp || ceAutoRecordTriggerType == AutoRecordTriggerType.impHrAndTF) {
            ceAutoRecordManager?.registerImpedanceOnBody(onBody)
        }
    }

    /**
     * True while the asset manager reports a transfer direction other than none, and false without
     * a manager.
     */
    val isPerformingAssetTransfer: Boolean
        get() {
            return assetManager?.let {
                it.directionTransferring != EDAssetTransferManager.Direction.none
            } ?: false
        }

    val isPerformingOTAUpdate: Boolean
        get() {
            return otaManager?.isOTA ?: false
        }

    /**
     * The answer is cached: null means unknown, so getOTACharacteristic is asked once and the
     * answer kept until a disconnect, a failed connection or a scan or peripheral update sets it
     * again.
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

    /**
     * Types whose subclass does not support OTA are refused with a log. Otherwise a new OTA
     * manager is started and kept, and isPerformingOTAUpdate then reads its isOTA.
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

    //region Properties
    var file: File? = null

    /**
     * Assigned in the last init block, after the first one has run.
     */
    lateinit var deviceInfo: DeviceInfo
        private set

    lateinit var stateManager: EDStateManager
        private set

    /**
     * Starts a send only for a non-empty path while no transfer is running. Nothing happens
     * without an asset manager.
     */
    @Throws(Exception::class)
    fun startAssetTransferSend(assetTransferFile: File) {
        if (!TextUtils.isEmpty(assetTransferFile.path)) {
            if (!isPerformingAssetTransfer) {
                assetManager?.startSend(assetTransferFile)
            }
        }
    }

    /**
     * Decompresses the stream into outputDirectory and sends every file the device's listing does
     * not already contain. The result is true when a send was started and false when a transfer
     * was already running or there was nothing to send.
     */
    fun startBulkAssetTransferSendAsync(
        outputDirectory: String,
        zipInputStream: FileInputStream,
        heartbeat: ((reset: Boolean) -> Unit)? = null): Deferred<Boolean> {

        // Runs on a new IO scope that belongs to no device. Heartbeat calls are posted to a
        // main-thread scope, so the caller's callback runs on the main thread.
        return CoroutineScope(Dispatchers.IO).async {
            val callbackScope = CoroutineScope(Dispatchers.Main.immediate)
            if (!isPerformingAssetTransfer) {
                val path = decompressAsync(
                    outputDirectory,
                    zipInputStream,
                    {
                        // Every decompression heartbeat is passed on as heartbeat(false), whatever
                        // value decompression gives.
                        callbackScope.launch {
                            heartbeat?.let { it(false) }
                        }
                    }
                ).await()

                Log.v(TAG, "using path $path")
                val assets: MutableList<File> = mutableListOf()

                // A directory without a readable file list gives no assets.
                File(path).listFiles()?.run {
                    asIterable<File>()
                        .filter {
                            // Keeps files whose name is absent from fileListing. A null
                            // fileListing keeps them all. Directories pass here, and
                            // Asset.fromFiles skips them.
                            getFileListing() == null || getFileListing()?.contains(it.name) == false
                        }
                        .forEach {
                            assets.add(it)
                        }
                }

                Log.d(TAG, "Asset transfer count: " + assets.size)

                if (assets.isNotEmpty()) {
                    // startSend is called on the main thread, and the result only returns
                    // after it finishes.
                    withContext(Dispatchers.Main.immediate) {
                        assetManager?.startSend(EDAssetTransferManager.Asset.fromFiles(assets))
                    }
                    return@async true
                } else {
                    // heartbeat(true) tells the caller that nothing was sent.
                    callbackScope.launch {
                        heartbeat?.let { it(true) }
                    }
                }
            }
            false
        }
    }

    /**
     * Sends the regular files of the directory that the device's listing does not contain yet. A
     * retry skips the busy check, so a transfer already marked as running can be started again.
     */
    private fun startBulkAssetTransferSend(
    file: File,
    isRetrying: Boolean = false,
        ): Boolean {
        if (!isPerformingAssetTransfer || isRetrying) {
            Log.v(TAG, "using path $file")
            val assets = EDAssetTransferManager.Asset.fromFiles(file.listFiles()
                ?.filter {
                    it.isFile &&
                        (getFileListing() == null || getFileListing()?.contains(it.name) == false)
            } ?: listOf())

            Log.d(TAG, "Bulk: Asset transfer count: " + assets.size)

            if (assets.isNotEmpty()) {
                assetManager?.startSend(assets)
                return true
            }
        }
        // With nothing to send, or while busy and not retrying, the asset manager's UI is stopped
        // and false returned.
        assetManager?.stopUI()
        return false
    }

    /**
     * Remembers the directory in file, so startBulkAssetTransferSend(isRetrying) can send it again
     * later.
     */
    fun startBulkAssetTransferSend(path: String): Boolean {
        this.file = File(path)
        return startBulkAssetTransferSend(File(path))
    }

    /**
     * Sends the remembered directory again. Without one it returns false.
     */
    fun startBulkAssetTransferSend(isRetrying: Boolean = false): Boolean {
        return file?.run {
            startBulkAssetTransferSend(this, isRetrying)
        } ?: false
    }

    @Throws(FileNotFoundException::class)
    fun startAssetTransferReceive(assetTransferFile: File) {
        if (!TextUtils.isEmpty(assetTransferFile.path)) {
            if (!isPerformingAssetTransfer) {
                assetManager?.startReceive(assetTransferFile)
            }
        }
    }

    fun startAssetTransferList(assetTransferFile: File) {
        if (!TextUtils.isEmpty(assetTransferFile.path)) {
            if (!isPerformingAssetTransfer) {
                assetManager?.startListFiles(assetTransferFile)
            }
        }
    }

    /**
     * CRC calculation and debug-log retrieval only start while no transfer is running.
     */
    fun startCrc32Calculation() {
        if (!isPerformingAssetTransfer) {
            assetManager?.startCrcCalculation()
        }
    }

    fun startGetDebugLog() {
        if (!isPerformingAssetTransfer) {
            assetManager?.startGetDebugLog()
        }
    }

    /**
     * Starts OTA only for a non-empty path and when no OTA update is already running.
     */
    fun startOTAUpdate(updateFilePath: File) {
        if (!TextUtils.isEmpty(updateFilePath.absolutePath)) {
            if (!isPerformingOTAUpdate) {
                doOTAUpdate(updateFilePath)
            }
        }
    }

    /**
     * Both values go to the asset manager and are dropped when there is none.
     */
    fun setExpectedCrc32(
        expectedCrc: String?,
        crc32MismatchAction: ((errorCount: Int, message: String) -> Unit)?
    ) {
        assetManager?.expectedCrc32 = expectedCrc
        assetManager?.crc32MismatchAction = crc32MismatchAction
    }

    /**
     * False without an asset manager.
     */
    fun getIsCrc32BeingCheckedAfterTransfer(): Boolean {
        assetManager?.let {
            return it.isCrc32BeingCheckedAfterTransfer
        }
        return false
    }

    /**
     * Packs the raw value and the UUIDs and instance ids of the characteristic and its service
     * into a Bundle, then broadcasts it through the context. The CORE2 and DUO_3 families, normal
     * or DFU, use one action, and every other type uses the other.
     */
    protected fun bootloaderCharacteristicChanged(
        value: ByteArray,
        characteristic: BluetoothGattCharacteristic
    ) {
        Log.i(TAG, "- - - bootloader characteristic changed with value of length ${value.size}")

        val extras = Bundle()
        extras.putByteArray(
            "EXTRA_BYTE_VALUE",
            value
        )
        extras.putString("EXTRA_BYTE_UUID_VALUE", characteristic.uuid.toString())
        extras.putInt("EXTRA_BYTE_INSTANCE_VALUE", characteristic.instanceId)
        extras.putString(
            "EXTRA_BYTE_SERVICE_UUID_VALUE",
            characteristic.service.uuid.toString()
        )
        extras.putInt(
            "EXTRA_BYTE_SERVICE_INSTANCE_VALUE",
            characteristic.service.instanceId
        )

        var i: Intent? = null

        if (type == EDBLEDeviceType.CORE2 ||
            type == EDBLEDeviceType.CORE2_DFU ||
            type == EDBLEDeviceType.DUO_3 ||
            type == EDBLEDeviceType.DUO_3_DFU
        ) {
            i = Intent("ACTION_OTA_DATA_AVAILABLE_V1")
        } else {
            i = Intent("com.cysmart.bluetooth.le.ACTION_OTA_DATA_AVAILABLE")
        }

        i.putExtras(extras)
        context.sendBroadcast(i)
    }

    /**
     * Decides whether the ANC state needs saving and restoring around an operation. Devices
     * without ANC and DUO_3 return false.
     */
    fun shouldCaptureAndRecoverANCState(): Boolean {
        // Devices without active noise cancellation have no ANC state to save/restore.
        if (!isActiveNoiseCancellationAvailable) return false

        // CORE 2.0 running firmware older than 1.6.0 needs its ANC state captured and recovered
        val coreNewFirmware =
            firmwareVersion?.let { it ->
                StringUtil.isFirmwareNewerOrEqual(
                    it,
                    EDCore2Device.CORE2_FW_1_6_0
                )
            }
            ?: false

        // Do not record ANC state on DUO 3.0
        if (type == EDBLEDeviceType.DUO_3) return false

        // Any type other than CORE2 gives true. A CORE2 gives true only when
        // isFirmwareNewerOrEqual is false for its firmware against CORE2_FW_1_6_0, or when the
        // firmware is unknown, because a null version makes coreNewFirmware false.
        return type != EDBLEDeviceType.CORE2 || type == EDBLEDeviceType.CORE2 && !coreNewFirmware
    }
    //endregion

    // region ADPC
    private val signalQualityListener: EDPeripheralSignalQualityListener? get() = libCore.signalQualityListener
    /**
     * These getters read the listener from the library core on every access, so a listener
     * registered or removed there takes effect at once.
     */
    private val peripheralConnectListener: EDPeripheralConnectListener? get() = libCore.connectListener
    private val mtuSizeListener: EDMTUSizeListener? get() = libCore.mtuSizeListener
    internal val outputDataPointListener: EDPeripheralOutputDataPointListener? get() = libCore.outputDataPointListener
    private val otaUpdateListener: EDOTAUpdateListener? get() = libCore.otaUpdateListener
    private val batteryLevelListener: EDPeripheralBatteryLevelListener? get() = libCore.batteryLevelListener
    private val volumeLevelListener: EDPeripheralVolumeListener? get() = libCore.volumeLevelListener
    private val bondingListener: EDPeripheralBondingListener? get() = libCore.deviceBondingListener
    private val autoRecordListener: EDAutoRecordManagerListener? get() = libCore.autoRecordListener
    private val connectionStateListeners: ArrayList<EDConnectionStateListener> get() = libCore.connectionStateListeners
    protected val deviceInfoListeners: ArrayList<EDPeripheralDeviceInfoListener> get() = libCore.deviceInfoListeners
    protected val filterModeListeners: ArrayList<EDPeripheralFilterModeListener> get() = libCore.filterModeListeners
    private val adpcmPayloadSizeListener: EDADPCMPayloadSizeListener? get() = libCore.adpcmPayloadSizeListener

    /**
     * Does nothing without a manager, since streamingDataFlow is null then. Otherwise it sends the
     * codec reset if the manager is not rendering, replaces any earlier collector and collects the
     * manager's streaming data on the main thread.
     */
    private fun startStreamingDataJob() {
        streamingDataFlow?.let {
            if (adpcmManager?.isRendering == false) {
                Log.d(TAG, "* * not rendering, sending codec reset")
                sendAdpcmResetFromAdpcmManager(0)
            } else if (adpcmManager?.isRendering == true) {
                Log.d(TAG, "* * already rendering, not sending codec reset")
            }

            streamingDataJob?.cancel()

            streamingDataJob = mainImmediateScope.launch {
                collectStreamingData(it, this@EDDevice)  }
        }
    }

    /**
     * Always the non-null connectionState; the nullable return type only widens it.
     */
    fun getCurrentConnectionState(): EDLibCore.EDLibCoreConnectionState? {
        return connectionState
    }

    // endregion

    interface Operator
    {
        operator fun invoke(device: EDDevice) :Unit
    }

    interface Result
    {
        fun success(device: EDDevice) :Unit
        fun failure(exception : Throwable) :Unit
    }

    /**
     * Runnable that tracks whether it has been started and whether it has finished.
     */
    abstract inner class FlaggedRunnable : Runnable {
        /**
         * The rssi setter reads these two flags to decide whether to start RssiRunnable again.
         */
        var finished = false
        var started = false
    }

    /**
     * The when covers every device type. DUO_1_5 and DUO2 share one peripheral type, and UNKNOWN
     * maps to noPeripheralPaired.
     */
    fun getPeripheralType(): EDLibCore.PeripheralType {
        return when(type) {

            EDBLEDeviceType.CORE2_DFU -> EDLibCore.PeripheralType.EkoCore2DFU
            EDBLEDeviceType.DUO_1_5_DFU -> EDLibCore.PeripheralType.EkoDuo1_5_DFU
            EDBLEDeviceType.DUO_3_DFU -> EDLibCore.PeripheralType.EkoDuo3_DFU

            EDBLEDeviceType.CORE -> EDLibCore.PeripheralType.EkoCore
            EDBLEDeviceType.DUO -> EDLibCore.PeripheralType.EkoDuo
            EDBLEDeviceType.UNKNOWN -> EDLibCore.PeripheralType.noPeripheralPaired
            EDBLEDeviceType.CORE2 -> EDLibCore.PeripheralType.EkoCore2
            EDBLEDeviceType.DUO_1_5, EDBLEDeviceType.DUO2 -> EDLibCore.PeripheralType.EkoDuo1_5
            EDBLEDeviceType.DUO_3 -> EDLibCore.PeripheralType.EkoDuo3
        }
    }

    /**
     * Use this method to obtain an instance of EDBLEDevice.
     * Returns null if the name or the address of this device is unknown.
     */
    fun getBleDevice() : EDBLEDevice? {
        // Needs both name and address. The name comes from the getter, so a CORE2 with an OTA
        // characteristic carries the update suffix.
        name?.let { deviceName ->
            address?.let { deviceAddress ->
               return EDBLEDevice(
                    name = deviceName,
                    address = deviceAddress,
                    typeInt = type.intValue,
                    rssi = rssi,
                    device = this)
            }
        }
        return null
    }

    /**
     * Duo specific filter mode setter.
     */
    fun setDuoFilterMode(filterMode: EDLibCore.EDDuoFilterMode) {
        // Converts the Duo mode to the shared enum and sends it through the subclass's
        // setDeviceFilterMode.
        setDeviceFilterMode(filterMode = EDFilterMode.filterModeFromDuoFilterMode(filterMode))
    }

    /**
     * Duo specific filter mode getter.
     */
    fun getDuoFilterMode(): EDLibCore.EDDuoFilterMode {
        // Reads the cached filterMode, which starts as EDFilterModeNotReportedOrApplicable until a mode is recorded.
        return EDFilterMode.duoFilterModeFromFilterMode(filterMode)
    }

    /**
     * Core 2 specific filter mode setter.
     */
    fun setCore2FilterMode(filterMode: EDLibCore.EDCore2FilterMode) {
        // Converts the Core 2 mode to the shared enum and sends it through the subclass's
        // setDeviceFilterMode.
        setDeviceFilterMode(filterMode = EDFilterMode.filterModeFromCore2FilterMode(filterMode))
    }

    /**
     * Core 2 specific filter mode getter.
     */
    fun getCore2FilterMode(): EDLibCore.EDCore2FilterMode {
        // Converts the cached filterMode back to the Core 2 enum.
        return EDFilterMode.core2FilterModeFromFilterMode(filterMode)
    }

    /**
     * Use this method to obtain an instance of EDPeripheral based on this device.
     * Will return null if no EDBLEDevice can be built for this device.
     */
    fun getCurrentConnectedDevice(): EDPeripheral? {
        // Wraps getBleDevice, so it is null under the same conditions.
        getBleDevice()?.let {
            return EDPeripheral(device = it)
        }
        return null
    }

    abstract fun canSetBacklight(): Boolean

    abstract fun disableFilterModeNotifications()

    abstract fun enableFilterModeNotifications()

    /**
     * Called once per connection by handleConnected. Returning null leaves streaming, recording
     * and the ADPCM features off.
     */
    protected open fun getADPCMManager(): ADPCMManager? = null

    /**
     * Read once by the lazy assetManager. Null there disables every asset transfer call for the
     * life of the object.
     */
    internal open val assetTransferCharacteristic: BluetoothGattCharacteristic?
        get() = null

    internal open val debugDataCharacteristic: BluetoothGattCharacteristic?
        get() = null

    abstract val deviceFilterModes: Set<EDFilterMode>

    abstract val maxVolume: Int

    abstract val minVolume: Int

    /**
     * Used by isECGCapable; any value above 0 makes processConnected draw the reference pulse.
     */
    abstract val numberOfECGChannels: Int

    /**
     * Drives isInOTA, the name suffix for CORE2 and hasOtaCharacteristic after service discovery.
     */
    protected open fun getOTACharacteristic(): BluetoothGattCharacteristic? = null

    abstract val supportedFilterModeStrings: List<String>

    abstract val supportedFilterModes: List<EDFilterMode>

    abstract val type: EDBLEDeviceType

    abstract val isAccelerometerAvailable: Boolean

    abstract val isActiveNoiseCancellationAvailable: Boolean

    abstract val isActiveNoiseCancellationOn: Boolean

    abstract val isDeviceCustomNameAvailable: Boolean

    abstract val isECGEnableAvailable: Boolean

    abstract val isECGEnableOn: Boolean

    /**
     * When true, the firmware setter takes the version from the device name after "v".
     */
    abstract val isFirmwareVersionInDeviceName: Boolean

    /**
     * When true, processConnected turns the ADPCM manager's own heart-rate calculation off.
     */
    abstract val isHeartRateAvailable: Boolean

    abstract val isImpedanceAvailable: Boolean

    abstract val isSetupComplete: Boolean

    abstract val isSetupCompleteAvailable: Boolean

    abstract val isTouchAvailable: Boolean

    abstract val isTouchOn: Boolean

    /**
     * The first step of processConnected, run before Connected is reported.
     */
    abstract fun processAdditionalConnected()

    /**
     * Receives every successful characteristic update and write before the base class handles the
     * standard characteristics.
     */
    abstract fun processOnCharacteristicWriteOrUpdate(
        value: ByteArray,
        characteristic: BluetoothGattCharacteristic,
        status: GattStatus,
        readOrWrite: Boolean
    )

    abstract fun readDeviceInfo()

    /**
     * Empty by default, so the codec resets sent here only reach a device whose subclass overrides
     * it.
     */
    override fun sendAdpcmResetFromAdpcmManager(sequenceNumber: Byte) {}

    abstract fun setAnalysisStatus(analysisStatus: EDAnalysisStatus): Boolean

    abstract fun setBacklightValue(value: EDBacklightSetting)

    abstract fun setDeviceCommonName(newName: String): Boolean

    abstract fun setDeviceFilterMode(filterMode: EDFilterMode)

    abstract fun setMaximumAudioPayload(size: Int): Boolean

    abstract fun setSetupComplete()

    abstract fun setVolume(volumeLevel: Int)

    abstract fun supportsAssetTransfer(): Boolean

    /**
     * When true, handleConnected waits for the first known charging status.
     */
    abstract fun supportsChargerConnected(): Boolean

    /**
     * Checked by doOTAUpdate before an OTA manager is created.
     */
    abstract fun supportsOTA(): Boolean

    abstract fun turnOffActiveNoiseCancellation()

    abstract fun turnOffECGEnable()

    abstract fun turnOffTouch()

    abstract fun turnOnActiveNoiseCancellation()

    abstract fun turnOnECGEnable()

    abstract fun turnOnTouch()

    /**
     * The default write fails, so writeADPCM returns false unless a subclass overrides it.
     */
    protected open fun writeADPCMInternal(packet: ByteArray): Boolean {
        return false
    }

    /**
     * The default does nothing and returns false, so startRecording's duration message only
     * reaches devices whose subclass overrides it.
     */
    protected open fun writeDeviceRecordingDuration(recordingTime: Int): Boolean {
        return false
    }

    open fun writeDeviceRecordingState(state: RecordingState): Boolean {
        return false
    }

    /**
     * Called from the isRecording setter for changes made on the app side. The default does
     * nothing and returns false.
     */
    protected open fun writeDeviceRecordingState(recordingStarted: Boolean): Boolean {
        return false
    }

    abstract fun writeSetupComplete(setupComplete: Boolean): Boolean

    /**
     * Initializers run in source order. This block comes after all the property initializers above
     * and before libCore's delegate and the block that sets deviceInfo and stateManager.
     */
    init {
        // Feeds PCG signal quality to the auto record manager unless it is triggered by impedance
        signalQualityReceiver = SignalQualityReceiver { type, signalQuality, _ ->
            if (type == DataType.PCG && ceAutoRecordTriggerType != AutoRecordTriggerType.imp) {
                // Only PCG quality is forwarded, and not while the auto record trigger is imp.
                // Heart-rate availability is sent as good or bad heart-rate quality, and without
                // an auto record manager the readings are dropped.
                ceAutoRecordManager?.registerSignalQuality(
                    signalQuality.rawValue.toFloat(),
                    if (getStreamingData()?.heartRateAvailable == true) EDCEAutoRecordManager.HR_SQI_GOOD else EDCEAutoRecordManager.HR_SQI_BAD
                )
            }
        }
        abstractInit()
        // A synchronized list, because failed notify calls may be queued from BLE callback threads
        // while the retry drains the queue on the main thread.
        setNotifyQueue = Collections.synchronizedList(ArrayList())
    }

    /**
     * Fetched on first use with the context, which must still be alive at that moment.
     */
    val libCore: EDLibCore by lazy { EDLibCore.getInstance(context) }

    /**
     * Assigned last, so code run from the first init block, abstractInit and the setters it calls,
     * must not use deviceInfo or stateManager.
     */
    init {
        deviceInfo = DeviceInfo()
        stateManager = EDStateManager()
    }
}
