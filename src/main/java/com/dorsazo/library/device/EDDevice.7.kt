package com.dorsazo.library.device

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.ADPCMPacket
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState
import com.dorsazo.library.EDLibCoreAccessor
import com.dorsazo.library.adpcm.ADPCMDependent
import com.dorsazo.library.adpcm.EkoDeviceAudioStreamer
import com.dorsazo.library.device.enums.EDBondingState
import com.dorsazo.library.getName
import com.dorsazo.library.interfaces.EDPeripheralSignalQualityListener
import com.dorsazo.library.ota.EDOTAManager
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback
import com.welie.blessed.GattStatus
import com.welie.blessed.PhyType
import java.io.File
import java.io.Serializable
import kotlinx.coroutines.launch

abstract class EDDevice: BluetoothPeripheralCallback(), ADPCMDependent, Serializable {

    private var connectionState: EDLibCoreConnectionState? = null

    private val handler = Handler(Looper.getMainLooper())

    private var firmwareVersion: String? = null

    private var deviceAudioStreamer: EkoDeviceAudioStreamer? = null

    private var isRecording = false

    private var sentADPCMPayloadSize = false

    private var connectionTimer: CountDownTimer? = null

    private var adpcmManager: ADPCMManager? = null

    private var otaManager: EDOTAManager? = null

