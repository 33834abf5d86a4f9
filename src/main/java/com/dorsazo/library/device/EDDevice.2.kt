package com.dorsazo.library.device

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.AudioInterface
import com.dorsazo.library.EDAssetTransferManager
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.EDRecordStreamManager
import com.dorsazo.library.adpcm.ADPCMDependent
import com.dorsazo.library.adpcm.AccelerometerData
import com.dorsazo.library.adpcm.EkoDeviceAudioStreamer
import com.dorsazo.library.device.enums.EDBacklightSetting
import com.dorsazo.library.device.enums.EDBondingState
import com.dorsazo.library.device.enums.EDFilterMode
import com.dorsazo.library.models.CEAutoRecordData
import com.dorsazo.library.models.DeviceInfo
import com.dorsazo.library.models.DeviceTime
import com.dorsazo.library.models.RecordData
import com.dorsazo.library.models.RecordingCommand
import com.dorsazo.library.models.RecordingState
import com.dorsazo.library.ota.EDOTAManager
import com.dorsazo.library.utils.AutoRecordTriggerType
import com.dorsazo.library.utils.EDCEAutoRecordManager
import com.pelbefen.filter.DataType
import com.welie.blessed.BluetoothCentralManager
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.UByte
import kotlin.UShort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.flow.StateFlow

/**
 * Base for a connected device. Each subclass gets a BLE callback, an IO scope and a main-thread
 * scope, and one flow per device property.
 */
