/*
 * Drives a Bluetooth LE device through the EDDevice base class, using a data service, a bootloader
 * service and a DFU device-info service. Outgoing control and ADPCM packets go to the data
 * characteristic. Each control packet carries the ADPCM manager's current sequence number, which
 * is then incremented. Incoming notifications on that characteristic are decoded for recording
 * commands, battery level and filter mode. In OTA mode, serial number, firmware revision and
 * hardware revision are fetched one at a time: each response stores its value, advances
 * duo15DFUDISParameterToAskFor and calls readDeviceInfo again for the next parameter.
 */
package com.dorsazo.library.device

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.util.Log
import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.ADPCMPacket
import com.dorsazo.library.DuoADPCMManager
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.adpcm.EkoDuoAudioStreamer
import com.dorsazo.library.device.enums.EDAnalysisStatus
import com.dorsazo.library.device.enums.EDBacklightSetting
import com.dorsazo.library.device.enums.EDFilterMode
import com.dorsazo.library.device.functionality.FilterEnabledDevice
import com.dorsazo.library.getName
import com.dorsazo.library.utils.SignalQualityAlgorithmManager
import com.dorsazo.library.utils.StringUtil
import com.dorsazo.library.utils.StringUtil.trimNull
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BondState
import com.welie.blessed.ConnectionPriority
import com.welie.blessed.GattStatus
import com.welie.blessed.WriteType
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.UUID

/**
 * Open device class whose peripheral may be absent at construction; every GATT helper below
 * returns false or null while peripheral is null.
 */
