/*
 * Adapts a CORE-type BLE peripheral to the shared EDDevice contract, and all traffic goes over one
 * data characteristic. Volume bytes and ADPCM packets are sent through write as writes without
 * response. Incoming notifications on that characteristic carry the battery and volume levels in
 * their first two bytes, and their payload is handed to processADPCM. After connecting, the device
 * requests a bond if it has none, raises the connection priority, arms a connection timer, enables
 * notifications and reads device info. Most optional features report that they are unavailable or
 * do nothing.
 */
package com.dorsazo.library.device

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.util.Log
import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.ADPCMPacket
import com.dorsazo.library.CoreADPCMManager
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.device.enums.EDAnalysisStatus
import com.dorsazo.library.device.enums.EDBacklightSetting
import com.dorsazo.library.device.enums.EDFilterMode
import com.dorsazo.library.getName
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BondState
import com.welie.blessed.ConnectionPriority
import com.welie.blessed.GattStatus
import com.welie.blessed.WriteType
import java.util.UUID

internal open class EDCoreDevice(context: Context, peripheral: BluetoothPeripheral? = null): EDDevice(context, peripheral) {

    companion object {
        const val TAG = "EDCoreDevice"

        @JvmField val CORE_DATA_SVC_UUID: UUID = UUID.fromString("5BF6E500-9999-11E3-A116-0002A5D5C51B")
        @JvmField val CORE_DATA_CHAR_UUID: UUID = UUID.fromString("BA9C5360-9999-11E3-966F-0002A5D5C51B")

        /**
         * Passed to createConnectionTimer in processAdditionalConnected.
         */
        private const val CONNECTION_TIME = 6000L

        // Volume range accepted by the device
        private const val MIN_VOLUME = 0
        private const val MAX_VOLUME = 6

        /**
         * Reported by numberOfECGChannels, so callers see no ECG channels.
         */
        private const val ECG_CHANNELS = 0

        /**
         * This list is empty, so supportedFilterModeStrings also returns an empty list.
         */
        private val SUPPORTED_FILTERS = listOf<EDFilterMode>()
    }

    override val type: EDBLEDeviceType get() {
        return EDBLEDeviceType.CORE
    }

    /**
     * Returns false when there is no peripheral or the data characteristic is not among its
     * discovered services; otherwise returns the result of writeCharacteristic. A BLE write
     * without response gets no acknowledgement from the device, so true cannot mean the device
     * received the bytes.
     */
    private fun write(data: ByteArray): Boolean {
        return this.peripheral?.let { peripheral ->
            peripheral.getCharacteristic(CORE_DATA_SVC_UUID, CORE_DATA_CHAR_UUID)?.let { characteristic ->
                peripheral.writeCharacteristic(characteristic, data, WriteType.WITHOUT_RESPONSE)
            }
        } ?: false
    }

    override fun setVolume(volumeLevel: Int) {
        // Clamps into MIN_VOLUME..MAX_VOLUME, so 9 becomes 6, -2 becomes 0 and 4 stays 4, and the
        // result is sent as a single byte.
        val volume = volumeLevel.run {
            when {
                this > MAX_VOLUME -> MAX_VOLUME
                this < MIN_VOLUME -> MIN_VOLUME
                else -> this
            }
        }.toByte()

        write(byteArrayOf(volume))
        // Runs whether or not write returned true.
        incSequenceNumber()
    }

    override val deviceFilterModes: Set<EDFilterMode> get() {
        return emptySet()
    }

    /**
     * Maps supportedFilterModes, which for this class is SUPPORTED_FILTERS.
     */
    override val supportedFilterModeStrings: List<String> get() {
        return supportedFilterModes.map { it.toString() }
    }

    override val supportedFilterModes: List<EDFilterMode> get() {
        return SUPPORTED_FILTERS
    }

    override fun setDeviceFilterMode(filterMode: EDFilterMode) {
    }

    override fun setBacklightValue(value: EDBacklightSetting) {
    }

    override fun enableFilterModeNotifications() {
    }

    override fun disableFilterModeNotifications() {
    }