abstract class EDDevice(context: Context, protected var _peripheral: BluetoothPeripheral?) :
    BluetoothPeripheralCallback(), ADPCMDependent, Serializable {

    private var ceAutoRecordManager: EDCEAutoRecordManager? = null

    protected var _previousPeripheral: BluetoothPeripheral? = null

    internal val central: BluetoothCentralManager
        get() = getCentral()

    fun getCentral(): BluetoothCentralManager {
        // Throws rather than returning null, so every caller of central fails fast if EDLibCore
        // was not initialized.
        return EDLibCore.getBluetoothCentralManager(context)
            ?: throw IllegalStateException("Illegal BluetoothCentralManager state - EDLibCore has not been initialized")
    }

    internal val peripheral: BluetoothPeripheral?
        get() = getPeripheral()

    fun getPeripheral(): BluetoothPeripheral? {
        return _peripheral
    }

    internal var adpcmManager: ADPCMManager? = null
        set(value) {
            // The field is stored before the streaming job is started or cancelled, so the job
            // always sees the new manager.
            field = value
            if (value == null) {
                // Clearing the manager also stops the streaming job, so nothing keeps reading from
                // a destroyed manager.
                streamingDataJob?.cancel(CancellationException("ADPCM manager destroyed"))
                streamingDataJob = null
                return
            }
            startStreamingDataJob()
        }

    /**
     * Held weakly so a device object does not keep an Activity or other short-lived Context from
     * being collected.
     */
    private val contextReference: WeakReference<Context> = WeakReference(context)

    internal val context: Context
        get() = getContext()

    /**
     * Each scope has its own Job, so cancelling IO work does not cancel main-thread work, and the
     * reverse.
     */
    protected val scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.IO)

    /**
     * With Main.immediate, code already on the main thread runs at once instead of being
     * re-posted.
     */
    protected val mainImmediateScope: CoroutineScope = CoroutineScope(Job() + Dispatchers.Main.immediate)

    /**
     * Uses the main looper, so the RSSI runnable always runs on the main thread.
     */
    protected val handler: Handler = Handler(Looper.getMainLooper())

    val bleDispatcher: HandlerDispatcher
        get() = libCore.bluetoothCentralDispatcher

    protected var connectionTimer: CountDownTimer? = null

    protected var backgroundConnectionTimer: CountDownTimer? = null

    internal open var backgroundConnectionTimeMillis: Long = 0L

    protected var hasOtaCharacteristic: Boolean? = null

    protected var updateUtc: Boolean = true

    var shouldPerformCrc32Calculation: Boolean = false

    protected val audioInterface: AudioInterface
        get() = AudioInterface.getInstance()

    /**
     * With no ADPCM manager, reads return false and writes are dropped.
     */
    private var suppressEcg: Boolean
        get() = adpcmManager?.suppressEcg ?: false
        set(value) {
            adpcmManager?.suppressEcg = value
        }

    protected var recordManager: EDRecordStreamManager? = null

    val recordDataFlow: StateFlow<RecordData>?
        get() = recordManager?.recordDataFlow

    val ceAutoRecordTriggerType: AutoRecordTriggerType?
        get() = ceAutoRecordManager?.triggerType

    val ceAutoRecordDataFlow: StateFlow<CEAutoRecordData?>?
        get() = ceAutoRecordManager?.ceAutoRecordDataFlow

    protected var deviceAudioStreamer: EkoDeviceAudioStreamer? = null

    protected var otaManager: EDOTAManager? = null

    /**
     * Evaluated once only. If the asset transfer characteristic is still null on first access,
     * this stays null for the life of the object.
     */
    protected val assetManager: EDAssetTransferManager? by lazy {
        assetTransferCharacteristic?.let { EDAssetTransferManager(this) }
    }

    var onBodyDetected: Boolean = false
        private set

    var audioGainsUnfiltered: List<Double>? = null
        private set

    private val _signalQualityFlow: EDStateFlow<EDLibCore.EDSignalQuality> = EDStateFlow()
    private val signalQualityFlow: StateFlow<EDLibCore.EDSignalQuality> = _signalQualityFlow.asStateFlow()

    private val _rssiFlow: EDStateFlow<Int> = EDStateFlow()
    private val rssiFlow: StateFlow<Int> = _rssiFlow.asStateFlow()

    private val _nameFlow: EDStateFlow<String> = EDStateFlow()
    private val nameFlow: StateFlow<String> = _nameFlow.asStateFlow()

    private val _addressFlow: EDStateFlow<String> = EDStateFlow()
    private val addressFlow: StateFlow<String> = _addressFlow.asStateFlow()

    private val _connectionStateFlow: EDStateFlow<EDLibCore.EDLibCoreConnectionState> = EDStateFlow()
    private val connectionStateFlow: StateFlow<EDLibCore.EDLibCoreConnectionState> = _connectionStateFlow.asStateFlow()

    private val _mtuFlow: EDStateFlow<Int> = EDStateFlow()
    private val mtuFlow: StateFlow<Int> = _mtuFlow.asStateFlow()

    private val _extendedMtuSupportedFlow: EDStateFlow<Boolean> = EDStateFlow()
    private val extendedMTUSupportedFlow: StateFlow<Boolean> = _extendedMtuSupportedFlow.asStateFlow()

    private val _pairedFlow: EDStateFlow<Boolean> = EDStateFlow()
    private val pairedFlow: StateFlow<Boolean> = _pairedFlow.asStateFlow()

    private val _bondingStateFlow: EDStateFlow<EDBondingState> = EDStateFlow()
    private val bondingStateFlow: StateFlow<EDBondingState> = _bondingStateFlow.asStateFlow()

    private val _servicesDiscoveredStateFlow: EDStateFlow<Boolean> = EDStateFlow()
    private val servicesDiscoveredStateFlow: StateFlow<Boolean> = _servicesDiscoveredStateFlow.asStateFlow()

    private val _volumeLevelFlow: EDStateFlow<Volume?> = EDStateFlow()
    private val volumeLevelFlow: StateFlow<Volume?> = _volumeLevelFlow.asStateFlow()

    private val _batteryLevelFlow: EDStateFlow<Int> = EDStateFlow()
    private val batteryLevelFlow: StateFlow<Int> = _batteryLevelFlow.asStateFlow()

    private val _commonNameFlow: EDStateFlow<String> = EDStateFlow()
    /**
     * The backing flow never holds null, but it is exposed as nullable.
     */
    private val commonNameFlow: StateFlow<String?> = _commonNameFlow.asStateFlow()

    private val _firmwareVersionFlow: EDStateFlow<String> = EDStateFlow()
    private val firmwareVersionFlow: StateFlow<String?> = _firmwareVersionFlow.asStateFlow()

    private val _utcTimeFlow: EDStateFlow<DeviceTime?> = EDStateFlow()
    private val utcTimeFlow: StateFlow<DeviceTime?> = _utcTimeFlow.asStateFlow()

    private val _filterModeFlow: EDStateFlow<EDFilterMode> = EDStateFlow()
    private val filterModeFlow: StateFlow<EDFilterMode> = _filterModeFlow.asStateFlow()

    private val _recordingStateFlow: EDStateFlow<RecordingState> = EDStateFlow()
    private val recordingStateFlow: StateFlow<RecordingState> = _recordingStateFlow.asStateFlow()

    private val _recordingDurationFlow: EDStateFlow<Int?> = EDStateFlow()
    private val recordingDurationFlow: StateFlow<Int?> = _recordingDurationFlow.asStateFlow()

    private val _ancEnabledFlow: EDStateFlow<Boolean?> = EDStateFlow()
    val ancEnabledFlow: StateFlow<Boolean?> = _ancEnabledFlow.asStateFlow()

    private val _touchEnabledFlow: EDStateFlow<Boolean?> = EDStateFlow()
    val touchEnabledFlow: StateFlow<Boolean?> = _touchEnabledFlow.asStateFlow()

    private val _ecgEnableOnFlow: EDStateFlow<Boolean?> = EDStateFlow()
    val ecgEnableOnFlow: StateFlow<Boolean?> = _ecgEnableOnFlow.asStateFlow()

    private val _setupCompleteFlow: EDStateFlow<Boolean?> = EDStateFlow()
    val setupCompleteFlow: StateFlow<Boolean?> = _setupCompleteFlow.asStateFlow()

    private val _chargingStatusFlow: EDStateFlow<EDLibCore.EDChargingStatus?> = EDStateFlow()
    private val chargingStatusFlow: StateFlow<EDLibCore.EDChargingStatus?> = _chargingStatusFlow.asStateFlow()

    private val _adpcmPayloadSizeFlow: EDStateFlow<Int?> = EDStateFlow()
    private val adpcmPayloadSizeFlow: StateFlow<Int?> = _adpcmPayloadSizeFlow.asStateFlow()

    private val _deviceInfoFieldFlow: EDStateFlow<DeviceInfoField> = EDStateFlow()
    private val deviceInfoFieldFlow: StateFlow<DeviceInfoField> = _deviceInfoFieldFlow.asStateFlow()

    private val _otaStatusFlow: EDStateFlow<EDOTAManager.EDOTAManagerStatus?> = EDStateFlow()
    private val otaStatusFlow: StateFlow<EDOTAManager.EDOTAManagerStatus?> = _otaStatusFlow.asStateFlow()

    private val _assetTransferStatusFlow: EDStateFlow<EDAssetTransferManager.EDAssetTransferManagerStatus?> = EDStateFlow()
    private val assetTransferStatusFlow: StateFlow<EDAssetTransferManager.EDAssetTransferManagerStatus?> = _assetTransferStatusFlow.asStateFlow()

    private val _crcCalculationStatusFlow: EDStateFlow<EDAssetTransferManager.CrcCalculationState?> = EDStateFlow()
    private val crcCalculationStatusFlow: StateFlow<EDAssetTransferManager.CrcCalculationState?> = _crcCalculationStatusFlow.asStateFlow()

    private val _recordingCommandFlow: EDStateFlow<RecordingCommand?> = EDStateFlow()
    private val recordingCommandFlow: StateFlow<RecordingCommand?> = _recordingCommandFlow.asStateFlow()

    private val _accelerometerDataFlow: EDStateFlow<AccelerometerData?> = EDStateFlow()
    private val accelerometerDataFlow: StateFlow<AccelerometerData?> = _accelerometerDataFlow.asStateFlow()

    private val _impedanceDataFlow: EDStateFlow<UShort?> = EDStateFlow()
    private val impedanceDataFlow: StateFlow<UShort?> = _impedanceDataFlow.asStateFlow()

    private val _heartRateFlow: EDStateFlow<UByte?> = EDStateFlow()
    private val heartRateFlow: StateFlow<UByte?> = _heartRateFlow.asStateFlow()

    private val _analysisStatusFlow: EDStateFlow<EDAnalysisStatus?> = EDStateFlow()
    private val analysisStatusFlow: StateFlow<EDAnalysisStatus?> = _analysisStatusFlow.asStateFlow()

    private val _maximumAudioPayloadFlow = EDStateFlow<Int?>()
    private val maximumAudioPayloadFlow = _maximumAudioPayloadFlow.asStateFlow()

    private val _readyForOTACheckFlow = EDStateFlow<Boolean>()
    private val readyForOTACheckFlow = _readyForOTACheckFlow.asStateFlow()

    private val _backlightFlow = EDStateFlow<EDBacklightSetting?>()
    private val backlightFlow = _backlightFlow.asStateFlow()

    init {
        // Reads the remote RSSI once, two seconds after start() is called
        rssiRunnable = object : FlaggedRunnable() {
            // Runs once per start() call and is not re-posted.
            override fun run() {
                // Marked finished before the read is issued, so a later start() can re-arm it
                // right away.
                finished = true
                _peripheral?.readRemoteRssi()
            }

            fun start() {
                started = true
                finished = false
                // The RSSI read happens two seconds after start(), not at once.
                handler.postDelayed(this, 2000L)
            }
        }
        signalQuality = EDLibCore.EDSignalQuality.EDSignalQualityUnknown
        connectionState = EDLibCore.EDLibCoreConnectionState.NotConnected
    }

    /**
     * The initializers and init blocks run in file order. This value is set after the first init
     * block and before the second.
     */
    protected var mtu: Int = 23

    init {
        useExtendedMtuWhenSupported = true
        bondingState = EDBondingState.BondingNotStarted
        typeShadow = EDBLEDeviceType.UNKNOWN
        lastVolumeLevel = -1
        volumeLevel = -1
        quickRecordActivationNanoTime = -1L
        quickRecordLastVolumeLevel = -1
        quickRecordLastLastVolumeLevel = -1
        batteryLevel = 1
        filterModeNotifying = true
        filterMode = EDFilterMode.EDFilterModeNotReportedOrApplicable
        chargingStatus = EDLibCore.EDChargingStatus.Unknown
        backlight = EDBacklightSetting.Unknown
        // Starts equal to the initial mtu of 23.
        adpcmPayloadSize = 23
        // Feeds PCG signal quality to the auto record manager unless it is triggered by impedance
        signalQualityReceiver = { type, signalQuality, _ ->
            if (type == DataType.PCG && ceAutoRecordTriggerType != AutoRecordTriggerType.imp) {
                ceAutoRecordManager?.registerSignalQuality(
                    signalQuality.rawValue.toFloat(),
                    streamingData?.heartRateAvailable == true
                )
            }
        }
        sentADPCMPayloadSize = true
        // This runs while the base constructor is still running, before any subclass property
        // initializers. Overrides must not rely on their own fields. They also must not rely on
        // setNotifyQueue, deviceInfo, stateManager or libCore, which are set later.
        abstractInit()
        // Each call on the list is synchronized, but iterating over it still needs an explicit
        // lock on the list.
        setNotifyQueue = Collections.synchronizedList(ArrayList())
    }

    /**
     * Resolved on first use through context. bleDispatcher depends on it.
     */
    val libCore: EDLibCore by lazy { EDLibCore.getInstance(context) }

    init {
        // These are set last, after abstractInit(), so nothing called during construction can read
        // them.
        deviceInfo = DeviceInfo()
        stateManager = EDStateManager()
    }
}
