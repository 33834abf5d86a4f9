/*
 * Drives one BLE device through its data, DFU and bootloader GATT services, turning setter calls
 * into single-byte or UTF-8 characteristic writes and turning read results and notifications back
 * into device state. Outgoing calls all go through writeDataService, which looks up the
 * characteristic on the data service and picks the write type, while readDataService and
 * readDfuService do the same for reads. Incoming values take two paths: onCharacteristicUpdate
 * routes streaming, playback, charger, asset-transfer, recording and bootloader traffic, and
 * processOnCharacteristicWriteOrUpdate decodes settings into fields such as volumeLevel,
 * filterMode and ancEnabled. Audio notifications are split into typed ADPCM packets whose sensor
 * tail feeds the accelerometer, impedance and heart-rate flows. The audio streamer is chosen again
 * whenever a new firmware version is seen.
 */
package com.dorsazo.library.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.util.Log
import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.ADPCMPacket
import com.dorsazo.library.Duo3ADPCMManager
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.adpcm.AccelerometerData
import com.dorsazo.library.adpcm.EkoCore2AudioStreamer
import com.dorsazo.library.adpcm.EkoDuo3AudioStreamer
import com.dorsazo.library.device.enums.EDAnalysisStatus
import com.dorsazo.library.device.enums.EDBacklightSetting
import com.dorsazo.library.device.enums.EDFilterMode
import com.dorsazo.library.device.functionality.ANCEnabledDevice
import com.dorsazo.library.device.functionality.FilterEnabledDevice
import com.dorsazo.library.models.RecordingState
import com.dorsazo.library.utils.SignalQualityAlgorithmManager
import com.dorsazo.library.utils.StringUtil
import com.dorsazo.library.utils.StringUtil.trimNull
import com.dorsazo.library.utils.TestingUtils
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BondState
import com.welie.blessed.GattStatus
import com.welie.blessed.WriteType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull

/**
 * Device object for the Eko DUO 3.
 */

