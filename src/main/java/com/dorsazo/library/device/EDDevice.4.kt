package com.dorsazo.library.device

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.adpcm.ADPCMDependent
import com.dorsazo.library.device.enums.EDFilterMode
import com.dorsazo.library.models.DeviceInfo
import com.dorsazo.library.models.DeviceTime
import com.dorsazo.library.models.RecordingState
import com.dorsazo.library.ota.EDOTAManager
import com.dorsazo.library.utils.TestingUtils
import com.dorsazo.library.utils.getInstance
import com.pelbefen.filter.AudioEqualizationMode
import com.pelbefen.filter.AuscultationManager
import com.pelbefen.filter.ECGHardwareType
import com.pelbefen.filter.HardwareInfo
import com.welie.blessed.BluetoothPeripheralCallback
import java.io.Serializable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

abstract class EDDevice() : BluetoothPeripheralCallback(), ADPCMDependent, Serializable {

    enum class DeviceInfoField { MANUFACTURER_NAME, MODEL_NUMBER, FIRMWARE_REVISION, SOFTWARE_REVISION, HARDWARE_REVISION, SERIAL_NUMBER }
    /**
     * Wraps a nullable StateFlow so that null means "not known yet" and clear() can reset to it.
     * tryEmit on a MutableStateFlow always succeeds. Collectors are not notified when a value
     * equal to the current one is emitted.
     */
    protected class EDStateFlow<T> {
        private val _flow = MutableStateFlow<T?>(null)
        fun getValue() = _flow.value
        fun asStateFlow() = _flow.asStateFlow()
        fun emit(value: T) {
            _flow.tryEmit(value)
        }

        fun clear() {
            _flow.tryEmit(null)
        }
    }
    private var adpcmManager: ADPCMManager? = null

    private val handler = Handler(Looper.getMainLooper())
    private val _commonNameFlow = EDStateFlow<String>()
    private val _firmwareVersionFlow = EDStateFlow<String>()
    private val _utcTimeFlow = EDStateFlow<DeviceTime>()
    private val _filterModeFlow = EDStateFlow<EDFilterMode>()
    private val _recordingStateFlow = EDStateFlow<RecordingState>()
    private val _recordingDurationFlow = EDStateFlow<Int>()
    private val _ancEnabledFlow = EDStateFlow<Boolean>()
    private val _touchEnabledFlow = EDStateFlow<Boolean>()
    /**
     * Carries the name of the last info field that was set, not its value. Because equal values
     * are conflated, setting the same field twice in a row notifies collectors only once.
     */
    private val _deviceInfoFieldFlow = EDStateFlow<DeviceInfoField>()
    private val _readyForOTACheckFlow = EDStateFlow<Boolean>()

    var readyForOTACheck = false
        protected set(value) {
            field = value
            _readyForOTACheckFlow.emit(value)
        }
    fun isDFUMode(): Boolean {
        return type == EDBLEDeviceType.DUO_1_5_DFU || type == EDBLEDeviceType.DUO_3_DFU || type == EDBLEDeviceType.CORE2_DFU
    }

