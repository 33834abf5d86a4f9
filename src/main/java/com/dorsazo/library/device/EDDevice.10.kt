package com.dorsazo.library.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.util.Log
import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.EDBLEDevice
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.EDPeripheral
import com.dorsazo.library.adpcm.ADPCMDependent
import com.dorsazo.library.device.enums.EDAnalysisStatus
import com.dorsazo.library.device.enums.EDBacklightSetting
import com.dorsazo.library.device.enums.EDFilterMode
import com.dorsazo.library.device.mock.MockEDCore2Device
import com.dorsazo.library.device.mock.MockEDDuo3Device
import com.dorsazo.library.device.mock.MockEDDuoDevice
import com.dorsazo.library.models.RecordingState
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback
import com.welie.blessed.GattStatus
import java.io.File
import java.io.FileInputStream
import java.io.Serializable
import java.util.Locale
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

abstract class EDDevice : BluetoothPeripheralCallback(), ADPCMDependent, Serializable {

    interface Operator
    {
        operator fun invoke(device: EDDevice) :Unit
    }

    interface Result
    {
        fun success(device: EDDevice) :Unit
        fun failure(exception : Throwable) :Unit
    }

    @Deprecated(message = "Temporary internal use only.")
    interface EDADPCMPayloadSizeListener {
        fun onUpdate(adpcmPayloadSize: Int)
    }

    enum class DeviceInfoField {
        MANUFACTURER_NAME,
        MODEL_NUMBER,
        FIRMWARE_REVISION,
        SOFTWARE_REVISION,
        HARDWARE_REVISION,
        SERIAL_NUMBER
    }

    /**
     * Runnable that tracks whether it has been started and whether it has finished.
     */
    abstract inner class FlaggedRunnable : Runnable {
        /**
         * Neither flag is set by this class; the run() implementation is responsible for updating
         * them.
         */
        var finished = false
        var started = false
    }

    protected class EDStateFlow<T : Any> {
        /**
         * Starts as null, so a null value means nothing has been emitted yet or clear() was called
         * since the last emit.
         */
        private val _flow = MutableStateFlow<T?>(null)

        val value: T?
            get() = _flow.value

        fun asStateFlow(): StateFlow<T?> = _flow.asStateFlow()

        fun emit(value: T) {
            // tryEmit on a StateFlow never suspends and always succeeds; emitting a value equal to
            // the current one does not wake collectors again.
            _flow.tryEmit(value)
        }

        fun clear() {
            _flow.tryEmit(null)
        }
    }