    override fun turnOffActiveNoiseCancellation() {
    }

    override fun turnOnActiveNoiseCancellation() {
    }

    override fun turnOffECGEnable() {
    }

    override fun turnOnECGEnable() {
    }

    override fun turnOnTouch() {
    }

    override fun turnOffTouch() {
    }

    /**
     * Does nothing unless readyToReadDeviceInfo returns true.
     */
    override fun readDeviceInfo() {
        if (readyToReadDeviceInfo()) {
            Log.d(TAG, "Getting device info")

            // The firmware version is read from the advertised name, which matches
            // isFirmwareVersionInDeviceName returning true.
            firmwareVersion = this.peripheral?.let { peripheral ->
                peripheral.getName(context)
            }

            // A false return from the serial number read leaves mcuSerialNumber as NOT_APPLICABLE.
            if (!readDeviceInfoSerialNumber()) {
                mcuSerialNumber = NOT_APPLICABLE
                firmwareVersion = firmwareVersion
            }

            // A false return from the hardware revision read leaves hardwareRevision as
            // NOT_APPLICABLE.
            if (!readDeviceInfoHardwareRevision()) {
                hardwareRevision = NOT_APPLICABLE
                firmwareVersion = firmwareVersion
            }
        }
    }

    override fun supportsChargerConnected(): Boolean {
        return false
    }

    override fun canSetBacklight(): Boolean {
        return false
    }

    override val minVolume: Int get() {
        return MIN_VOLUME
    }

    override val maxVolume: Int get() {
        return MAX_VOLUME
    }

    /**
     * Each call builds a new CoreADPCMManager bound to this device.
     */
    override fun getADPCMManager(): ADPCMManager {
        return CoreADPCMManager(this)
    }

    /**
     * ADPCM packets go over the same characteristic as volume bytes.
     */
    override fun writeADPCMInternal(packet: ByteArray): Boolean {
        return write(packet)
    }

    override fun onServicesDiscovered(peripheral: BluetoothPeripheral) {
        // Base service handling runs first. A bond is then requested only when the state is NONE,
        // so nothing is requested while the device is bonding or already bonded.
        super.onServicesDiscovered(peripheral)

        Log.d(TAG, "Discovering services")

        val bondStateLocal = peripheral.bondState
        if (bondStateLocal == BondState.NONE) {
            peripheral.createBond()
        }
    }

    override fun processAdditionalConnected() {
        Log.d(TAG, "Additional connected setup")

        // The steps run in order: stats logging and the OTA check come before the connection
        // priority request, the timer and notification setup, and device info is read last.
        startADPCMStatsLogger()

        // Records only whether an OTA characteristic is present.
        hasOtaCharacteristic = (getOTACharacteristic() != null)

        this.peripheral?.requestConnectionPriority(ConnectionPriority.HIGH)

        createConnectionTimer(CONNECTION_TIME)
        setupNotifyCharacteristics()

        chargingStatus = chargingStatus

        readDeviceInfo()
    }

    override fun onCharacteristicUpdate(
        peripheral: BluetoothPeripheral,
        value: ByteArray,
        characteristic: BluetoothGattCharacteristic,
        status: GattStatus,
        read: Boolean
    ) {
        // The base class handles every update first; this class then reacts only to successful
        // notifications on the data characteristic, not to reads.
        super.onCharacteristicUpdate(peripheral, value, characteristic, status, read)

        if (status == GattStatus.SUCCESS) {
            if (characteristic.uuid == CORE_DATA_CHAR_UUID) {
                if (!read) {
                    processADPCM(value) {
                        // Quick Record: volume stepped up and back down within 300 ms
                        if (Math.abs(volumeLevel - lastVolumeLevel) == 1
                            && lastVolumeLevel != -1){

                            // volDiff is zero when the current level equals the level recorded two
                            // changes back. For example, with recorded levels 3 and then 4, a
                            // change back to 3 gives 3 - 3 = 0, and the command fires if the
                            // previous recorded change happened at most 300,000,000 ns before.
                            val volDiff = quickRecordLastLastVolumeLevel - volumeLevel

                            if (volDiff == 0
                                && (System.nanoTime() - quickRecordActivationNanoTime) <= 300_000_000L){
                                    onRecordingCommand()
                            }

                            // The timestamp and level history move forward after every one-step
                            // change, whether or not the command fired.
                            quickRecordActivationNanoTime = System.nanoTime()
                            quickRecordLastLastVolumeLevel = quickRecordLastVolumeLevel
                            quickRecordLastVolumeLevel = volumeLevel
                        }
                    }
                }
            }
        }
    }