    override fun onServicesDiscovered(peripheral: BluetoothPeripheral) {
        // This is checked again on every service discovery, and the charging status is reset to
        // Unknown.
        hasOtaCharacteristic = this.getOTACharacteristic() != null

        setChargingStatus(EDLibCore.EDChargingStatus.Unknown)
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
            // While a CORE2 device is in OTA, a failed notification change is not retried.
            if (type == EDBLEDeviceType.CORE2 && isInOTA()) {
                return
            }
            // Retry enabling notifications for the device type's notify characteristics
            this.type.notifyCharacteristics.forEach { pair ->
                if (characteristic.uuid == pair.first) {
                    // Only characteristics in the type's notify list are retried, one second later
                    // on the main looper. A retry that fails comes back through this callback, so
                    // retries repeat every second until one succeeds.
                    handler.postDelayed({ safeSetNotify(peripheral, characteristic, true) }, 1000L)
                }
            }
        }
    }

    /**
     * Returns true after disconnecting when the status is in GATT_ERRORS. Callers must return at
     * once on true.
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


        // Any update not rejected as a GATT error cancels the connection timer and starts it
        // again, whatever its status.
        cancelConnectionTimer()
        startConnectionTimer()

        Log.v("EDDevice", "characteristic ${characteristic.uuid} updated, status $status")

        if (status == GattStatus.SUCCESS) {
            processOnCharacteristicWriteOrUpdate(value, characteristic, status, read)
            when (characteristic.uuid) {
                FIRMWARE_VERSION_CHAR_UUID -> {
                    Log.i("EDDevice", "... getting device info")
                    characteristic.getStringValue(0)?.let { rawInfoStr ->

                        var infoStr = rawInfoStr
                        // Remove any nonascii characters
                        infoStr = infoStr.replace(Regex("[^\\x00-\\x7F]"), "")
                        // remove control characters such as nulls
                        infoStr = infoStr.replace(Regex("[\\p{Cntrl}&&[^\r\n\t]]"), "")
                        // trim any whitespace at the ends of the string.
                        infoStr = infoStr.trim { it <= ' ' }
                        setFirmwareVersion(infoStr)
                        Log.v("EDDevice", "Got device info and deviceInfoListener is ${this.getDeviceInfoListeners()}")
                        Log.i("EDDevice", "... read device info $deviceInfo")
                    } ?: run {
                        Log.e("EDDevice", "... could not read device info")
                    }
                }
                HARDWARE_REV_CHAR_UUID -> {
                    Log.i("EDDevice", "... setting device info hw rev")
                    characteristic.getStringValue(0)?.let { rawInfoStr ->
                        // remove control characters such as nulls
                        val infoStr = rawInfoStr.replace(Regex("[\\p{Cntrl}&&[^\r\n\t]]"), "")
                        setHardwareRevision(infoStr)
                    }
                }
                SERIAL_NUMBER_CHAR_UUID -> {
                    Log.i("EDDevice", "... setting device info serial #")
                    characteristic.getStringValue(0)?.let { rawInfoStr ->
                        // remove control characters such as nulls
                        val infoStr = rawInfoStr.replace(Regex("[\\p{Cntrl}&&[^\r\n\t]]"), "")
                        setMcuSerialNumber(infoStr)
                    }
                }
                // These three values are stored without any cleanup and may be null.
                SOFTWARE_VERSION_CHAR_UUID -> setSoftwareRevision(characteristic.getStringValue(0))
                MODEL_NUMBER_CHARACTERISTIC_UUID -> setModelNumber(characteristic.getStringValue(0))
                MANUFACTURER_NAME_CHARACTERISTIC_UUID -> setManufacturerName(characteristic.getStringValue(0))
                // The byte is signed, so the level ranges from -128 to 127; 0x64 gives 100. An
                // empty value throws here.
                BATTERY_LEVEL_CHARACTERISTIC_UUID -> setBatteryLevel(value[0].toInt())
            }
        }
    }

    override fun onCharacteristicWrite(peripheral: BluetoothPeripheral, value: ByteArray, characteristic: BluetoothGattCharacteristic, status: GattStatus) {
        if (gattStatusErrorHandler(characteristic, status)) { return }

        Log.v("EDDevice", "characteristic ${characteristic.uuid} written, status $status")
        otaManager?.let { otaManager ->
            otaManager.dfuStartWriteResponse(characteristic)
            // During OTA, successful writes cancel the connection timer and drop it, so it is not
            // running while command responses are processed.
            if (otaManager.isOTA() && status == GattStatus.SUCCESS) {
                cancelConnectionTimer()
                connectionTimer = null
                otaManager.processCommandResponse(characteristic)
            }

        }
        if (status == GattStatus.SUCCESS) {
            processOnCharacteristicWriteOrUpdate(value, characteristic, status, true)
        }
    }

    override fun onBondingStarted(peripheral: BluetoothPeripheral) {
        setBondingState(EDBondingState.BondingStarted)
        bondingListener?.onBondingStarted()
    }

    override fun onBondingSucceeded(peripheral: BluetoothPeripheral) {
        setBondingState(EDBondingState.BondingSucceeded)
        bondingListener?.onBondingSucceeded()
        // A successful bond also reports the device as connected to the lib core.
        EDLibCoreAccessor.onDeviceConnected(this.libCore, this)
    }

    override fun onBondingFailed(peripheral: BluetoothPeripheral) {
        setBondingState(EDBondingState.BondingFailed)
        bondingListener?.onBondingFailed()
    }

    override fun onBondLost(peripheral: BluetoothPeripheral) {
        setBondingState(EDBondingState.BondingLost)
        bondingListener?.onBondLost()
    }



    override fun onReadRemoteRssi(peripheral: BluetoothPeripheral, rssi: Int, status: GattStatus) {
        setRssi(rssi)
    }

    override fun onMtuChanged(peripheral: BluetoothPeripheral, mtu: Int, status: GattStatus) {
        Log.e("EDDevice", "MTU is now $mtu")
        setMtu(mtu)
    }

    override fun onPhyUpdate(peripheral: BluetoothPeripheral, txPhy: PhyType, rxPhy: PhyType, status: GattStatus) {
        val message = String.format("%s PHY update : %d %d %d", peripheral.getName(context), txPhy.value, rxPhy.value, status.value)
        Log.d("EDDevice", message)
    }

    override fun onConnectionUpdated(peripheral: BluetoothPeripheral, interval: Int, latency: Int, timeout: Int, status: GattStatus) {
        val message = String.format("%s Connection update : %d %d %d %d", peripheral.getName(context), interval, latency, timeout, status.value)
        Log.d("EDDevice", message)

    }

    private fun setupNotifyCharacteristicsForType(peripheral: BluetoothPeripheral, type: EDBLEDeviceType) {
        // Set Eko's notification characteristics per the device type.

        enableFilterModeNotifications()

        // Subscribe to notifications
        type.notifyCharacteristics.forEach { pair ->
            val notifyCharUUID = pair.first
            val notifyServiceUUID = pair.second
            Log.i("EDDevice", "subscribing to notifications on $notifyCharUUID")
            peripheral.getCharacteristic(notifyServiceUUID, notifyCharUUID)?.let { characteristic ->
                safeSetNotify(peripheral, characteristic, true)
            }

        }
    }

    internal fun startADPCMStatsLogger() {
        // The logger reschedules itself every 2 s only while connected, not in OTA and with a
        // manager present. Once any check fails the chain ends and needs another call. Each call
        // starts a separate chain.
        handler.postDelayed({
            if (!isInOTA() && connectionState == EDLibCoreConnectionState.Connected) {
                adpcmManager?.let {
                    Log.d("EDDevice", "ADPCM stats: ${it.getStats()}")
                    startADPCMStatsLogger()
                }
            }
        }, 2000L)
    }

    protected open fun processADPCM(
        value: ByteArray,
        result: ((packet: ADPCMPacket) -> Unit)? = null
    ) {
        // Only the size of the first value seen is recorded, and this runs before the empty check,
        // so an empty first value records 0. Later sizes are ignored.
        if (!sentADPCMPayloadSize) {
            setAdpcmPayloadSize(value.size)
            sentADPCMPayloadSize = true
        }
        // A value from the Bluetooth layer may hold several packets. The code below
        // breaks it into smaller (or equal) packets of the manager's packet length.

        if (value.isEmpty()) {
            return
        }
        adpcmManager?.let { adpcmManager ->
            val packetLength = adpcmManager.getPacketLength()
            if (value.size >= ADPCMPacket.MINIMUM_BYTES && packetLength >= ADPCMPacket.MINIMUM_BYTES) {
                var index = 0

                // Splitting the value into packets of the desired packet length
                while (true) {
                    // A packet is cut only while a full packetLength still fits, so trailing bytes
                    // shorter than one packet are dropped. With 50 bytes and a length of 20, bytes
                    // 0-19 and 20-39 become packets and the last 10 are discarded.
                    if (!(index + packetLength - 1 < value.size)) break
                    val packet = ADPCMPacket(value.copyOfRange(index, index + packetLength))
                    // The field is read again for every packet, so splitting stops as soon as
                    // adpcmManager is set to null, even partway through a value.
                    val currentManager = this.adpcmManager ?: break
                    currentManager.receivePacket(packet)

                    result?.invoke(packet)
                    index += packetLength
                }
            } else {
                // Values shorter than ADPCMPacket.MINIMUM_BYTES, or any value when the packet
                // length is below that minimum, go to the streamer instead. Nothing happens here
                // when adpcmManager is null.
                deviceAudioStreamer?.onAudioRequest(value)
            }
        }
    }

    override fun getADPCMConnectionState(): EDLibCoreConnectionState? {
        return connectionState
    }

    override fun getADPCMSignalQualityListener(): EDPeripheralSignalQualityListener {
        return signalQualityListener
    }

    override fun getADPCMContext(): Context {
        return getContext()
    }

    override fun getADPCMHandler(): Handler {
        return this.handler
    }

    override fun getDeviceTypeUsedByADPCM(): EDBLEDeviceType {
        return type
    }

    override fun getFirmwareVersionUsedByADPCM(): String? {
        return firmwareVersion
    }

    fun isECGCapable(): Boolean {
        return getNumberOfECGChannels() > 0
    }

    // Audio - start
    
    fun initializeAudioEngine() {
        audioInterface.initializeAsync()
    }

    fun startAudio() {
        audioInterface.startAudioAsync()
    }

    fun stopAudio() {
        audioInterface.stopAudioAsync()
    }

    suspend fun isStreamStarted(): Boolean {
        return audioInterface.getIsStreamStartedAsync().await()
    }

    fun feedAudio(samples: ShortArray) {
        with(audioInterface) {
            // Runs later in audioScope, so samples is read after this method returns. Samples are
            // skipped while audio is being fed from the client.
            audioScope.launch { if (!audioInterface.isFeedingAudioFromClientSync()){
                audioInterface.feedAudioSync(samples)
            }}
        }
    }

    suspend fun setAudioDevice(device: Int) {
        audioInterface.setOboeAudioDeviceAsync(device).await()
    }

    fun streamAudioToConnectedDevice(file: File?, streamIndex: Int = 0) {
        // Streaming from the device and any recording are stopped before the file is set and the
        // seek is done, and playback starts last.
        stopStreamingFromDevice()
        if (isRecording) {
            stopRecording(null)
        }
        deviceAudioStreamer?.let {
            it.setFile(file)
            it.seek(streamIndex)
        }
        playToDevice()
    }

    fun stopStreamingAudioToConnectedDevice() {
        deviceAudioStreamer?.stopStreaming()
    }

    // Audio - end

}