    companion object {
        /**
         * Lowercase name fragments of all supported devices.
         */
        private val EKO_DEVICE_NAMES = listOf("eko core", "eko duo", "eko core2", "eko core2 dfu")

        @JvmStatic
        val NOT_APPLICABLE = "N/A"

        @JvmStatic
        protected val CUSTOM_NAME_TOKEN_PREFIX = " device-identifier:"

        @JvmStatic
        fun removeBond(device: BluetoothDevice) {
            try {
                // removeBond is hidden from the public API, so it is called reflectively
                val method = device.javaClass.getMethod("removeBond")
                method.invoke(device)
            } catch (e: Exception) {
                // A null exception message is logged as an empty string.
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
            // DFU variants share the class of their regular model, so callers must use type, not
            // the class, to tell them apart; unmatched types give null.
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
            // Only three types have mock classes; every other type, DFU ones included, gives null.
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

            // A null name is never a supported device and falls through to false.
            deviceName?.let {
                for (prefix in EKO_DEVICE_NAMES) {
                    // Matches a fragment anywhere in the name, not just at the start; the first
                    // hit returns immediately.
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
            // Each call makes its own IO-dispatcher scope, so the caller owns the returned
            // Deferred; a failure inside the task is rethrown to whoever awaits it.
            return CoroutineScope(Dispatchers.IO).async {
                decompressAsyncTask(
                    outputDirectory = outputDirectory,
                    zipInputStream = zipInputStream,
                    heartbeat = heartbeat)
            }
        }

        fun getAssetsDirectory(context: Context): File {
            return context.filesDir;
        }

        fun getDecompressedAssetsDirectoryPath(
            context: Context
        ): String {
            // Example: a filesDir of <filesDir> gives "<filesDir>/assets".
            return "${getAssetsDirectory(context = context).absolutePath}/assets";
        }

        /// Strips leading whitespace and the custom name token prefix.
        fun String.toTrimmedName() : String
        {
            // Only leading whitespace is removed; trailing whitespace is kept.
            val result = trimStart().toString()
            val prefixLength = CUSTOM_NAME_TOKEN_PREFIX.length
            // The name must be strictly longer than the prefix, so a name equal to the prefix
            // alone is returned unchanged rather than as an empty string.
            if (result.length > prefixLength && result.startsWith(CUSTOM_NAME_TOKEN_PREFIX)) {
                return result.substring(startIndex = prefixLength)
            }
            return result
        }
    }

    fun getPeripheralType(): EDLibCore.PeripheralType {
        // The when has no else branch, so it must list every EDBLEDeviceType entry and adding an
        // entry breaks compilation here until it is mapped.
        return when(type) {

            EDBLEDeviceType.CORE2_DFU -> EDLibCore.PeripheralType.EkoCore2DFU
            EDBLEDeviceType.DUO_1_5_DFU -> EDLibCore.PeripheralType.EkoDuo1_5_DFU
            EDBLEDeviceType.DUO_3_DFU -> EDLibCore.PeripheralType.EkoDuo3_DFU

            EDBLEDeviceType.CORE -> EDLibCore.PeripheralType.EkoCore
            EDBLEDeviceType.DUO -> EDLibCore.PeripheralType.EkoDuo
            EDBLEDeviceType.UNKNOWN -> EDLibCore.PeripheralType.noPeripheralPaired
            EDBLEDeviceType.CORE2 -> EDLibCore.PeripheralType.EkoCore2
            // DUO_1_5 and DUO2 report the same peripheral type.
            EDBLEDeviceType.DUO_1_5, EDBLEDeviceType.DUO2 -> EDLibCore.PeripheralType.EkoDuo1_5
            EDBLEDeviceType.DUO_3 -> EDLibCore.PeripheralType.EkoDuo3
        }
    }

    /**
     * Use this method to obtain an instance of EDBLEDevice.
     * Returns null if the name or the address of this device is unknown.
     */
    fun getBleDevice() : EDBLEDevice? {
        // Both name and address must be known; if either is null no EDBLEDevice is built.
        name?.let { deviceName ->
            address?.let { deviceAddress ->
               return EDBLEDevice(
                    deviceName = deviceName,
                    deviceAddress = deviceAddress,
                    typeID = type.intValue,
                    deviceRssi = rssi,
                    delegate = this)
            }
        }
        return null
    }

    /**
     * Duo specific filter mode setter.
     */
    fun setDuoFilterMode(filterMode: EDLibCore.EDDuoFilterMode) {
        // Duo modes are converted to the shared EDFilterMode before reaching the device-specific
        // setter.
        setDeviceFilterMode(filterMode = EDFilterMode.filterModeFromDuoFilterMode(filterMode))
    }

    /**
     * Duo specific filter mode getter.
     */
    fun getDuoFilterMode(): EDLibCore.EDDuoFilterMode {
        // Reads the cached filterMode, which starts as null until a mode is recorded.
        return EDFilterMode.duoFilterModeFromFilterMode(filterMode)
    }

    /**
     * Core 2 specific filter mode setter.
     */
    fun setCore2FilterMode(filterMode: EDLibCore.EDCore2FilterMode) {
        setDeviceFilterMode(filterMode = EDFilterMode.filterModeFromCore2FilterMode(filterMode))
    }

    /**
     * Core 2 specific filter mode getter.
     */
    fun getCore2FilterMode(): EDLibCore.EDCore2FilterMode {
        return EDFilterMode.core2FilterModeFromFilterMode(filterMode)
    }

    /**
     * Use this method to obtain an instance of EDPeripheral based on this device.
     * Will return null if no EDBLEDevice can be built for this device.
     */
    fun getCurrentConnectedDevice(): EDPeripheral? {
        // Returns null exactly when getBleDevice() does, that is when name or address is unknown.
        getBleDevice()?.let {
            return EDPeripheral(peripheral = it)
        }
        return null
    }

    abstract fun canSetBacklight(): Boolean

    abstract fun disableFilterModeNotifications()

    abstract fun enableFilterModeNotifications()

    protected open fun getADPCMManager(): ADPCMManager? = null

    internal open val assetTransferCharacteristic: BluetoothGattCharacteristic?
        get() = null

    internal open val debugDataCharacteristic: BluetoothGattCharacteristic?
        get() = null

    abstract val deviceFilterModes: Set<EDFilterMode>

    abstract val maxVolume: Int

    abstract val minVolume: Int

    abstract val numberOfECGChannels: Int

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

    abstract val isFirmwareVersionInDeviceName: Boolean

    abstract val isHeartRateAvailable: Boolean

    abstract val isImpedanceAvailable: Boolean

    abstract val isSetupComplete: Boolean

    abstract val isSetupCompleteAvailable: Boolean

    abstract val isTouchAvailable: Boolean

    abstract val isTouchOn: Boolean

    abstract fun processAdditionalConnected()

    abstract fun processOnCharacteristicWriteOrUpdate(
        value: ByteArray,
        characteristic: BluetoothGattCharacteristic,
        status: GattStatus,
        readOrWrite: Boolean
    )

    abstract fun readDeviceInfo()

    /**
     * No-op by default; only devices that use ADPCM need to send a reset.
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

    abstract fun supportsChargerConnected(): Boolean

    abstract fun supportsOTA(): Boolean

    abstract fun turnOffActiveNoiseCancellation()

    abstract fun turnOffECGEnable()

    abstract fun turnOffTouch()

    abstract fun turnOnActiveNoiseCancellation()

    abstract fun turnOnECGEnable()

    abstract fun turnOnTouch()

    /**
     * Returning false signals that nothing was written; subclasses that support the write override
     * this.
     */
    protected open fun writeADPCMInternal(packet: ByteArray): Boolean {
        return false
    }

    protected open fun writeDeviceRecordingDuration(recordingTime: Int): Boolean {
        return false
    }

    /**
     * Public overload taking a RecordingState; the Boolean overload below is protected and
     * separate, so overriding one does not change the other.
     */
    open fun writeDeviceRecordingState(state: RecordingState): Boolean {
        return false
    }

    protected open fun writeDeviceRecordingState(recordingStarted: Boolean): Boolean {
        return false
    }

    abstract fun writeSetupComplete(setupComplete: Boolean): Boolean

    //region Variables

    /**
     * The MAC address associated with this Bluetooth device.
     */
    var address: String? = null

    /**
     * The latest received RSSI value from either a scan or read operation.
     */
    var rssi = EDBluetoothUtilities.EDBluetoothInvalidRSSI

    private var filterMode: EDFilterMode? = null

    //endregion

}
