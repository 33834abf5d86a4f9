/*
 * Drives a Core 2 stethoscope over BLE on top of the shared EDDevice base. Settings such as
 * volume, filter mode, noise cancellation and recording state become single-byte GATT writes on
 * the data service. The device's replies are decoded into cached fields (volumeLevel, filterMode,
 * ancEnabled, recordingState and others) in processOnCharacteristicWriteOrUpdate, which also
 * notifies listeners on the handler thread; the setters themselves do not touch most of these
 * caches. Connection setup is split between onServicesDiscovered, which probes the charger
 * characteristic and then bonds or finishes an OTA connection, and processAdditionalConnected,
 * which arms notifications and reads device info. ADPCM audio goes out through writeADPCMInternal
 * and comes in through onCharacteristicUpdate.
 */
package com.dorsazo.library.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.util.Log
import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.Core2ADPCMManager
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.adpcm.EkoCore2AudioStreamer
import com.dorsazo.library.device.enums.EDAnalysisStatus
import com.dorsazo.library.device.enums.EDBacklightSetting
import com.dorsazo.library.device.enums.EDFilterMode
import com.dorsazo.library.device.functionality.ANCEnabledDevice
import com.dorsazo.library.device.functionality.FilterEnabledDevice
import com.dorsazo.library.models.RecordingState
import com.dorsazo.library.utils.StringUtil
import com.dorsazo.library.utils.StringUtil.trimNull
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BondState
import com.welie.blessed.GattStatus
import com.welie.blessed.WriteType
import java.util.UUID

/**
 * The behaviour switches on isInOTA in several places: the reported type, charger support, the
 * connection timer, the MTU request and how onServicesDiscovered finishes.
 */