open class EDDuo3Device(context: Context, peripheral: BluetoothPeripheral? = null) :
    EDDevice(context, peripheral), FilterEnabledDevice, ANCEnabledDevice {

    /**
     * Kept so destroy can cancel the firmware-version collector started in init.
     */
    private var firmwareVersionJob: Job? = null

    init {
        // Runs on the immediate main scope, so the streamer swap happens on the main thread as
        // soon as a distinct, non-null firmware version is emitted.
        firmwareVersionJob = mainImmediateScope.launch {
            firmwareVersionFlow.filterNotNull().distinctUntilChanged().collect {
                // Firmware at or above MULTIPLE_PACKET_PLAYBACK_MIN gets the multiple-packet
                // streamer and older firmware gets the other one; for example "0.2.5" selects the
                // older streamer. A null firmwareVersion is treated as "0.0.1", which always
                // selects the older streamer.
                deviceAudioStreamer =
                    if (StringUtil.isFirmwareNewerOrEqual(firmwareVersion ?: "0.0.1", MULTIPLE_PACKET_PLAYBACK_MIN)) {
                        EkoDuo3AudioStreamer(this@EDDuo3Device)
                    } else {
                        EkoCore2AudioStreamer(this@EDDuo3Device)
                    }
            }
        }
    }

    /**
     * Reported type switches to the DFU variant while isInOTA is set, so the same object is
     * classed differently during a firmware update.
     */
    override val type: EDBLEDeviceType get() {
        return if (isInOTA) {
            EDBLEDeviceType.DUO_3_DFU
        } else {
            EDBLEDeviceType.DUO_3
        }
    }

    /*** Outgoing Functions ***/

    override val isFirmwareVersionInDeviceName: Boolean get() {
        return false
    }

    /**
     * The stats logger and connection timer start only outside OTA. Notifications are set up
     * before the reads are issued. In OTA the firmware revision is read here as well, because
     * readDeviceInfo skips every read on an emulator.
     */
    override fun processAdditionalConnected() {
        Log.d(TAG, "Additional connected setup")
        if (!isInOTA) {
            startADPCMStatsLogger()
            createConnectionTimer(CONNECTION_TIME)
        }
        setupNotifyCharacteristics()
        readDeviceInfo()
        if (isInOTA) {
            readDeviceInfoFirmwareRevision()
        }
    }

    @SuppressLint("CheckResult")
    override fun readDeviceInfo() {
        // On an emulator nothing is read, so fields keep their defaults. Otherwise each read
        // result is applied later, when processOnCharacteristicWriteOrUpdate decodes the matching
        // characteristic.
        if (!TestingUtils.isProbablyRunningOnEmulator()) {
            Log.d(TAG, "Getting device info")
            readDeviceInfoFirmwareRevision()
            readDataService(DUO3_DATA_VOLUME_CHARACTERISTIC_UUID)
            readBattery()
            readDataService(DUO3_DATA_ANC_ENABLE_CHARACTERISTIC_UUID)
            readDataService(DUO3_DATA_TOUCH_ENABLE_CHARACTERISTIC_UUID)
            readDataService(DUO3_DATA_CUSTOM_NAME_CHARACTERISTIC_UUID)
            readDataService(DUO3_DATA_ECG_ENABLE_CHARACTERISTIC_UUID)
            readDataService(DUO3_DATA_BACKLIGHT_SETTING_CHARACTERISTIC_UUID)
            readDataService(DUO3_DATA_SETUP_COMPLETE_CHARACTERISTIC_UUID)
            readDataService(DUO3_DATA_ANALYSIS_AUDIO_PACKET_SIZE_CHARACTERISTIC_UUID)
            readDataService(DUO3_DATA_RECORDING_STATE_CHARACTERISTIC_UUID)
            readDataService(DUO3_DATA_RECORDING_DURATION_CHARACTERISTIC_UUID)
            // A false return means the serial-number read could not be started, so the field is
            // set to NOT_APPLICABLE instead of waiting for a value that will not come.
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
     * Clamps to MIN_VOLUME..MAX_VOLUME before sending one byte; for example 9 is sent as 6 and -2
     * as 0. volumeLevel itself is updated only when the characteristic value comes back through
     * processOnCharacteristicWriteOrUpdate.
     */
    override fun setVolume(volumeLevel: Int) {
        var vol = volumeLevel
        if (vol > maxVolume) {
            vol = maxVolume
        } else if (volumeLevel < minVolume) {
            vol = minVolume
        }

        val byteValue = vol.toByte()
        val byteArray = byteArrayOf(byteValue)
        writeDataService(DUO3_DATA_VOLUME_CHARACTERISTIC_UUID, byteArray)
    }

    /**
     * The name is cut to CUSTOM_NAME_MAX_LENGTH characters before the prefix is added, so a
     * 15-character name keeps its first 12 characters. The length is counted in UTF-16 chars, not
     * UTF-8 bytes. commonName is set locally before the write result is known, and the method
     * returns only whether the write could be started.
     */
    override fun setDeviceCommonName(newName: String): Boolean {
        val prefixedName = if (newName.length <= CUSTOM_NAME_MAX_LENGTH) {
            EDDevice.CUSTOM_NAME_TOKEN_PREFIX + newName
        } else {
            val croppedName = newName.substring(0, CUSTOM_NAME_MAX_LENGTH)
            EDDevice.CUSTOM_NAME_TOKEN_PREFIX + croppedName
        }

        commonName = prefixedName

        return writeDataService(
            DUO3_DATA_CUSTOM_NAME_CHARACTERISTIC_UUID,
            prefixedName.toByteArray(Charsets.UTF_8)
        )
    }

    /**
     * The local flag is set whatever writeDataService returns; a later read of the ANC
     * characteristic overwrites it with the device's value.
     */
    override fun turnOnActiveNoiseCancellation() {
        writeDataService(DUO3_DATA_ANC_ENABLE_CHARACTERISTIC_UUID, byteArrayOf(1))
        ancEnabled = true
    }

    override fun turnOffActiveNoiseCancellation() {
        writeDataService(DUO3_DATA_ANC_ENABLE_CHARACTERISTIC_UUID, byteArrayOf(0))
        ancEnabled = false
    }

    override val isActiveNoiseCancellationOn: Boolean
        get() = ancEnabled
    override val isActiveNoiseCancellationAvailable: Boolean
        get() = true

    /**
     * Like the ANC toggles, writes 1 or 0 and sets touchEnabled without checking the write result.
     */
    override fun turnOnTouch() {
        writeDataService(DUO3_DATA_TOUCH_ENABLE_CHARACTERISTIC_UUID, byteArrayOf(1))
        touchEnabled = true
    }

    override fun turnOffTouch() {
        writeDataService(DUO3_DATA_TOUCH_ENABLE_CHARACTERISTIC_UUID, byteArrayOf(0))
        touchEnabled = false
    }

    override val isTouchOn: Boolean
        get() = touchEnabled
    override val isTouchAvailable: Boolean
        get() = true

    override val isDeviceCustomNameAvailable: Boolean
        get() = true

    override val supportedFilterModeStrings: List<String>
        get() = supportedFilterModes.map { it.toString() }
    override val supportedFilterModes: List<EDFilterMode>
        get() = SUPPORTED_FILTERS

    /**
     * Returns early when the requested mode already matches the cached filterMode. The field is
     * not changed here; it changes only when the characteristic's value is decoded in
     * processOnCharacteristicWriteOrUpdate. Every mode other than Wide and Cardiac is sent as 2.
     */
    override fun setDeviceFilterMode(filterMode: EDFilterMode) {
        if (filterMode == this.filterMode) return

        val byteValue = when (filterMode) {
            EDFilterMode.EDFilterModeWide -> 0
            EDFilterMode.EDFilterModeCardiac -> 1
            else -> {
                // EDFilterModePulmonary
                2
            }
        }.toByte()

        val byteArray = byteArrayOf(byteValue)

        writeDataService(DUO3_DATA_MODE_FILTER_CHARACTERISTIC_UUID, byteArray)
    }


    /**
     * Records the notifying flag before touching the peripheral, so the flag changes even when no
     * peripheral is attached. Turning notifications on also issues one read, so the current mode
     * arrives without waiting for a change on the device.
     */
    private fun setNotifyFilterMode(enable: Boolean) {
        filterModeNotifying = enable

        _peripheral?.let { peripheral ->
            peripheral.safeSetNotify(
                DUO3_DATA_SERVICE_UUID,
                DUO3_DATA_MODE_FILTER_CHARACTERISTIC_UUID,
                enable,
            )

            if (enable) {
                peripheral.readCharacteristic(
                    DUO3_DATA_SERVICE_UUID,
                    DUO3_DATA_MODE_FILTER_CHARACTERISTIC_UUID,
                )
            }
        }
    }

    
    override fun enableFilterModeNotifications() {
        setNotifyFilterMode(true)
    }

    
    override fun disableFilterModeNotifications() {
        setNotifyFilterMode(false)
    }

    /**
     * Caches the status locally, then sends its value on the same characteristic that carries the
     * audio payload size. The device and processOnCharacteristicWriteOrUpdate tell the two apart
     * by magnitude.
     */
    override fun setAnalysisStatus(analysisStatus: EDAnalysisStatus): Boolean {
        this.analysisStatus = analysisStatus

        val byteArray = byteArrayOf(analysisStatus.value.toByte())

        return writeDataService(
            DUO3_DATA_ANALYSIS_AUDIO_PACKET_SIZE_CHARACTERISTIC_UUID,
            byteArray,
        )
    }

    
    /**
     * Accepts 20..255 inclusive and throws outside that range. toByte keeps the low eight bits, so
     * 255 goes out as 0xFF, and the reading side decodes it with toUByte back to 255.
     */
    @Throws(IllegalArgumentException::class)
    override fun setMaximumAudioPayload(size: Int): Boolean {
        if (size < AUDIO_PAYLOAD_MIN_SIZE || size > AUDIO_PAYLOAD_MAX_SIZE) {
            throw IllegalArgumentException("Audio payload size must be at least $AUDIO_PAYLOAD_MIN_SIZE and no greater than $AUDIO_PAYLOAD_MAX_SIZE")
        }

        val byteValue = size.toByte()
        val byteArray = byteArrayOf(byteValue)

        return writeDataService(
            DUO3_DATA_ANALYSIS_AUDIO_PACKET_SIZE_CHARACTERISTIC_UUID,
            byteArray,
        )
    }

    
    /**
     * The charger-connected characteristic is read from the DFU service in onServicesDiscovered,
     * but support is reported only outside OTA.
     */
    override fun supportsChargerConnected(): Boolean {
        return !isInOTA
    }


    /**
     * Same pattern as the other toggles: writes 1 or 0 and updates ecgEnableOn without checking
     * the write result.
     */
    override fun turnOnECGEnable() {
        writeDataService(DUO3_DATA_ECG_ENABLE_CHARACTERISTIC_UUID, byteArrayOf(1))
        ecgEnableOn = true
    }

    override fun turnOffECGEnable() {
        writeDataService(DUO3_DATA_ECG_ENABLE_CHARACTERISTIC_UUID, byteArrayOf(0))
        ecgEnableOn = false
    }

    override val isECGEnableOn: Boolean
        get() = ecgEnableOn
    override val isECGEnableAvailable: Boolean
        get() = true

    override val isAccelerometerAvailable: Boolean
        get() = true
    override val isHeartRateAvailable: Boolean
        get() = true
    override val isImpedanceAvailable: Boolean
        get() = true
    override val isSetupCompleteAvailable: Boolean
        get() = true

    override fun canSetBacklight(): Boolean {
        return true
    }

    /**
     * Sends the setting's value as one byte and caches the setting before any confirmation
     * arrives.
     */
    override fun setBacklightValue(value: EDBacklightSetting) {
        writeDataService(DUO3_DATA_BACKLIGHT_SETTING_CHARACTERISTIC_UUID, byteArrayOf(value.value.toByte()))
        backlight = value
    }

    override fun setSetupComplete() {
        writeSetupComplete(true)
    }

    
    /**
     * Encodes true as 1 and false as 0. The cached setupComplete is not changed here; it follows
     * the value read back from the device.
     */
    override fun writeSetupComplete(setupComplete: Boolean): Boolean {
        val byteArray = byteArrayOf(if (setupComplete) 1 else 0)
        return writeDataService(DUO3_DATA_SETUP_COMPLETE_CHARACTERISTIC_UUID, byteArray)
    }

    override val isSetupComplete: Boolean
        get() = setupComplete


    /*** EKO Internal ***/

    override fun supportsOTA(): Boolean {
        return true
    }

    /**
     * Returns null when there is no peripheral or the bootloader service lacks the characteristic.
     */
    override fun getOTACharacteristic(): BluetoothGattCharacteristic? =
        peripheral?.getCharacteristic(DUO3_BOOTLOADER_SVC_UUID, DUO3_BOOTLOADER_CHAR_UUID)

    override fun supportsAssetTransfer(): Boolean {
        return true
    }

    override val assetTransferCharacteristic: BluetoothGattCharacteristic?
        get() = peripheral?.getCharacteristic(
            DUO3_DATA_SERVICE_UUID,
            DUO3_DATA_ASSET_TRANSFER_CHARACTERISTIC_UUID
        )

    override val debugDataCharacteristic: BluetoothGattCharacteristic?
        get() = peripheral?.getCharacteristic(
            DUO3_DATA_SERVICE_UUID,
            DUO3_DATA_DEBUG_CHARACTERISTIC_UUID
        )


    

    /**
     * A separate set from supportedFilterModes, which is used for the mode byte written in
     * setDeviceFilterMode.
     */
    override val deviceFilterModes: Set<EDFilterMode>
        get() = setOf(
            EDFilterMode.EDFilterModeDiaphragm,
            EDFilterMode.EDFilterModeBell,
            EDFilterMode.EDFilterModeMidrange,
            EDFilterMode.EDFilterModeExtended
        )

    /**
     * Sends the single byte produced by RecordingState.toByte; incoming values are decoded with
     * RecordingState.parse.
     */
    override fun writeDeviceRecordingState(state: RecordingState): Boolean {
        val byteArray = byteArrayOf(state.toByte())
        return writeDataService(DUO3_DATA_RECORDING_STATE_CHARACTERISTIC_UUID, byteArray)
    }

    /**
     * toByte keeps only the low eight bits, so 300 is sent as 44. The reading side treats the byte
     * as unsigned, 0..255.
     */
    override fun writeDeviceRecordingDuration(recordingTime: Int): Boolean {
        val byteArray = byteArrayOf(recordingTime.toByte())
        return writeDataService(DUO3_DATA_RECORDING_DURATION_CHARACTERISTIC_UUID, byteArray)
    }


    /*** Incoming Functions ***/

    override fun onCharacteristicUpdate(
        peripheral: BluetoothPeripheral,
        value: ByteArray,
        characteristic: BluetoothGattCharacteristic,
        status: GattStatus,
        read: Boolean,
    ) {
        // The base class sees every callback first, including failed ones. Only successful
        // callbacks are dispatched below.
        super.onCharacteristicUpdate(peripheral, value, characteristic, status, read)

        if (status != GattStatus.SUCCESS) {
            // don't handle callbacks for non-successful read/writes
            return
        }

        when (characteristic.uuid) {
            DUO3_BOOTLOADER_CHAR_UUID -> {
                bootloaderCharacteristicChanged(value, characteristic)
            }

            DUO3_DATA_STREAM_CHARACTERISTIC_UUID -> {
                processADPCM(value)
            }

            // Only notifications shorter than a full ADPCM packet are passed on, as requests from
            // the device for more playback audio. Reads, and values of packet size or larger, are
            // ignored.
            DUO3_DATA_AUDIO_PLAYBACK_CHARACTERISTIC_UUID -> {
                if (!read && value.size < ADPCMPacket.MINIMUM_BYTES) {
                    deviceAudioStreamer?.onAudioRequest(value)
                }
            }

            DUO3_DFU_CHARGER_CONNECTED_CHARACTERISTIC_UUID -> {
                // Decoded from the value parameter. An empty
                // value means NotAvailable, 0x01 means Charging, and any other first byte means
                // NotCharging.
                val auxBytes = value
                chargingStatus = if (auxBytes.isEmpty()) {
                    EDLibCore.EDChargingStatus.NotAvailable
                } else {
                    if (auxBytes[0] == 0x01.toByte()) {
                        EDLibCore.EDChargingStatus.Charging
                    } else {
                        EDLibCore.EDChargingStatus.NotCharging
                    }
                }
            }

            // Responses that arrive before assetManager exists are logged and dropped, not queued.
            DUO3_DATA_ASSET_TRANSFER_CHARACTERISTIC_UUID -> {
                val manager = assetManager
                if (manager != null) {
                    manager.processResponse(value)
                } else {
                    Log.e(TAG, "asset transfer response received but asset manager not initialized!" )
                }
            }

            // Reads only log the current state. A notification means the device itself changed
            // recording state, so onRecordingCommand runs only for those.
            DUO3_DATA_RECORDING_STATE_CHARACTERISTIC_UUID -> {
                Log.v(TAG, "recording state (read $read): $recordingState")
                if (!read) {
                    onRecordingCommand()
                }
            }

            DUO3_DATA_DEBUG_CHARACTERISTIC_UUID -> {
                // debug data
                assetManager?.processDebugResponse(value)
            }
        }
    }

    /**
     * Each branch reads value[0] directly, so every handled characteristic is expected to carry at
     * least one byte. Unlisted UUIDs are ignored.
     */
    override fun processOnCharacteristicWriteOrUpdate(
        value: ByteArray,
        characteristic: BluetoothGattCharacteristic,
        status: GattStatus,
        readOrWrite: Boolean,
    ) {
        when (characteristic.uuid) {
            DUO3_DATA_VOLUME_CHARACTERISTIC_UUID -> {
                volumeLevel = value[0].toInt()
            }

            DUO3_DATA_MODE_FILTER_CHARACTERISTIC_UUID -> {
                // The raw byte is first mapped to the older filter-mode enum and then converted,
                // so the byte values follow that enum's numbering.
                val core2FilterMode = EDLibCore.EDCore2FilterMode.core2FilterModeFromInt(value[0].toInt())
                filterMode = EDFilterMode.filterModeFromCore2FilterMode(core2FilterMode)
            }

            DUO3_DATA_ANC_ENABLE_CHARACTERISTIC_UUID -> {
                ancEnabled = value[0] > 0
            }

            DUO3_DATA_TOUCH_ENABLE_CHARACTERISTIC_UUID -> {
                touchEnabled = (value[0] > 0)
            }

            DUO3_DATA_CUSTOM_NAME_CHARACTERISTIC_UUID -> {
                // Trailing nulls are stripped before decoding, then toTrimmedName is applied to
                // the result.
                commonName = String(value.trimNull(), Charsets.UTF_8).toTrimmedName()
            }

            DUO3_DATA_ECG_ENABLE_CHARACTERISTIC_UUID -> {
                ecgEnableOn = value[0] > 0
            }

            DUO3_DATA_BACKLIGHT_SETTING_CHARACTERISTIC_UUID -> {
                backlight = EDBacklightSetting.fromValue(value[0])
            }

            // A device that reports setup as not complete is treated as a first connection. A
            // value of true never clears isFirstConnection here.
            DUO3_DATA_SETUP_COMPLETE_CHARACTERISTIC_UUID -> {
                setupComplete = value[0] > 0
                if (!setupComplete) {
                    isFirstConnection = true
                }
            }

            DUO3_DATA_ANALYSIS_AUDIO_PACKET_SIZE_CHARACTERISTIC_UUID -> {
                // values above 20 are a payload size, the rest an analysis status

                val number = value[0].toUByte()

                // Byte values 21..255 are taken as a payload size and anything else as an analysis
                // status. When only one kind has been seen, the other is filled in with Unknown or
                // a payload of 20.
                if (number.toInt() > AUDIO_PAYLOAD_MIN_SIZE) {
                    // For example, a byte of 0xF4 reads as 244, which is above 20, so
                    // maximumAudioPayload becomes 244 and a missing status becomes Unknown. A byte
                    // of 3 becomes the status, with the payload defaulting to 20 if unset.
                    if (analysisStatus == null) {
                        analysisStatus = EDAnalysisStatus.Unknown
                    }
                    maximumAudioPayload = number.toInt()
                } else {
                    if (maximumAudioPayload == null) {
                        maximumAudioPayload = AUDIO_PAYLOAD_MIN_SIZE
                    }
                    analysisStatus = EDAnalysisStatus.fromValue(number.toUByte())
                }
            }

            DUO3_DATA_RECORDING_STATE_CHARACTERISTIC_UUID -> {
                recordingState = RecordingState.parse(value[0])
            }

            DUO3_DATA_RECORDING_DURATION_CHARACTERISTIC_UUID -> {
                // The byte is read as unsigned, so values range from 0 to 255.
                recordingDuration = value[0].toUByte().toInt()
            }
        }
    }


    /**
     * The size of the first notification is recorded once, even if it is empty. The payload is
     * then walked as a run of packets, each sized by its leading type byte.
     */
    override fun processADPCM(value: ByteArray, result: ((ADPCMPacket) -> Unit)?) {
        if (!sentADPCMPayloadSize) {
            adpcmPayloadSize = value.size
            sentADPCMPayloadSize = true
        }
        if (value.isEmpty()) return
        // iterate the payload
        var currentPosition = 0
        while (currentPosition < value.size) {
            // The sizes fit the sensor layout read by the extract functions: 22 bytes of audio,
            // then 6 bytes of accelerometer data for 28, then 2 bytes of impedance and 1 of heart
            // rate for 31.
            val adpcmPacketSize = when (value[currentPosition].toInt()) {
                0x01 -> {
                    // Fast ADPCM packet type
                    22
                }

                0x02 -> {
                    // Data packet type
                    28
                }

                0x03 -> {
                    // Data Heart Rate Packet
                    31
                }

                else -> {
                    // Unknown type, skip a single byte
                    1
                }
            }
            val packetEnd = currentPosition + adpcmPacketSize
            // are we reading past the end of the array?
            if (packetEnd > value.size) {
                // A truncated final packet is dropped, not carried over to the next notification.
                break
            } else {
                val packet = ADPCMPacket(value.copyOfRange(currentPosition, packetEnd))
                if (adpcmPacketSize >= ADPCMPacket.MINIMUM_BYTES) {
                    // With no adpcmManager, parsing stops at the first full packet, and neither
                    // result nor any flow sees the rest of the payload.
                    adpcmManager?.receivePacket(packet) ?: break
                    result?.invoke(packet)
                    // Only type 3 packets are long enough for the impedance and heart-rate
                    // offsets; type 2 packets feed only the accelerometer flow.
                    when (value[currentPosition]) {
                        0x02.toByte() -> {
                            _accelerometerDataFlow.emit(extractAccelerometerData(packet.bytes))
                        }

                        0x03.toByte() -> {
                            _accelerometerDataFlow.emit(extractAccelerometerData(packet.bytes))
                            _impedanceDataFlow.emit(extractImpedance(packet.bytes).toUShort())
                            val heartRate = extractHeartRate(packet.bytes)
                            _heartRateFlow.emit(heartRate.toUByte())
                        }
                    }
                }
                // Unknown type bytes advance by one, so parsing resynchronises on the next byte
                // that matches a known type.
                currentPosition += adpcmPacketSize
            }
        }
    }

    /**
     * Reads three little-endian signed shorts from bytes 22..27; for example bytes 0x10 0x00 give
     * x = 16.
     */
    private fun extractAccelerometerData(byteArray: ByteArray): AccelerometerData {
        // x, y and z follow the first 22 bytes of the packet
        val accelBytes =
            byteArray.copyOfRange(
                22,
                22 + 3 * Short.SIZE_BYTES
            )

        val byteBufferAccelBytes = ByteBuffer.wrap(accelBytes)
        byteBufferAccelBytes.order(ByteOrder.LITTLE_ENDIAN)
        val x = byteBufferAccelBytes.short
        val y = byteBufferAccelBytes.short
        val z = byteBufferAccelBytes.short

        return AccelerometerData(x, y, z)
    }

    /**
     * Reads bytes 28..29 as a little-endian signed short. The caller turns it into UShort, so 0xFF
     * 0xFF becomes 65535, not -1.
     */
    private fun extractImpedance(byteArray: ByteArray): Short {
        val startIndex = 22 + 3 * Short.SIZE_BYTES
        val endIndex = startIndex + Short.SIZE_BYTES

        val impedanceBytes = byteArray.copyOfRange(startIndex, endIndex)
        val byteBuffer = ByteBuffer.wrap(impedanceBytes)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)

        return byteBuffer.short
    }

    /**
     * Returns byte 30, the last byte of a 31-byte type 3 packet. The caller's toUByte turns a
     * signed -56 into 200.
     */
    private fun extractHeartRate(byteArray: ByteArray): Byte {
        val startIndex = 22 + 3 * Short.SIZE_BYTES + Short.SIZE_BYTES

        return byteArray[startIndex]
    }


    /**
     * Runs on the handler's thread. The manager's sequence counter is incremented before the reset
     * packet is built from the sequence number passed in. The packet goes to the stream
     * characteristic without response, and nothing is sent if the manager or the packet is null.
     */
    override fun sendAdpcmResetFromAdpcmManager(sequenceNumber: Byte) {
        handler.post {
            adpcmManager?.let { adpcmManager ->
                adpcmManager.incSequenceNumber()
                Log.d(
                    TAG,
                    "Sending Codec Reset to device with seq # $sequenceNumber"
                )
                adpcmManager.createCodecResetPacket(sequenceNumber)?.let {
                    writeDataService(DUO3_DATA_STREAM_CHARACTERISTIC_UUID, it)
                }
            }
        }
    }

    /**
     * A false return means the charger characteristic could not be read, so charging status is set
     * to NotAvailable right away. In OTA, connection handling then continues directly; otherwise
     * bonding is started if none exists. When the read does start, none of this runs here, and the
     * status is set later from the read result in onCharacteristicUpdate.
     */
    override fun onServicesDiscovered(peripheral: BluetoothPeripheral) {
        super.onServicesDiscovered(peripheral)
        Log.d(TAG, "Discovering services in device " + this.javaClass.name)
        if (!readDfuService(DUO3_DFU_CHARGER_CONNECTED_CHARACTERISTIC_UUID)) {
            chargingStatus = EDLibCore.EDChargingStatus.NotAvailable

            if (isInOTA) {
                handleConnected(peripheral)
            } else {
                if (peripheral.bondState == BondState.NONE) {
                    peripheral.createBond()
                }
            }
        }
    }

    override val maxVolume: Int get() {
        return MAX_VOLUME
    }

    override val minVolume: Int get() {
        return MIN_VOLUME
    }

    override val numberOfECGChannels: Int get() {
        return ECG_CHANNELS
    }

    /**
     * Constructed fresh on each call with fixed flags.
     */
    override fun initSignalQualityManager(): SignalQualityAlgorithmManager {
        return SignalQualityAlgorithmManager(true, false, true)
    }

    /**
     * A new manager is returned on every call, bound to this device.
     */
    override fun getADPCMManager(): ADPCMManager {
        return Duo3ADPCMManager(this)
    }

    override fun writeADPCMInternal(packet: ByteArray): Boolean {
        return writeDataService(DUO3_DATA_AUDIO_PLAYBACK_CHARACTERISTIC_UUID, packet)
    }

    /**
     * Writes to the stream and playback characteristics go without response, so audio traffic does
     * not wait for acknowledgements; all other writes ask for a response. Returns false when there
     * is no peripheral or the data service lacks the characteristic; otherwise returns whether the
     * peripheral accepted the write.
     */
    private fun writeDataService(characteristicUuid: UUID, data: ByteArray): Boolean {
        val writeType =
            if (characteristicUuid == DUO3_DATA_STREAM_CHARACTERISTIC_UUID || characteristicUuid == DUO3_DATA_AUDIO_PLAYBACK_CHARACTERISTIC_UUID)
                WriteType.WITHOUT_RESPONSE
            else
                WriteType.WITH_RESPONSE

        peripheral?.let { nonNullPeripheral ->
            val characteristic =
                nonNullPeripheral.getCharacteristic(DUO3_DATA_SERVICE_UUID, characteristicUuid)
            if (characteristic != null) {
                return nonNullPeripheral.writeCharacteristic(characteristic, data, writeType)
            }
        }

        return false
    }

    /**
     * Same lookup as writeDataService on the data service. false means the read was not issued,
     * which callers such as readDeviceInfo rely on to fall back to defaults.
     */
    private fun readDataService(characteristicUuid: UUID): Boolean {
        peripheral?.let { nonNullPeripheral ->
            val characteristic =
                nonNullPeripheral.getCharacteristic(DUO3_DATA_SERVICE_UUID, characteristicUuid)
            if (characteristic != null) {
                return nonNullPeripheral.readCharacteristic(characteristic)
            }
        }

        return false
    }

    
    /**
     * Like readDataService, but looks the characteristic up on the DFU service, which is where the
     * charger-connected characteristic sits.
     */
    private fun readDfuService(characteristicUuid: UUID): Boolean {
        peripheral?.let { nonNullPeripheral ->
            val characteristic =
                nonNullPeripheral.getCharacteristic(DUO3_DFU_SERVICE_UUID, characteristicUuid)
            if (characteristic != null) {
                return nonNullPeripheral.readCharacteristic(characteristic)
            }
        }

        return false
    }

    /**
     * Cancels the firmware-version collector after the base cleanup, so no new streamer is created
     * for a destroyed device.
     */
    override fun destroy() {
        super.destroy()
        firmwareVersionJob?.cancel()
    }

    

    companion object {
        const val TAG = "EDDuo3Device"

        private const val MIN_VOLUME = 0
        private const val MAX_VOLUME = 6
        private const val ECG_CHANNELS = 2

        /**
         * Passed to createConnectionTimer in milliseconds.
         */
        private const val CONNECTION_TIME = 10000L // 10 seconds

        /**
         * Also the dividing line on the analysis/payload characteristic: values up to 20 are
         * statuses and values above it are payload sizes.
         */
        private const val AUDIO_PAYLOAD_MIN_SIZE = 20
        private const val AUDIO_PAYLOAD_MAX_SIZE = 255

        /**
         * Counted in characters before the custom-name prefix is added.
         */
        private const val CUSTOM_NAME_MAX_LENGTH = 12

        private val SUPPORTED_FILTERS =
            listOf(
                EDFilterMode.EDFilterModeWide,
                EDFilterMode.EDFilterModeCardiac,
                EDFilterMode.EDFilterModePulmonary,
            )

        /**
         * Compared with isFirmwareNewerOrEqual in init to choose the audio streamer.
         */
        private const val MULTIPLE_PACKET_PLAYBACK_MIN = "0.2.6"

        /**
         * Every write, and every read through readDataService, looks its characteristic up under
         * this service.
         */
        @JvmField
        val DUO3_DATA_SERVICE_UUID: UUID = UUID.fromString("37C205D6-3D62-43CD-81FB-1E7931950022")
        @JvmField
        val DUO3_DATA_STREAM_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("41966176-C762-428C-98DA-2A371AAE1C49")
        @JvmField
        val DUO3_DATA_AUDIO_PLAYBACK_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("C320D257-D7BE-46AC-9A37-7A4EDFA84BCE")
        @JvmField
        val DUO3_DATA_VOLUME_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("34696772-1597-429D-A2E3-5C036F9F39DE")
        @JvmField
        val DUO3_DATA_ANALYSIS_AUDIO_PACKET_SIZE_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("611CA734-3C3D-4FF7-B908-3587E127DB41")
        @JvmField
        val DUO3_DATA_CUSTOM_NAME_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("2AF120D7-4D40-4FF1-96C6-D803455A3959")
        @JvmField
        val DUO3_DATA_RECORDING_STATE_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("CD54FB7B-61A4-40A4-A34A-E6CFEAE11AA6")
        @JvmField
        val DUO3_DATA_RECORDING_DURATION_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("8CED7DE2-6D15-4E8C-932D-C2BE048146DA")
        @JvmField
        val DUO3_DATA_PAIRING_FAILURE_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("40B90C02-9306-4DCF-94BD-4CC71515026A")
        @JvmField
        val DUO3_DATA_MODE_FILTER_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("75F0A9DA-183D-4CE6-BC9B-334812D40A1E")
        @JvmField
        val DUO3_DATA_ANC_ENABLE_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("E6EA3564-D144-4DD3-A884-C9AAA3BFCC19")
        @JvmField
        val DUO3_DATA_TOUCH_ENABLE_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("BA0E9DCD-EA10-4AA3-9190-B848598F2F75")
        @JvmField
        val DUO3_DATA_SETUP_COMPLETE_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("CC719BF7-7AAA-47CE-9CD7-29F223B4B61E")
        @JvmField
        val DUO3_DATA_ECG_ENABLE_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("600554E8-C6A4-4218-8488-39697AFC7D6A")
        @JvmField
        val DUO3_DATA_BACKLIGHT_SETTING_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("72BB4346-7487-4552-8779-121DF2435162")

        @JvmField
        val DUO3_DATA_DEBUG_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("EA73858B-9185-4958-9A7E-7204C3E198E6")
        @JvmField
        val DUO3_DATA_ASSET_TRANSFER_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("19BE0323-442C-4F80-A0A0-5B7C204FB883")

        /**
         * Read through readDfuService; it holds the charger-connected characteristic.
         */
        @JvmField
        val DUO3_DFU_SERVICE_UUID: UUID = UUID.fromString("C2D4F30F-E149-43F5-B1B5-B31E7C2EF5D4")
        @JvmField
        val DUO3_DFU_START_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("31DDCAB1-2788-4AF0-B019-9307CEBFAF53")
        @JvmField
        val DUO3_DFU_CHARGER_CONNECTED_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("580B41EC-243F-42D6-A922-8CD6DEF5F941")

        @JvmField
        val DUO3_ADV_ID: UUID = UUID.fromString("C2DE8ABD-959B-4F00-BD84-556A0F45EE28")
        @JvmField
        val DUO3_SCANNING_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("12CAE281-318D-4C0D-A2AF-176639A5C54D")

        @JvmField
        val DUO3_DFU_SVC_ID: UUID = UUID.fromString("B532B98B-7D69-4CDB-B7D0-297A77478790")
        @JvmField
        val DUO3_DFU_DEVICE_INFO_CHAR_UUID: UUID =
            UUID.fromString("B532B98C-7D69-4CDB-B7D0-297A77478790")
        @JvmField
        val DUO3_BOOTLOADER_SVC_UUID: UUID = UUID.fromString("00060000-F8CE-11E4-ABF4-0002A5D5C51B")
        /**
         * Its notifications go to bootloaderCharacteristicChanged, and getOTACharacteristic
         * returns it from the bootloader service.
         */
        @JvmField
        val DUO3_BOOTLOADER_CHAR_UUID: UUID = UUID.fromString("00060001-F8CE-11E4-ABF4-0002A5D5C51B")
    }
}