open class EDDuo2Device(context: Context, peripheral: BluetoothPeripheral? = null) :
    EDDevice(context, peripheral), FilterEnabledDevice {

    companion object {
        const val TAG = "EDDuo2Device"
        private const val ECG_CHANNELS: Int = 2
        /**
         * Character limit applied to a custom name before the token prefix is added in
         * setDeviceCommonName.
         */
        private const val CUSTOM_NAME_MAX_LENGTH: Int = 12
        private const val MIN_VOLUME = 0
        /**
         * Reported through minVolume and maxVolume; setVolume writes whatever level it is given
         * without checking this range.
         */
        private const val MAX_VOLUME = 11

        /**
         * The order here is the order of supportedFilterModeStrings.
         */
        private val SUPPORTED_FILTERS: List<EDFilterMode> = listOf(
            EDFilterMode.EDFilterModeDiaphragm,
            EDFilterMode.EDFilterModeBell,
            EDFilterMode.EDFilterModeMidrange,
            EDFilterMode.EDFilterModeExtended,
        )

        // UUIDs
        @JvmField val DUO2_DATA_SVC_UUID: UUID = UUID.fromString("5BF6E500-9999-11E3-A116-0002A5D5C51B")
        /**
         * Used in both directions: outgoing control and ADPCM packets are written without
         * response, and incoming notifications are decoded in onCharacteristicUpdate and
         * processOnCharacteristicWriteOrUpdate.
         */
        @JvmField val DUO2_DATA_CHAR_UUID: UUID = UUID.fromString("BA9C5360-9999-11E3-966F-0002A5D5C51B")
        @JvmField val DUO2_HEARTBEAT_TYPE_CHAR_UUID: UUID = UUID.fromString("611CA734-3C3D-4FF7-B908-3587E127DB41")
        @JvmField val DUO2_CUSTOM_NAME_CHAR_UUID: UUID = UUID.fromString("2AF120D7-4D40-4FF1-96C6-D803455A3959")
        @JvmField val DUO2_VOLUME_CHAR_UUID: UUID = UUID.fromString("34696772-1597-429D-A2E3-5C036F9F39DE")
        @JvmField val DUO2_PAIRING_FAILURE_CHAR_UUID: UUID =  UUID.fromString("40B90C02-9306-4DCF-94BD-4CC71515026A")

        // DFU start service and characteristic
        @JvmField val DUO2_DFU_START_SVC_UUID: UUID = UUID.fromString("C2D4F30F-E149-43F5-B1B5-B31E7C2EF5D4")
        @JvmField val DUO2_DFU_START_CHAR_UUID: UUID = UUID.fromString("31DDCAB1-2788-4AF0-B019-9307CEBFAF53")

        // DFU bootloader's device info service and characteristic
        @JvmField val DUO2_DFU_SVC_ID: UUID = UUID.fromString("7BB44072-14F7-42C2-B0DE-2A340909B180")
        /**
         * Written with a one-byte parameter ID and then read back; the response starts with that
         * same ID byte.
         */
        @JvmField val DUO2_DFU_DEVICE_INFO_CHAR_UUID: UUID = UUID.fromString("7BB44072-14F7-42C2-B0DE-2A340909B181")

        @JvmField val DUO2_ADV_ID: UUID = UUID.fromString("128C9930-5AD6-41FD-BE20-19BE7E82602E")

        // Bootloader (OTA) service and characteristic UUIDs
        @JvmField val DUO2_BOOTLOADER_SVC_UUID:  UUID = UUID.fromString("00060000-f8ce-11e4-abf4-0002a5d5c51b")
        /**
         * Exposed by getOTACharacteristic, and its updates are routed to
         * bootloaderCharacteristicChanged.
         */
        @JvmField val DUO2_BOOTLOADER_CHAR_UUID: UUID = UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b")

        // Parameter IDs for the DFU device info service
        private const val DUO2_DFU_SERIAL_NUMBER: Byte = 0x00
        /**
         * The OTA info chain asks for these in the order serial number, firmware revision,
         * hardware revision.
         */
        private const val DUO2_DFU_FIRMWARE_REVISION: Byte = 0x01
        private const val DUO2_DFU_HARDWARE_REVISION: Byte = 0x02

        /**
         * Passed to createConnectionTimer only when the device is not in OTA mode.
         */
        private const val CONNECTION_TIME: Long = 6000 // 6 seconds
        private const val CONNECTION_TIME_DFU: Long = 10000
    }

    init {
        // Runs during construction, so the audio streamer and the device-info collector exist
        // before any connection callback.
        initialize()
    }

    override val type: EDBLEDeviceType get() {
        // Evaluated on each access, so the reported type follows isInOTA as it changes.
        return if (isInOTA) EDBLEDeviceType.DUO_1_5_DFU else EDBLEDeviceType.DUO_1_5
    }

    private fun initialize() {
        deviceAudioStreamer = EkoDuoAudioStreamer(this)

        // Collects deviceInfoFieldFlow. Only a FIRMWARE_REVISION event acts: it resets filters,
        // starts the ADPCM stats logger and then cancels the collecting job.
        deviceInfoFieldJob = mainImmediateScope.launch {
            deviceInfoFieldFlow.onEach { field ->
                when (field) {
                    DeviceInfoField.FIRMWARE_REVISION -> {
                        resetFilters()
                        startADPCMStatsLogger()

                        deviceInfoFieldJob?.cancel()
                        deviceInfoFieldJob = null
                    }
                    else -> {}
                }
            }.collect()
        }
    }

    override fun destroy() {
        super.destroy()
        deviceInfoFieldJob?.cancel()
    }

    internal var deviceInfoFieldJob: Job? = null

    // Signal Quality
    override fun initSignalQualityManager(): SignalQualityAlgorithmManager {
        return SignalQualityAlgorithmManager(true, true)
    }

    override val numberOfECGChannels : Int
        // Duo
        get() = ECG_CHANNELS

    /**
     * Only the data characteristic is written without response. Returns false when there is no
     * peripheral or the characteristic is not in the data service; otherwise it returns the result
     * of writeCharacteristic.
     */
    private fun writeDataService(characteristicUuid: UUID, data: ByteArray): Boolean {
        val writeType =
            if((characteristicUuid == DUO2_DATA_CHAR_UUID))
                WriteType.WITHOUT_RESPONSE
            else
                WriteType.WITH_RESPONSE

        return peripheral?.getCharacteristic(DUO2_DATA_SVC_UUID, characteristicUuid)?.let { characteristic ->
            peripheral?.writeCharacteristic(characteristic, data, writeType)
        } ?: false
    }

    /**
     * Same lookup as writeDataService; the value read arrives later in
     * processOnCharacteristicWriteOrUpdate.
     */
    private fun readDataService(characteristicUuid: UUID): Boolean {
        return peripheral?.getCharacteristic(DUO2_DATA_SVC_UUID, characteristicUuid)?.let { characteristic ->
            peripheral?.readCharacteristic(characteristic)
        } ?: false
    }

    /**
     * Selects which DFU info parameter the next readDfuService returns.
     */
    private fun writeDfuService(data: ByteArray): Boolean {
        return peripheral?.getCharacteristic(DUO2_DFU_SVC_ID, DUO2_DFU_DEVICE_INFO_CHAR_UUID)?.let { characteristic ->
            peripheral?.writeCharacteristic(characteristic, data, WriteType.WITH_RESPONSE)
        } ?: false
    }

    private fun readDfuService(): Boolean {
        return peripheral?.getCharacteristic(DUO2_DFU_SVC_ID, DUO2_DFU_DEVICE_INFO_CHAR_UUID)?.let { characteristic ->
            peripheral?.readCharacteristic(characteristic)
        } ?: false
    }

    /**
     * Builds a 4-byte packet. Byte 0 is the sequence number, or 0 without an ADPCM manager. Byte 1
     * is the level plus 128: level 5 gives 133, stored as 0x85. The write result is discarded.
     */
    override fun setVolume(volumeLevel: Int) {
        val payload = byteArrayOf(
            0,
            (volumeLevel + 128).toByte(),
            0,
            0
        ) // Header byte followed by volume byte

        // The sequence number is read before incSequenceNumber, so the packet carries the
        // pre-increment value.
        payload[0] = (adpcmManager?.sequenceNumber ?: 0).toByte()
        incSequenceNumber() // increment state machine sequence number
        writeDataService(DUO2_DATA_CHAR_UUID, payload)
    }

    // The custom name is truncated and stored with the custom name token prefix
    override fun setDeviceCommonName(newName: String): Boolean {
        // Counts characters, not bytes: "ABCDEFGHIJKLMNO" becomes "ABCDEFGHIJKL", but non-ASCII
        // names can encode to more than 12 UTF-8 bytes.
        val truncatedName =
            if (newName.length > CUSTOM_NAME_MAX_LENGTH) newName.substring(0, CUSTOM_NAME_MAX_LENGTH) else newName
        val prefixedName = CUSTOM_NAME_TOKEN_PREFIX + truncatedName
        // commonName is set locally before the write, and it keeps the new value even when
        // writeDataService returns false.
        commonName = prefixedName
        return writeDataService(DUO2_CUSTOM_NAME_CHAR_UUID, prefixedName.toByteArray(Charsets.UTF_8))
    }

    /**
     * Cursor for the OTA info chain; 0 means serial number.
     */
    private var duo15DFUDISParameterToAskFor: Byte = 0

    /**
     * True only when the DIS service on the connected peripheral has a firmware version
     * characteristic.
     */
    override val isFirmwareVersionInDeviceName: Boolean get() {
        return ((peripheral?.getCharacteristic(DEVICE_INFO_SVC_UUID, FIRMWARE_VERSION_CHAR_UUID)) != null)
    }

    //
    // FilterEnabledDevice interface
    //
    override val supportedFilterModeStrings: List<String>
        get() {
                return supportedFilterModes.map { it.toString() }
        }
    override val supportedFilterModes: List<EDFilterMode>
        get() = SUPPORTED_FILTERS

    /**
     * Null when there is no peripheral or the bootloader service was not discovered.
     */
    override fun getOTACharacteristic(): BluetoothGattCharacteristic? = peripheral?.getCharacteristic(
        DUO2_BOOTLOADER_SVC_UUID, DUO2_BOOTLOADER_CHAR_UUID)

    //
    // FilterEnabledDevice interface
    //
    override val deviceFilterModes: Set<EDFilterMode>
        get() = setOf(EDFilterMode.EDFilterModeDiaphragm,
            EDFilterMode.EDFilterModeBell,
            EDFilterMode.EDFilterModeMidrange,
            EDFilterMode.EDFilterModeExtended)

    /**
     * Sends nothing if the mode equals the current filterMode. filterMode itself is not updated
     * here; it changes only when the device reports a mode in
     * processOnCharacteristicWriteOrUpdate.
     */
    override fun setDeviceFilterMode(filterMode: EDFilterMode) {
        if (filterMode == this.filterMode) {
            return
        }

        val value: Int = EDLibCore.EDDuoFilterMode.modeFromFilterMode(EDFilterMode.duoFilterModeFromFilterMode(filterMode))

        val payload = ByteArray(2)
        payload[0] = (value or 0x40).toByte() // Filter mode with bit 0x40 set
        payload[1] = 0 // Set other byte to 0

        // The sequence number is ORed into the same byte as the mode. For example, mode value 0x10
        // with sequence 1 gives 0x10 | 0x40 | 0x01 = 0x51.
        payload[0] = (payload[0].toInt() or (adpcmManager?.sequenceNumber ?: 0).toInt()).toByte()

        incSequenceNumber() // increment state machine sequence number
        writeDataService(DUO2_DATA_CHAR_UUID, payload)
    }

    override fun enableFilterModeNotifications() {
        // Only toggles the flag; no GATT notification is enabled or disabled here.
        filterModeNotifying = true
    }

    override fun disableFilterModeNotifications() {
        filterModeNotifying = false
    }

    /**
     * Returns a new DuoADPCMManager on every call.
     */
    override fun getADPCMManager(): ADPCMManager = DuoADPCMManager(this)
    override fun writeADPCMInternal(packet: ByteArray): Boolean = writeDataService(DUO2_DATA_CHAR_UUID, packet)

    override fun readDeviceInfo() {
        // Every branch below is skipped until the base class reports it is ready.
        if (!readyToReadDeviceInfo()) return

        Log.d(TAG, "Getting device info")

        // In OTA mode, asking for the serial number clears all three cached values, so the whole
        // chain is fetched again from the bootloader.
        if(isInOTA) {
            if (duo15DFUDISParameterToAskFor == DUO2_DFU_SERIAL_NUMBER) {
                mcuSerialNumber = null
                firmwareVersion = null
                hardwareRevision = null
            }
            internalPrepareToReadDuo2DFUDeviceInfo(duo15DFUDISParameterToAskFor)
        }
        else {
            // If the firmware revision read cannot be issued, the peripheral's name is used as the
            // firmware version.
            if (!readDeviceInfoFirmwareRevision()) {
                firmwareVersion = peripheral?.getName(context)
            }
            // Read GATT service characteristics values
            readDataService(DUO2_VOLUME_CHAR_UUID)
            readDataService(DUO2_CUSTOM_NAME_CHAR_UUID)

            // Read DIS characteristics values
            if (!readDeviceInfoSerialNumber()) {
                mcuSerialNumber = NOT_APPLICABLE
                firmwareVersion = firmwareVersion
            }
            if (!readDeviceInfoHardwareRevision()) {
                hardwareRevision = NOT_APPLICABLE
                firmwareVersion = firmwareVersion
            }
        }
    }

    /**
     * A non-null cached value returns early with no write and no read, so no response arrives and
     * this call does not advance the chain. An unknown ID is logged and ignored.
     */
    private fun internalPrepareToReadDuo2DFUDeviceInfo(parameterToRead: Byte) {
        when(parameterToRead) {
            DUO2_DFU_SERIAL_NUMBER -> {
                if(mcuSerialNumber != null) {
                    // get cached dfu device info if available
                    Log.i(TAG, ". . . fetching serial # from Duo2 DFU cached deviceInfo")
                    mcuSerialNumber = mcuSerialNumber
                    return
                }
                else {
                    // otherwise, prepare to fetch dfu device info from device
                    Log.i(TAG, ". . . fetching serial # from Duo2 DFU DIS, parameter ID $parameterToRead")
                    writeDfuService(byteArrayOf(DUO2_DFU_SERIAL_NUMBER))
                }
            }
            DUO2_DFU_FIRMWARE_REVISION -> {
                if(firmwareVersion != null) {
                    // get cached dfu device info if available
                    Log.i(TAG, ". . . fetching bootloader fw version from Duo2 DFU cached deviceInfo")
                    firmwareVersion = firmwareVersion
                    return
                }
                else {
                    // otherwise, prepare to fetch dfu device info from device
                    Log.i(TAG, ". . . fetching bootloader fw version # from Duo2 DFU DIS, parameter ID $parameterToRead")
                    writeDfuService(byteArrayOf(DUO2_DFU_FIRMWARE_REVISION))
                }
            }
            DUO2_DFU_HARDWARE_REVISION -> {
                if(hardwareRevision != null) {
                    // get cached dfu device info if available
                    Log.i(TAG, ". . . fetching bootloader hw / chip version from Duo2 DFU cached deviceInfo")
                    hardwareRevision = hardwareRevision
                    return
                }
                else {
                    // otherwise, prepare to fetch dfu device info from device
                    Log.i(TAG, ". . . fetching hw / chip version from Duo2 DFU DIS, parameter ID $parameterToRead")
                    writeDfuService(byteArrayOf(DUO2_DFU_HARDWARE_REVISION))
                }
            }
            else -> {
                Log.e(TAG, "Duo2 DFU DIS parameter ID $parameterToRead out of range, ignoring")
                return
            }
        }

        // Read back the requested parameter from the DFU device info characteristic
        readDfuService()
    }

    /**
     * The base class runs first. In OTA mode, connection setup proceeds at once. Otherwise an
     * unbonded peripheral is asked to bond, and this method does nothing further.
     */
    override fun onServicesDiscovered(peripheral: BluetoothPeripheral) {
        super.onServicesDiscovered(peripheral)

        Log.d(TAG, "Discovering services")
        if (isInOTA) {
            handleConnected(peripheral)
        }
        else {
            if (peripheral.bondState == BondState.NONE) {
                peripheral.createBond()
            }
        }
    }

    /**
     * The ADPCM stats logger and the connection timer are started only outside OTA mode.
     */
    override fun processAdditionalConnected() {
        Log.d(TAG, "Additional connected setup")

        if(!isInOTA) {
            startADPCMStatsLogger()
            createConnectionTimer(CONNECTION_TIME)
        }

        peripheral?.requestConnectionPriority(ConnectionPriority.HIGH)

        // Resets the cursor so an OTA info read starts at the serial number, which also clears
        // stale cached values.
        duo15DFUDISParameterToAskFor = DUO2_DFU_SERIAL_NUMBER // default to asking for serial #
        readDeviceInfo() // read device info for firmware version / hardware revision

        setupNotifyCharacteristics()

        // Re-publish the current charging status
        chargingStatus = chargingStatus

        // 517 bytes is the largest ATT MTU that BLE allows; it is requested only in OTA mode and
        // only when extended MTU is enabled.
        if(useExtendedMtuWhenSupported && isInOTA) {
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
        super.onCharacteristicUpdate(peripheral, value, characteristic, status, read)
        // The base class sees every update, but this class handles only successful ones.
        if (status != GattStatus.SUCCESS) return

        when(characteristic.uuid) {
            DUO2_BOOTLOADER_CHAR_UUID ->
                // trigger processing from EDDevice superclass
                bootloaderCharacteristicChanged(value, characteristic)
            DUO2_DFU_DEVICE_INFO_CHAR_UUID -> {
                Timber.i("... getting Duo 1.5 DFU device info")
                val payload = value
                // An empty payload ends the OTA info chain, because no next request is sent.
                if(payload == null || payload.isEmpty()) {
                    Timber.e("... invalid Duo2 DIS payload, ignoring");
                    return;
                }

                // The string is built from the whole payload, including the leading parameter ID
                // byte.
                val payloadContents = StringUtil.replaceUnprintableChars(String(payload, Charsets.UTF_8), "")

                // DIS payload is a one-byte parameter ID, followed by a variable number of bytes
                // containing parameter data
                when(payload[0]) {
                    DUO2_DFU_SERIAL_NUMBER -> {
                        Timber.i("... setting DFU device info serial # to $payloadContents")
                        mcuSerialNumber = payloadContents
                        duo15DFUDISParameterToAskFor = DUO2_DFU_FIRMWARE_REVISION // send request for next parameter in sequence
                        readDeviceInfo()
                    }
                    DUO2_DFU_FIRMWARE_REVISION -> {
                        Timber.i("... setting DFU device info fw rev # to $payloadContents")
                        firmwareVersion = payloadContents
                        duo15DFUDISParameterToAskFor = DUO2_DFU_HARDWARE_REVISION // send request for next parameter in sequence
                        readDeviceInfo()
                    }
                    DUO2_DFU_HARDWARE_REVISION -> {
                        Timber.i("... setting DFU device info hw rev # to $payloadContents")
                        hardwareRevision = payloadContents
                        duo15DFUDISParameterToAskFor = DUO2_DFU_SERIAL_NUMBER // ready to start loop over again, if this method is called again for any reason
                    }
                    else -> {
                        Timber.e("... parameter ID byte from Duo2 DIS has unexpected value %s, ignoring", payload[0])
                    }
                }
            }
            DUO2_DATA_CHAR_UUID -> {
                // Only notifications are decoded; values from reads are ignored here.
                if( !read ) {
                    val device = this
                    processADPCM(value) {
                        val gpioState = it.bytes[0].toInt()
                        // Bit 5 of the first decoded byte requests recording: 0x20 gives (0x20 shr
                        // 5) and 1 = 1.
                        if (((gpioState shr 5) and 0x01) == 1) {
                            device.onRecordingCommand()
                        }
                    }
                }
            }
        }
    }

    override fun processOnCharacteristicWriteOrUpdate(
        value: ByteArray,
        characteristic: BluetoothGattCharacteristic,
        status: GattStatus,
        readOrWrite: Boolean
    ) {
        when (characteristic.uuid) {
            DUO2_CUSTOM_NAME_CHAR_UUID -> {
                // Trailing null bytes are removed before decoding, so a padded name does not carry
                // them into commonName.
                val trimmedValue = value.trimNull()
                commonName = String(trimmedValue, Charsets.UTF_8).toTrimmedName()
            }
            DUO2_VOLUME_CHAR_UUID -> {
                // The first byte is taken as a signed Int, so a raw byte above 127 becomes
                // negative.
                volumeLevel = value[0].toInt()
            }
            DUO2_DATA_CHAR_UUID -> {
                // Shorter packets are skipped, and batteryLevel and filterMode keep their previous
                // values.
                if( (value.size >= ADPCMPacket.MINIMUM_BYTES) ) {
                    val gpioState = value[1].toInt()
                    // The top bit of value[1] tells whether it carries filter mode
                    // or battery level
                    if (((gpioState shr 7) and 0x01) != 1) {
                        // Byte 0x4B has its top bit clear and gives battery level 75.
                        batteryLevel = (gpioState and 0x7F)
                    } else {
                        val duoFilterMode: EDLibCore.EDDuoFilterMode =
                            EDLibCore.EDDuoFilterMode.duoFilterModeFromInt(gpioState and 0x30)
                        filterMode = EDFilterMode.filterModeFromDuoFilterMode(duoFilterMode)
                    }
                }
            }
        }
    }

    /**
     * Posted to handler, so the sequence bump and write run on the handler's thread. The manager's
     * counter is incremented before the reset packet is built from the given sequenceNumber. A
     * null packet sends nothing.
     */
    override fun sendAdpcmResetFromAdpcmManager(sequenceNumber: Byte) {
        val device = this
        handler.post {
            device.adpcmManager?.also {
                it.incSequenceNumber()
                Log.d(TAG, "Sending Codec Reset to device with seq # $sequenceNumber")

                val packet: ByteArray? = it.createCodecResetPacket(sequenceNumber)

                if (packet != null) {
                    device.writeDataService(DUO2_DATA_CHAR_UUID, packet)
                }
            }
        }
    }

    // Unsupported features on the Duo
    override val isAccelerometerAvailable: Boolean get() {
        return false
    }

    override val isActiveNoiseCancellationAvailable: Boolean get() {
        return false
    }

    override fun canSetBacklight(): Boolean {return false}

    override fun supportsOTA(): Boolean {return true}

    override fun supportsAssetTransfer(): Boolean {return false}
    override fun supportsChargerConnected(): Boolean {return false}
    override fun turnOnActiveNoiseCancellation() {}
    override fun turnOffActiveNoiseCancellation() {}
    override val isActiveNoiseCancellationOn: Boolean get() {return false}

    override fun setAnalysisStatus(analysisStatus: EDAnalysisStatus): Boolean {
        return false
    }

    override fun setBacklightValue(value: EDBacklightSetting) { }
    override fun setMaximumAudioPayload(size: Int): Boolean {return false}
    override fun setSetupComplete() {}
    override val isSetupComplete: Boolean get() {return false}
    override val isSetupCompleteAvailable: Boolean get() {return false}
    override fun writeSetupComplete(setupComplete: Boolean): Boolean {return false}
    override val isImpedanceAvailable: Boolean get() {return false}
    override val isHeartRateAvailable: Boolean get() {return false}
    /**
     * Matches setDeviceCommonName, which writes the custom name characteristic.
     */
    override val isDeviceCustomNameAvailable: Boolean get() {return true}
    override val isECGEnableAvailable: Boolean get() {return false}
    override val isECGEnableOn: Boolean get() {return false}
    override fun turnOnECGEnable() {}
    override fun turnOffECGEnable() {}
    override val isTouchAvailable: Boolean get() {return false}
    override val isTouchOn: Boolean get() {return false}
    override fun turnOnTouch() {}
    override fun turnOffTouch() {}

    override val maxVolume: Int
        get() = MAX_VOLUME
    override val minVolume: Int
        get() = MIN_VOLUME
}