    /**
     * Values shorter than ADPCMPacket.MINIMUM_BYTES are ignored.
     */
    override fun processOnCharacteristicWriteOrUpdate(value: ByteArray, characteristic: BluetoothGattCharacteristic, status: GattStatus, readOrWrite: Boolean) {
        if (characteristic.uuid == CORE_DATA_CHAR_UUID) {
            if (value.size >= ADPCMPacket.MINIMUM_BYTES) {
                (value[1].toInt() and 0x07).let { volume ->
                    if (volume != volumeLevel) {
                        // The volume is the low three bits of byte 1, for example 0x15 and 0x07
                        // gives 5, so it ranges 0 to 7 even though setVolume sends at most 6.
                        volumeLevel = volume
                    } else {
                        // lastVolumeLevel is set only when a value repeats the current level, so
                        // right after a change it still holds the previous level.
                        lastVolumeLevel = volume
                    }
                }
                // The battery level is the low seven bits of byte 0, for example 0xE4 gives 100.
                batteryLevel = value[0].toInt() and 0x7F
            }
        }
    }

    override val isDeviceCustomNameAvailable: Boolean get() {
        return false
    }

    override fun setDeviceCommonName(newName: String): Boolean {
        return false
    }

    override val isHeartRateAvailable: Boolean get() {
        return false
    }

    override fun supportsAssetTransfer(): Boolean {
        return false
    }

    override val isActiveNoiseCancellationAvailable: Boolean get() {
        return false
    }

    override fun setMaximumAudioPayload(size: Int): Boolean {
        return false
    }

    override val isAccelerometerAvailable: Boolean get() {
        return false
    }

    override val isImpedanceAvailable: Boolean get() {
        return false
    }

    override val isActiveNoiseCancellationOn: Boolean get() {
        return false
    }

    override val isECGEnableAvailable: Boolean get() {
        return false
    }

    override val isECGEnableOn: Boolean get() {
        return false
    }

    override val isTouchAvailable: Boolean get() {
        return false
    }

    override val isTouchOn: Boolean get() {
        return false
    }

    override val numberOfECGChannels: Int get() {
        return ECG_CHANNELS
    }

    override fun setAnalysisStatus(analysisStatus: EDAnalysisStatus): Boolean {
        return false
    }

    override fun sendAdpcmResetFromAdpcmManager(sequenceNumber: Byte) {
        // The work is posted to the handler and runs later. If adpcmManager is null, nothing is
        // sent. The manager's sequence number is incremented, but the log and the reset packet use
        // the sequenceNumber argument, and a null packet is not written.
        this.handler.post {

            this.adpcmManager?.let { manager ->
                manager.incSequenceNumber()
                Log.d(TAG, "Sending Codec Reset to device with seq # $sequenceNumber")
                manager.createCodecResetPacket(sequenceNumber)?.let {
                    this.write(it)
                }
            }
        }
    }

    override fun supportsOTA(): Boolean {
        return false
    }

    /**
     * Consistent with readDeviceInfo, which takes the firmware version from the peripheral's name.
     */
    override val isFirmwareVersionInDeviceName: Boolean get() {
        return true
    }

    /**
     * Does nothing, in line with isSetupCompleteAvailable returning false.
     */
    override fun setSetupComplete() {
    }

    override val isSetupCompleteAvailable: Boolean get() {
        return false
    }

    override val isSetupComplete: Boolean get() {
        return false
    }

    override fun writeSetupComplete(setupComplete: Boolean): Boolean {
        return false
    }
}