    private fun canCheckForOTAUpdate(): Boolean {
        return when (type) {
            EDBLEDeviceType.DUO_1_5 -> {
                // The serial is checked with isNullOrEmpty here, so a whitespace-only serial still
                // passes. DUO_3 and CORE2 use isNullOrBlank instead.
                if (firmwareVersion.isNullOrBlank() || mcuSerialNumber.isNullOrEmpty() || hardwareRevision.isNullOrBlank()) {
                    false
                } else {
                    true
                }
            }
            EDBLEDeviceType.DUO_3_DFU, EDBLEDeviceType.DUO_3 -> {
                // No OTA check is allowed while the OTA manager is exiting the bootloader.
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
                        val tokens = firmwareVersion.split(".")
                        // At least three dot-separated parts are required, though only major and
                        // minor are read. "1.5.0" needs just the firmware version, "1.6.0" also
                        // needs the serial, and "2.0.0" needs serial and hardware revision.
                        if (tokens.size < 3) {
                            false
                        } else {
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
            // A DFU-mode DUO_1_5 is always eligible, whatever info has been read.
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

    fun getHardwareInfo(): HardwareInfo? {
        return try {
            firmwareVersion?.let {
                val tokens = it.split(".")
                // CORE2 shares the CORE hardware type and DUO2 shares DUO. DFU types map to
                // UNKNOWN.
                val hardwareType = when (type) {
                    EDBLEDeviceType.CORE -> ECGHardwareType.CORE
                    EDBLEDeviceType.CORE2 -> ECGHardwareType.CORE
                    EDBLEDeviceType.DUO_3 -> ECGHardwareType.DUO3
                    EDBLEDeviceType.DUO -> ECGHardwareType.DUO
                    EDBLEDeviceType.DUO2 -> ECGHardwareType.DUO
                    else -> ECGHardwareType.UNKNOWN
                }
                // Missing parts are padded with 0, so "2.1" gives 2, 1, 0. More than three parts
                // gives null, and a non-numeric part gives null through the catch.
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

    var filterModeNotifying = false
        protected set
    var filterMode: EDFilterMode = EDFilterMode.EDFilterModeWide
        protected set(value) {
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
            // The equalizer mode above is applied even while notifications are off. The field is
            // not stored in that case, so setting the same value after notifications are enabled
            // still counts as a change and emits.
            if(!filterModeNotifying) {
                Log.d("EDDevice", "Filter mode being set to $value but notifications disabled")

                return
            }
            if (field != value) {
                field = value
                Log.d("EDDevice", "Filter mode is now $value")
                _filterModeFlow.emit(value)
                // Listener callbacks are posted to the main looper. Types not listed here only
                // update the flow.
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
        protected set(value) {
            // Null is ignored, so the last known state is kept. There is no inequality check, but
            // the flow still conflates equal values.
            value?.let {
                field = value
                Log.d("EDDevice", "Recording state is now $value")
                _recordingStateFlow.emit(value)
            }
        }
    var recordingDuration: Int? = null
        /**
         * Null is ignored, so once a duration is known it can only be replaced by another number.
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
            // Null never clears a known name.
            if (field != value && value != null) {
                field = value
                Log.d("EDDevice", "Common name is now $value")
                _commonNameFlow.emit(value)
            }

        }

    var utcTime: DeviceTime? = null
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


    private lateinit var stateManager: EDStateManager
    private lateinit var deviceInfo: DeviceInfo

    var mcuSerialNumber: String? = null
        protected set(value) {
            field = value
            value?.let {
                _deviceInfoFieldFlow.emit(DeviceInfoField.SERIAL_NUMBER)
                deviceInfo.setMcuSerial(it)
                stateManager.ekoPeripheral?.setSerialNumber(it)
                stateManager.mcuSerialLiveData.postValue(it)
                // The serial, firmware and hardware setters each run this check because the values
                // can arrive in any order. The flag only ever moves from false to true here.
                if (!readyForOTACheck && canCheckForOTAUpdate()) {
                    readyForOTACheck = true
                }
                deviceInfoListeners.forEach { deviceInfoListener ->
                    deviceInfoListener.onDeviceInfoRetrieved(deviceInfo)
                    deviceInfoListener.onMcuSerialRetrieved(deviceInfo.getMcuSerial())
                }
            }
        }

    var firmwareVersion: String? = null
        protected set(value) {
            // The field is assigned before the OTA check because canCheckForOTAUpdate reads
            // firmwareVersion.
            if (value != null) {
                var version: String = value
                // Some devices report the firmware version in their name after a "v"
                if (isFirmwareVersionInDeviceName()) {
                    // Only the text between the first and second "v" is kept. For example, name
                    // "abcv1.6.0" splits into ["abc", "1.6.0"], giving "1.6.0". If the name has no
                    // "v", the reported value is kept.
                    val tokens = name?.split("v") ?: emptyList()
                    if (tokens.size > 1) {
                        version = tokens[1]
                    }
                }
                field = version
                if (!readyForOTACheck && canCheckForOTAUpdate()) {
                    readyForOTACheck = true
                }
                // deviceInfo and stateManager are lateinit, so they must be initialized before any
                // non-null firmware version is set.
                deviceInfo.setFirmwareVersion(version)
                stateManager.ekoPeripheral?.setFirmwareVersion(version)
                stateManager.firmwareVersionLiveData.postValue(version)
                if (!TestingUtils.isProbablyRunningOnEmulator()) {
                    getHardwareInfo()?.let {
                        adpcmManager?.setHardwareInfo(it)
                    }
                }
                deviceInfoListeners.forEach { deviceInfoListener ->
                    deviceInfoListener.onDeviceInfoRetrieved(deviceInfo)
                    deviceInfoListener.onFirmwareVersionRetrieved(deviceInfo.getFirmwareVersion())
                    deviceInfoListener.onFirmwareUpdateSupported(isInOTA)
                }
            } else {
                field = null
            }
            Log.d("EDDevice", "Firmware version is $field")
            _deviceInfoFieldFlow.emit(DeviceInfoField.FIRMWARE_REVISION)
            // Null is published as an empty string.
            _firmwareVersionFlow.emit(field ?: "")
        }

    var hardwareRevision: String? = null
        protected set(value) {
            field = value
            value?.let {
                _deviceInfoFieldFlow.emit(DeviceInfoField.HARDWARE_REVISION)
                deviceInfo.setHardwareRevision(it)
                stateManager.ekoPeripheral?.setHardwareRevision(it)
                stateManager.hardwareVersionLiveData.postValue(it)
                if (!readyForOTACheck && canCheckForOTAUpdate()) {
                    readyForOTACheck = true
                }
                deviceInfoListeners.forEach { deviceInfoListener ->
                    deviceInfoListener.onDeviceInfoRetrieved(deviceInfo)
                    deviceInfoListener.onHardwareRevisionRetrieved(deviceInfo.getHardwareRevision())
                }
            }
        }

    /**
     * These three setters emit their field even when the value is null or unchanged.
     */
    var softwareRevision: String? = null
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


}