open class EDCore2Device @JvmOverloads constructor(
    context: Context,
    peripheral: BluetoothPeripheral? = null
) : EDDevice(context, peripheral), ANCEnabledDevice, FilterEnabledDevice {

    companion object {
        const val TAG = "EDCore2Device"
        /**
         * setDeviceCommonName truncates to this many characters before adding the token prefix, so
         * the written string can be longer than 12.
         */
        private const val CUSTOM_NAME_MAX_LENGTH = 12
        /**
         * Milliseconds, passed to createConnectionTimer outside OTA mode.
         */
        private const val CONNECTION_TIME: Long = 10000
        private const val MIN_VOLUME = 0
        private const val ECG_CHANNELS = 0
        /**
         * setVolume clamps into MIN_VOLUME..MAX_VOLUME, so the device only ever receives a byte
         * from 0 to 6.
         */
        private const val MAX_VOLUME = 6
        /**
         * A list, so supportedFilterModeStrings keeps this order; deviceFilterModes returns the
         * same three modes as a set.
         */
        private val SUPPORTED_FILTERS = listOf(
            EDFilterMode.EDFilterModeWide,
            EDFilterMode.EDFilterModeCardiac,
            EDFilterMode.EDFilterModePulmonary
        )

        const val CORE2_FW_1_6_0 = "1.6.0"

        // UUID of Eko Core 2 data service
        @JvmField val CORE2_DATA_SVC_UUID:                    UUID = EDLibCore.CORE2_DATA_SVC_UUID
        // UUID of ADPCM characteristic
        @JvmField val CORE2_ADPCM_CHAR_UUID:                  UUID = EDLibCore.CORE2_ADPCM_CHAR_UUID
        // UUID of PCM characteristic
        @JvmField val CORE2_PCM_CHAR_UUID:                    UUID = EDLibCore.CORE2_PCM_CHAR_UUID
        @JvmField val CORE2_VOLUME_CHAR_UUID:                 UUID = EDLibCore.CORE2_VOLUME_CHAR_UUID
        @JvmField val CORE2_HEARTBEAT_TYPE_CHAR_UUID:         UUID = EDLibCore.CORE2_HEARTBEAT_TYPE_CHAR_UUID

        // UUID of custom name characteristic used for getting and setting the custom name. Its
        // value is not in the code; the nil UUID matches no characteristic, and the Core 2 has no
        // custom name (isDeviceCustomNameAvailable is false).
        @JvmField val CORE2_CUSTOM_NAME_CHAR_UUID:            UUID = UUID(0L, 0L)
        // UUID of recording state characteristic
        @JvmField val CORE2_RECORDING_STATE_CHAR_UUID:        UUID = EDLibCore.CORE2_RECORDING_STATE_CHAR_UUID
        // UUID of recording duration characteristic
        @JvmField val CORE2_RECORDING_DURATION_CHAR_UUID:     UUID = EDLibCore.CORE2_RECORDING_DURATION_CHAR_UUID
        // UUID of pairing failure characteristic
        @JvmField val CORE2_PAIRING_FAILURE_CHAR_UUID:        UUID = EDLibCore.CORE2_PAIRING_FAILURE_CHAR_UUID
        // UUID of filter setting characteristic
        @JvmField val CORE2_FILTER_SETTING_CHAR_UUID:         UUID = EDLibCore.CORE2_FILTER_SETTING_CHAR_UUID
        @JvmField val CORE2_ANC_ENABLE_CHAR_UUID:             UUID = EDLibCore.CORE2_ANC_ENABLE_CHAR_UUID
        // UUID of the Core 2 DFU start service
        @JvmField val CORE2_DFU_START_SVC_UUID:               UUID = EDLibCore.CORE2_DFU_START_SVC_UUID
        // UUID of charger connected characteristic, used to read the charging status
        @JvmField val CORE2_DFU_START_CHARGER_CONNECTED:      UUID = EDLibCore.CORE2_DFU_START_CHARGER_CONNECTED
        // UUID of DFU start characteristic
        @JvmField val CORE2_DFU_START_CHAR_UUID:              UUID = EDLibCore.CORE2_DFU_START_CHAR_UUID
        // UUID of the Core 2 bootloader service
        @JvmField val CORE2_BOOTLOADER_SVC_UUID:              UUID = EDLibCore.CORE2_BOOTLOADER_SVC_UUID
        // UUID of bootloader characteristic
        @JvmField val CORE2_BOOTLOADER_CHAR_UUID:             UUID = EDLibCore.CORE2_BOOTLOADER_CHAR_UUID

    }

    init {
        // The audio streamer is built during construction and gets this instance.
        initialize()
    }

    private fun initialize() {
        deviceAudioStreamer = EkoCore2AudioStreamer(this)
    }

    // region Write to Characteristics
    @SuppressLint("MissingPermission")
    private fun writeDataService(characteristicUUID: UUID, data: ByteArray): Boolean {
        // Only the audio characteristics use WITHOUT_RESPONSE, which keeps streaming from waiting
        // on an acknowledgement for each packet; every other write asks for a response.
        val writeType = if(characteristicUUID == CORE2_ADPCM_CHAR_UUID || characteristicUUID == CORE2_PCM_CHAR_UUID) { WriteType.WITHOUT_RESPONSE } else { WriteType.WITH_RESPONSE}
        // Returns false when there is no peripheral or the data service lacks the characteristic;
        // otherwise it returns the result of writeCharacteristic. The comparison with true turns
        // the nullable chain into a plain Boolean.
        return peripheral?.let {
            val characteristic = it.getCharacteristic(CORE2_DATA_SVC_UUID, characteristicUUID)
            characteristic?.let { char ->
                return@writeDataService it.writeCharacteristic(char, data, writeType)
            }
        } == true
    }

    /**
     * Only reports whether the read could be issued; the value itself arrives later through the
     * characteristic callbacks.
     */
    private fun readDataService(characteristicUUID: UUID): Boolean {
        return peripheral?.let {
            val characteristic = it.getCharacteristic(CORE2_DATA_SVC_UUID, characteristicUUID)
            characteristic?.let { char ->
                return@readDataService it.readCharacteristic(char)
            }
        } == true
    }

    /**
     * Same pattern as readDataService, but on the DFU start service; return@let yields the read
     * result to the outer let, so the outcome is the same.
     */
    private fun readDfuStartService(characteristicUUID: UUID): Boolean {
        return peripheral?.let {
            val characteristic = it.getCharacteristic(CORE2_DFU_START_SVC_UUID, characteristicUUID)
            characteristic?.let { char ->
                return@let it.readCharacteristic(char)
            }
        } == true
    }

    private fun writeActiveNoiseCancellation(enabled: Boolean) {
        writeDataService(CORE2_ANC_ENABLE_CHAR_UUID, byteArrayOf(if (enabled) 1 else 0))
    }

    /**
     * Example: a request for 9 writes 6, and a request for -2 writes 0. The sequence number is
     * incremented whether or not the write went through, and volumeLevel is not changed here.
     */
    override fun setVolume(volumeLevel: Int) {
        var level = volumeLevel
        if (volumeLevel > MAX_VOLUME) {
            level = MAX_VOLUME
        }
        else if (volumeLevel < MIN_VOLUME) {
            level = MIN_VOLUME
        }
        writeDataService(CORE2_VOLUME_CHAR_UUID, byteArrayOf(level.toByte()))

        incSequenceNumber()
    }

    override val minVolume get() = MIN_VOLUME

    override val maxVolume get() = MAX_VOLUME

    /**
     * A 15-character name such as "Stethoscope One" is cut to its first 12 characters,
     * "Stethoscope ", before the prefix is added. commonName is updated before the write, so it
     * keeps the new value even when the write returns false.
     */
    override fun setDeviceCommonName(newName: String): Boolean {
        var name = newName
        if (newName.length > CUSTOM_NAME_MAX_LENGTH) {
            name = newName.substring(0, CUSTOM_NAME_MAX_LENGTH)
        }
        // Prepend name with the custom name token prefix
        val prefixedName = "${CUSTOM_NAME_TOKEN_PREFIX}${name}"
        this.commonName = prefixedName
        return writeDataService(CORE2_CUSTOM_NAME_CHAR_UUID, prefixedName.toByteArray())
    }

    override fun turnOnActiveNoiseCancellation() {
        writeActiveNoiseCancellation(true)
    }

    override fun turnOffActiveNoiseCancellation() {
        writeActiveNoiseCancellation(false)
    }

    override val numberOfECGChannels: Int
        get() = ECG_CHANNELS

    /**
     * Reflects the last value decoded from the ANC characteristic, not the last turnOn or turnOff
     * call.
     */
    override val isActiveNoiseCancellationOn: Boolean get() {
        return ancEnabled
    }

    override val isActiveNoiseCancellationAvailable: Boolean get() { return true }

    override val supportedFilterModeStrings: List<String> get() {
        return supportedFilterModes.map { it.toString() }
    }

    override val supportedFilterModes: List<EDFilterMode> get() {
        return SUPPORTED_FILTERS
    }

    /**
     * The comparison uses the cached filterMode, which only changes when the device reports the
     * setting back. A repeated request made before that report arrives therefore writes again. The
     * mode is mapped to the Core 2 enum and then to its integer, and only the low byte is sent.
     */
    override fun setDeviceFilterMode(filterMode: EDFilterMode) {
        if (filterMode == this.filterMode) {
            return
        }

        val filterValue = EDLibCore.EDCore2FilterMode.modeFromFilterMode(EDFilterMode.core2FilterModeFromFilterMode(filterMode))
        writeDataService(CORE2_FILTER_SETTING_CHAR_UUID, byteArrayOf(filterValue.toByte()))
    }


    /**
     * The flag is recorded first, even when there is no peripheral. When enabling, a single read
     * follows so the current mode reaches the cache and the listeners without waiting for a change
     * on the device.
     */
    private fun setNotifyFilterMode(enable: Boolean) {
        filterModeNotifying = enable
        _peripheral?.let {
            it.safeSetNotify(CORE2_DATA_SVC_UUID, CORE2_FILTER_SETTING_CHAR_UUID, enable)
            if (enable) {
                it.readCharacteristic(CORE2_DATA_SVC_UUID, CORE2_FILTER_SETTING_CHAR_UUID)
            }
        }
    }

    override fun enableFilterModeNotifications() {
        setNotifyFilterMode(true)
    }

    override fun disableFilterModeNotifications() {
        setNotifyFilterMode(false)
    }

    override val isAccelerometerAvailable: Boolean get() { return false }

    override val isDeviceCustomNameAvailable: Boolean get() { return false }

    override val isFirmwareVersionInDeviceName: Boolean get() { return false }

    override val isImpedanceAvailable: Boolean get() { return false }

    override val isHeartRateAvailable: Boolean get() { return false }

    override val isTouchAvailable: Boolean get() { return false }

    /**
     * While in OTA the charger characteristic is not offered.
     */
    override fun supportsChargerConnected(): Boolean { return !isInOTA }

    override fun supportsAssetTransfer(): Boolean { return false }

    override fun supportsOTA(): Boolean { return true }

    override fun canSetBacklight(): Boolean { return false }

    override fun setBacklightValue(value: EDBacklightSetting) {}

    /**
     * Null when there is no peripheral or the bootloader service does not expose the
     * characteristic.
     */
    override fun getOTACharacteristic(): BluetoothGattCharacteristic? {
        return peripheral?.let {
            it.getCharacteristic(CORE2_BOOTLOADER_SVC_UUID, CORE2_BOOTLOADER_CHAR_UUID)
        }
    }

    /**
     * Computed on each access, so the type follows isInOTA as it changes.
     */
    override val type: EDBLEDeviceType
        get() {
            return if (isInOTA) {
                EDBLEDeviceType.CORE2_DFU
            } else {
                EDBLEDeviceType.CORE2
            }
        }

    override val isSetupCompleteAvailable: Boolean get() { return false }

    override val isSetupComplete: Boolean get() { return false }

    override fun setSetupComplete() {}

    override val isTouchOn: Boolean get() { return false }

    override fun turnOnTouch() {}

    override fun turnOffTouch() {}

    override fun writeSetupComplete(setupComplete: Boolean): Boolean { return false }

    /**
     * Builds a new set on each access.
     */
    override val deviceFilterModes: Set<EDFilterMode>
        get() = setOf(
            EDFilterMode.EDFilterModeWide,
            EDFilterMode.EDFilterModeCardiac,
            EDFilterMode.EDFilterModePulmonary
        )

    override val isECGEnableOn: Boolean get() { return false }

    override val isECGEnableAvailable: Boolean get() { return false }

    override fun turnOnECGEnable() {}

    override fun turnOffECGEnable() {}

    override fun writeDeviceRecordingState(recordingStarted: Boolean): Boolean {
        return writeDataService(CORE2_RECORDING_STATE_CHAR_UUID, byteArrayOf(if (recordingStarted) 1 else 0))
    }

    override fun writeDeviceRecordingState(state: RecordingState): Boolean {
        // Only recordingInProgress writes 1; every other state writes 0.
        return writeDeviceRecordingState(state.state == RecordingState.Analysis.recordingInProgress)
    }

    /**
     * Only the low 8 bits are sent, so 300 is written as 44. The value read back is decoded as
     * unsigned, 0 to 255.
     */
    override fun writeDeviceRecordingDuration(recordingTime: Int): Boolean {
        return writeDataService(CORE2_RECORDING_DURATION_CHAR_UUID, byteArrayOf(recordingTime.toByte()))
    }

    override fun setAnalysisStatus(analysisStatus: EDAnalysisStatus): Boolean { return false }

    override fun setMaximumAudioPayload(size: Int): Boolean {return false}

    /**
     * Nothing is requested unless readyToReadDeviceInfo allows it. Each read only queues a
     * request, and the values are decoded later in the update callbacks.
     */
    override fun readDeviceInfo() {
        if (readyToReadDeviceInfo()) {
            Log.d(TAG, "Getting device info")

            readDeviceInfoFirmwareRevision()

            readDataService(CORE2_VOLUME_CHAR_UUID)
            readBattery()
            readDataService(CORE2_ANC_ENABLE_CHAR_UUID)
            readDataService(CORE2_CUSTOM_NAME_CHAR_UUID)

            // Re-set the firmware version whenever a device info read fails
            val snReadSuccess = readDeviceInfoSerialNumber()
            // If the serial number read cannot be issued, the field is set to NOT_APPLICABLE right
            // away instead of being left as it was.
            if(!snReadSuccess) {
                mcuSerialNumber = NOT_APPLICABLE
                firmwareVersion = firmwareVersion
            }
            val hardwareRevisionReadSuccess = readDeviceInfoHardwareRevision()
            // Same fallback for the hardware revision.
            if(!hardwareRevisionReadSuccess) {
                hardwareRevision = NOT_APPLICABLE
                firmwareVersion = firmwareVersion
            }

        }
    }

    /**
     * Creates a new manager on each call.
     */
    override fun getADPCMManager(): ADPCMManager {
        return Core2ADPCMManager(this)
    }

    override fun writeADPCMInternal(packet: ByteArray): Boolean {
        return writeDataService(CORE2_ADPCM_CHAR_UUID, packet)
    }

    /**
     * The super call runs first. When the charger read can be issued, nothing more happens here,
     * and the result arrives in onCharacteristicUpdate. When it cannot be issued, charging is
     * marked NotAvailable. Then an OTA connection is completed at once, and outside OTA a bond is
     * started only if none exists.
     */
    override fun onServicesDiscovered(peripheral: BluetoothPeripheral) {
        super.onServicesDiscovered(peripheral)
        Log.d(TAG, "Discovering services in device ${this.javaClass.name}")

        val chargingRead = readDfuStartService(CORE2_DFU_START_CHARGER_CONNECTED)
        if (!chargingRead) {
            chargingStatus = EDLibCore.EDChargingStatus.NotAvailable
            if (isInOTA) {
                this.handleConnected(peripheral)
            } else if (peripheral.bondState == BondState.NONE) {
                peripheral.createBond()
            }
        }
    }

    /**
     * Notifications are set up before readDeviceInfo issues its reads.
     */
    override fun processAdditionalConnected() {
        Log.d(TAG, "Additional connected setup")
        // The ADPCM stats logger and the connection timer run only for a normal connection, not
        // during OTA.
        if (isInOTA == false) {
            startADPCMStatsLogger()
            createConnectionTimer(CONNECTION_TIME)
        }

        setupNotifyCharacteristics()
        readDeviceInfo()

        // The larger MTU is requested only in OTA mode, and only when the
        // useExtendedMtuWhenSupported flag allows it.
        if (useExtendedMtuWhenSupported && isInOTA) {
            requestMtu(517)
        }
    }

    override fun onCharacteristicUpdate(
        peripheral: BluetoothPeripheral,
        value: ByteArray,
        characteristic: BluetoothGattCharacteristic,
        status: GattStatus,
        read: Boolean
    ) {
        // The super call runs first. Failed statuses are then ignored, so none of the cases below
        // run on an error.
        super.onCharacteristicUpdate(peripheral, value, characteristic, status, read)

        if (status == GattStatus.SUCCESS) {
            val charUuid = characteristic.uuid

            when(charUuid) {
                CORE2_BOOTLOADER_CHAR_UUID -> {
                    bootloaderCharacteristicChanged(value, characteristic)
                }

                CORE2_ADPCM_CHAR_UUID -> {
                    processADPCM(value)
                }

                //StartStop Recording
                CORE2_RECORDING_STATE_CHAR_UUID -> {
                    // Only notifications, where read is false, count as a start or stop command
                    // from the device; explicit reads of the same characteristic do not trigger
                    // onRecordingCommand.
                    if (!read) {
                        onRecordingCommand()
                    }
                }

                CORE2_DFU_START_CHARGER_CONNECTED -> {
                    val svcValue = value
                    // A first byte of 1 means Charging, any other first byte means NotCharging,
                    // and an empty value means NotAvailable.
                    chargingStatus = if (svcValue.isNotEmpty()) {
                        if (svcValue[0].toInt() == 1) {
                            EDLibCore.EDChargingStatus.Charging
                        } else {
                            EDLibCore.EDChargingStatus.NotCharging
                        }
                    } else {
                        EDLibCore.EDChargingStatus.NotAvailable
                    }
                }
            }
        }
    }

    /**
     * Every case reads value[0], so each one expects a value of at least one byte. Characteristics
     * not listed here are ignored.
     */
    override fun processOnCharacteristicWriteOrUpdate(
        value: ByteArray,
        characteristic: BluetoothGattCharacteristic,
        status: GattStatus,
        readOrWrite: Boolean
    ) {
        val charUuid = characteristic.uuid

        when (charUuid) {
            CORE2_VOLUME_CHAR_UUID -> {
                // The byte is sign-extended, so values 0 to 127 pass through unchanged.
                volumeLevel = value[0].toInt()
            }

            CORE2_FILTER_SETTING_CHAR_UUID -> {
                val mode = EDLibCore.EDCore2FilterMode.core2FilterModeFromInt(value[0].toInt())
                // The cache holds the EDFilterMode form, but listeners receive the Core 2 mode.
                // The callback is posted to the handler, so listeners run there and not on the BLE
                // callback thread.
                this.filterMode = EDFilterMode.filterModeFromCore2FilterMode(mode)
                handler.post {
                    filterModeListeners.forEach {
                        it.deviceUpdatedFilterMode(mode)
                    }
                }
            }

            CORE2_CUSTOM_NAME_CHAR_UUID -> {
                //Device name
                val gattDeviceName = String(value.trimNull())
                //Trimmed name
                val trimmedName = gattDeviceName.toTrimmedName()
                //Set trimmed name
                this.commonName = trimmedName
            }

            CORE2_RECORDING_STATE_CHAR_UUID -> {
                val state = value[0]
                // The comparison uses the signed byte, so 1 to 127 mean started, while 0 and 0x80
                // to 0xFF (negative as a Byte) mean not started.
                recordingState = RecordingState.parse(state > 0)
            }

            CORE2_RECORDING_DURATION_CHAR_UUID -> {
                // Decoded as unsigned, so 0xC8 becomes 200 instead of -56.
                recordingDuration = value[0].toUByte().toInt()
            }

            CORE2_ANC_ENABLE_CHAR_UUID -> {
                // Signed comparison as for the recording state: only 1 to 127 turn ANC on. The
                // listeners are the filter-mode listeners and are called on the handler.
                ancEnabled = value[0] > 0
                handler.post {
                    filterModeListeners.forEach {
                        it.deviceUpdatedANC(ancEnabled)
                    }
                }
            }
        }
    }

    override fun sendAdpcmResetFromAdpcmManager(sequenceNumber: Byte) {
        // The work runs later on the handler, and the manager is looked up at that moment; if
        // adpcmManager is null by then, nothing is sent.
        handler.post {
            val manager = adpcmManager ?: return@post
            // The manager's counter is advanced, but the reset packet and the log use the
            // sequenceNumber passed in by the caller.
            manager.incSequenceNumber()
            Log.d(
                TAG,
                "Sending Codec Reset to device with seq # " + sequenceNumber.toInt()
            )
            val packet = manager.createCodecResetPacket(sequenceNumber)
            if (packet != null) {
                // Goes through the ADPCM characteristic, so it is written without response; a null
                // packet is simply not sent.
                writeDataService(CORE2_ADPCM_CHAR_UUID, packet)
            }

        }
    }
}
