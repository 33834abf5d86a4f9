/*
 * Runs an over-the-air firmware update for one BLE device and publishes its progress through
 * device.updateOtaStatus. start either writes to the running app's DFU-start characteristic so the
 * device reboots into its bootloader, or, if that characteristic is absent, goes straight to
 * startInDFU. startInDFU picks a per-type handler and routes broadcast status and data intents to
 * it. Collectors launched by startJobs wait for the rebooted device to reconnect with a matching
 * serial number, then hand off to startInDFU on the Bluetooth handler. No-response bootloader
 * writes take a shared one-permit semaphore that processCommandResponse gives back. A countdown
 * timer fails the update when responses stop.
 */
package com.dorsazo.library.ota

import android.bluetooth.BluetoothGattCharacteristic
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.EDPrefs
import com.dorsazo.library.device.EDCore2Device
import com.dorsazo.library.device.EDDevice
import com.dorsazo.library.device.EDDuo2Device
import com.dorsazo.library.device.EDDuo3Device
import com.dorsazo.library.device.EDScanFailure
import com.dorsazo.library.interfaces.EDScanFailListener
import com.dorsazo.library.utils.ConvertUtils
import com.dorsazo.library.utils.HandlerUtils.postIfNeeded
import com.dorsazo.library.utils.registerReceiverCompat
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.WriteType
import java.io.File
import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * One instance serves one device and one file. It is passed as this to the handler built in
 * startInDFU. It also acts as the scan-fail listener, so a failed scan for the rebooted device
 * ends the update with an error.
 */
@Suppress("LeakingThis")
class EDOTAManager(
    private val device: EDDevice,
    private val otaFile: File
) : OTAFUHandlerCallback, EDScanFailListener {
    companion object {
        private const val TAG = "EDOTAManager"
        /**
         * Floor for the no-response chunk size. If the negotiated MTU minus 3 is below 20, chunks
         * are 20 bytes. For example, a stored MTU of 0 gives -3, which is raised to 20.
         */
        const val MTU_DEFAULT = 20
        /**
         * Bytes taken off the negotiated MTU for the ATT write header. An MTU of 247 gives
         * 244-byte chunks.
         */
        const val MTU_NUM_BYTES_TO_SUBTRACT = 3
        /**
         * The whole bootloader phase may last at most 15 minutes (900000 ms). The timer ticks
         * every second, and a gap of more than 5 seconds since the last bootloader response ends
         * the update.
         */
        private const val CONNECTION_TIMER_DURATION = 60000L * 15
        private const val CONNECTION_TIMER_INTERVAL = 1000L
        private const val CONNECTION_TIMER_TIMEOUT = 1000L * 5
        /**
         * Lives in the companion object, so every instance shares it. It is fair and has one
         * permit, so at most one no-response chunk is waiting for its bootloader response.
         */
        val writeSemaphore = Semaphore(1, true)
    }
    private val context get() = device.context
    /**
     * A new Handler on the main looper is created on each access when the library core returns no
     * central handler.
     */
    val bleHandler: Handler get() {
        return EDLibCore.getBluetoothCentralHandler(context) ?: Handler(Looper.getMainLooper())
    }

    /**
     * Returns true only when the written characteristic is the DFU-start characteristic for this
     * device type. In that case it starts scanning for the rebooted DFU device. For any other type
     * uuid is null, the null-safe equals yields false, and nothing happens.
     */
    fun dfuStartWriteResponse(characteristic: BluetoothGattCharacteristic): Boolean {
        val uuid = when (device.type) {
            EDBLEDeviceType.DUO_3 -> {
                EDDuo3Device.DUO3_DFU_START_CHARACTERISTIC_UUID
            }
            EDBLEDeviceType.DUO_1_5, EDBLEDeviceType.DUO2 -> {
                EDDuo2Device.DUO2_DFU_START_CHAR_UUID
            }
            EDBLEDeviceType.CORE2 -> {
                EDCore2Device.CORE2_DFU_START_CHAR_UUID
            }
            else -> null
        }
        if (!uuid?.toString().equals(characteristic.uuid.toString(), true)) return false
        libCore.startScanningForDFUDevices()
        return true
    }

    /**
     * Both collectors from startJobs run here on the main thread. After cleanup or the handoff
     * cancels it, coroutines launched in it later do not run.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main.immediate)

    enum class EDOTAManagerState {
        notStarted,
        peripheralSet,
        bootloaderCharacteristicFound,
        parsedOTAFile,
        enterBootloader,
        settingApplicationMetaData,
        setEIV,
        transfering,
        verify,
        exitBootloader;

        fun description(): String {
            return when (this) {
                notStarted -> "Not started"
                peripheralSet -> "Peripheral set"
                bootloaderCharacteristicFound -> "Bootloader characteristic found"
                parsedOTAFile -> "Parsed OTA file"
                enterBootloader -> "Entering bootloader"
                settingApplicationMetaData -> "Setting application metadata"
                setEIV -> "Setting EIV"
                transfering -> "Transferring"
                verify -> "Verifying"
                exitBootloader -> "Exiting bootloader"
            }
        }
    }
    /**
     * Snapshot passed to the device. Each send method rebuilds it by changing one field and
     * copying the other two from device.otaStatus.
     */
    data class EDOTAManagerStatus(
        val state: EDOTAManagerState?,
        val percentage: Int?,
        val error: String? = null
    )

    /**
     * Captured by startInApp before the reboot and cleared by cleanup. The serial number decides
     * whether a reconnected DFU device is the same unit.
     */
    private var beforeDfuPeripheral: BluetoothPeripheral? = null
    private var beforeDfuSerialNumber: String? = null
    private val libCore: EDLibCore = EDLibCore.getInstance(context)
    /**
     * Set true in startInApp, and in startInDFU once a handler exists. startInDFU refuses to run
     * while it is true, which is why the handoff resets it first. The collectors ignore every
     * event while it is false.
     */
    var isOTA = false
        private set
    private var retryCounter: IntArray = intArrayOf(0)
    private var connectionTimer: CountDownTimer? = null
    /**
     * The v1 receiver serves the Core2 and Duo3 families, including their DFU types. All other
     * types get v0.
     */
    private var otaResponseReceiver: OTAResponseReceiver = if (device.type == EDBLEDeviceType.CORE2 || device.type == EDBLEDeviceType.CORE2_DFU || device.type == EDBLEDeviceType.DUO_3 || device.type == EDBLEDeviceType.DUO_3_DFU) {
        OTAResponseReceiver_v1()
    } else {
        OTAResponseReceiver_v0()
    }
    /**
     * Wall-clock time of the last bootloader response. It is reset when startInDFU starts the
     * timer and refreshed by processCommandResponse.
     */
    private var lastResponse: Long = 0
    private var otaHandler: OTAHandlerBase? = null
    /**
     * Set after an exit-bootloader command is queued and cleared by the next bootloader response.
     * Both changes happen inside synchronized blocks.
     */
    private var otaExitBootloaderCmdInProgress = false

    /**
     * Hands each status intent to bleHandler, so the OTA handler processes it there instead of on
     * the broadcast thread.
     */
    private val gattOTAStatusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            bleHandler.postIfNeeded {
                processOTAStatus(intent)
            }
        }
    }

    override fun isSecondFileUpdateNeeded(): Boolean {
        return false
    }

    override fun saveAndReturnDeviceAddress(): String? {
        return null
    }

    override fun setFileUpgradeStarted(status: Boolean) {
    }

    /**
     * Reaching exitBootloader triggers cleanup first. This clears beforeDfuPeripheral, so that
     * status is published with a null peripheral. Percentage and error carry over; with no prior
     * status the percentage starts at 0.
     */
    fun sendOTAState(newState: EDOTAManagerState) {
        if (newState == EDOTAManagerState.exitBootloader) {
            cleanup()
        }
        val oldStatus = device.otaStatus
        if (oldStatus == null) {
            device.updateOtaStatus(beforeDfuPeripheral, EDOTAManagerStatus(
                newState,
                0
            ))
        } else {
            device.updateOtaStatus(beforeDfuPeripheral, EDOTAManagerStatus(
                newState,
                oldStatus.percentage,
                oldStatus.error,
            ))
        }
    }

    /**
     * Drops the pre-reboot connection if one was saved, then cleans up. The failure is reported
     * while keeping the last state and percentage, or notStarted and 0 if nothing was published
     * yet. As with sendOTAState, the peripheral passed is null after cleanup.
     */
    fun sendOTAError(errorMessage: String?) {
        beforeDfuPeripheral?.let {
            device.central.cancelConnection(it)
        }
        cleanup()

        val oldStatus = device.otaStatus
        if (oldStatus == null) {
            device.updateOtaStatus(beforeDfuPeripheral, EDOTAManagerStatus(
                EDOTAManagerState.notStarted,
                0,
                errorMessage
            ))
        } else {
            device.updateOtaStatus(beforeDfuPeripheral, EDOTAManagerStatus(
                oldStatus.state,
                oldStatus.percentage,
                errorMessage,
            ))
        }
    }

    /**
     * Publishes only when the value changes. Reporting 42 twice updates the device once. Without a
     * prior status the state is recorded as notStarted.
     */
    fun sendOTAProgress(percentage: Int) {
        val oldStatus = device.otaStatus
        if (oldStatus == null) {
            device.updateOtaStatus(beforeDfuPeripheral, EDOTAManagerStatus(
                EDOTAManagerState.notStarted,
                percentage,
            ))
        } else {
            if (oldStatus.percentage == null || oldStatus.percentage != percentage) {
                Log.d(TAG, "sendOTAProgress update: $percentage")
                device.updateOtaStatus(
                    beforeDfuPeripheral,
                    EDOTAManagerStatus(
                        oldStatus.state,
                        percentage,
                        oldStatus.error,
                    )
                )
            }
        }
    }

    /**
     * Ends an update that can no longer finish, as when the device drops the link mid-transfer:
     * the update stops and reports the error.
     */
    fun cancelOTA() {
        sendOTAError("Firmware update cancelled")
    }

    fun disconnect() {
        this.device.disconnect()
    }

    /**
     * May run several times for one update; timedOut reaches it twice. Both unregister calls share
     * one try, so an exception from the first skips the second. Exceptions are printed and not
     * rethrown.
     */
    private fun cleanup() {
        scope.cancel()
        libCore.setScanFailListener(null)
        isOTA = false
        beforeDfuPeripheral = null
        beforeDfuSerialNumber = null
        connectionTimer?.cancel()
        connectionTimer = null
        otaResponseReceiver?.cancelTimer()
        try {
            context.unregisterReceiver(otaResponseReceiver)
            context.unregisterReceiver(gattOTAStatusReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.v(TAG, "Release semaphore (cleanup)")
        // The permit is released so a writer blocked on it is not left waiting after the update
        // ends. It is released only while taken, so the count never exceeds one.
        if (writeSemaphore.availablePermits() == 0) {
            writeSemaphore.release()
        }
    }

    /**
     * The bootloader state string from preferences is passed to the handler along with the intent
     * extras. Exceptions on the V1 action become an OTA error. On the legacy action they are not
     * caught here, and nothing happens when no handler exists.
     */
    private fun processOTAStatus(intent: Intent) {
        val sLastOTAState = EDPrefs.getString("PREF_BOOTLOADER_STATE")
        val action = intent.action
        val extras = intent.extras
        Log.d(TAG, "OTA state is $sLastOTAState")
        if ("ACTION_OTA_STATUS" == action && otaHandler != null) {
            otaHandler?.processOTAStatus(sLastOTAState, extras)
        } else if ("ACTION_OTA_STATUS_V1" == action) {
            try {
                otaHandler?.processOTAStatus(sLastOTAState, extras)
            } catch (e: Exception) {
                e.printStackTrace()
                sendOTAError("Error in $sLastOTAState")
            }
        }
    }

    /**
     * Only app-mode types have a DFU-start characteristic here. DFU types and unknown types get
     * null, which makes start go directly to startInDFU.
     */
    private fun getOtaCharacteristic(): BluetoothGattCharacteristic? {
        return when (this.device.type) {
            EDBLEDeviceType.DUO_3 -> {
                this.device.peripheral?.getCharacteristic(
                    EDDuo3Device.DUO3_DFU_SERVICE_UUID,
                    EDDuo3Device.DUO3_DFU_START_CHARACTERISTIC_UUID
                )
            }
            EDBLEDeviceType.DUO_1_5, EDBLEDeviceType.DUO2 -> {
                this.device.peripheral?.getCharacteristic(
                    EDDuo2Device.DUO2_DFU_START_SVC_UUID,
                    EDDuo2Device.DUO2_DFU_START_CHAR_UUID
                )
            }
            EDBLEDeviceType.CORE2 -> {
                this.device.peripheral?.getCharacteristic(
                    EDCore2Device.CORE2_DFU_START_SVC_UUID,
                    EDCore2Device.CORE2_DFU_START_CHAR_UUID
                )
            }
            else -> {
                null
            }
        }
    }

    /**
     * Both collectors run for the life of the scope. The first only arms the scan-fail listener
     * when the user-initiated disconnect that accompanies the reboot arrives. The second watches
     * device-info fields to detect the reconnected bootloader.
     */
    private fun startJobs() {
        // Log state of connection.
        scope.launch {
            device.connectionStateFlow.onEach { connectionState ->
                Log.d(TAG, "connectionState: $connectionState")
                if (!isOTA) {
                    Log.w(TAG, "***** not in OTA")
                } else if (isOTA && connectionState == EDLibCore.EDLibCoreConnectionState.UserInitiatedDisconnect) {
                    Log.d(TAG, "***** Connecting to DFU device as part of OTA")
                    libCore.setScanFailListener(this@EDOTAManager)
                }
            }.collect()
        }
        scope.launch {
            device.deviceInfoFieldFlow.onEach { field ->
                if (!isOTA) {
                    Log.w(TAG, "***** not in OTA")
                } else {
                    // Fields can arrive before the reconnection completes. Those are skipped, and
                    // a later field on a connected device triggers the check.
                    if (device.connectionState != EDLibCore.EDLibCoreConnectionState.Connected) {
                        Log.d(TAG, "***** still connecting, field $field, firmware revision ${device.firmwareVersion}, MCU serial number ${device.mcuSerialNumber}, hardware revision ${device.hardwareRevision}")
                        return@onEach
                    }
                    Log.d(TAG, "***** field $field, firmware revision ${device.firmwareVersion}, MCU serial number ${device.mcuSerialNumber}, hardware revision ${device.hardwareRevision}")
                    // && binds tighter than ||, so this matches a SERIAL_NUMBER field for any
                    // type. It also matches a FIRMWARE_REVISION field for Core2 and Duo3 types
                    // whose MCU serial is NOT_APPLICABLE.
                    if (((device.type == EDBLEDeviceType.CORE2) || (device.type == EDBLEDeviceType.CORE2_DFU) || (device.type == EDBLEDeviceType.DUO_3) || (device.type == EDBLEDeviceType.DUO_3_DFU)) &&
                        (field == EDDevice.DeviceInfoField.FIRMWARE_REVISION && device.mcuSerialNumber == EDDevice.NOT_APPLICABLE) ||
                        field == EDDevice.DeviceInfoField.SERIAL_NUMBER) {
                        Log.d(TAG, "***** device after DFU ${device.type} SN# ${device.mcuSerialNumber}")
                        // If either serial is empty or NOT_APPLICABLE, the device is accepted. A
                        // differing serial skips this event and keeps waiting. An equal serial is
                        // accepted.
                        if (beforeDfuSerialNumber.isNullOrEmpty() || beforeDfuSerialNumber.equals(EDDevice.NOT_APPLICABLE, true) ||
                            device.mcuSerialNumber.isNullOrEmpty() || device.mcuSerialNumber.equals(EDDevice.NOT_APPLICABLE, true)) {
                            Log.d(TAG, "Eko Device serial # empty (older firmware) - starting OTA firmware update")
                        } else if (device.mcuSerialNumber != beforeDfuSerialNumber) {
                            Log.d(TAG, "Connected DFU device serial # does not match - ignoring device")
                            return@onEach
                        } else {
                            Log.d(TAG, "Connected DFU device serial # matches - starting OTA firmware update")
                        }
                        // Stop scanning for devices.
                        libCore.stopScanningForDevices()
                        libCore.setScanFailListener(null)
                        // Try this on the Bluetooth thread
                        bleHandler.post {
                            isOTA = false
                            startInDFU()
                        }
                        // Cancelling from inside the collector stops both jobs, so a later field
                        // cannot start the bootloader phase a second time.
                        scope.cancel()
                    }
                }
            }.collect()
        }
    }

    /**
     * Jobs are launched before the reboot write, so the collectors are already listening when the
     * device disconnects and returns.
     */
    fun start(): Boolean {
        Log.d(TAG, "Setting up device jobs")
        startJobs()
        val ota = getOtaCharacteristic()
        return if (ota != null) {
            startInApp(ota)
        } else {
            startInDFU()
        }
    }

    /**
     * Writes the single byte 1 with response. isOTA is set and the peripheral and serial are saved
     * before the write, so the collectors act on the reconnection. A missing peripheral or a
     * rejected write cleans up and returns false.
     */
    private fun startInApp(dfuStartCharacteristic: BluetoothGattCharacteristic): Boolean {
        var bRet = true
        val bytes = byteArrayOf(1)
        retryCounter = intArrayOf(0)

        // Stop scanning for devices.
        libCore.stopScanningForDevices()
        isOTA = true
        Log.i(TAG, ". . . . . putting device in bootloader mode")
        beforeDfuPeripheral = device.peripheral
        beforeDfuSerialNumber = device.mcuSerialNumber
        Log.d(TAG, "***** device before DFU ${device.type} SN# $beforeDfuSerialNumber")
        if (beforeDfuPeripheral == null || !beforeDfuPeripheral!!.writeCharacteristic(dfuStartCharacteristic, bytes, WriteType.WITH_RESPONSE)) {
            Log.e(TAG, ". . . . . could not put device in bootloader mode")
            bRet = false
        } else {
            Log.d(TAG, ". . . . . put device ${device.peripheral?.address} in bootloader mode, waiting for it to disconnect to scan for it, state ${EDOTAManagerState.peripheralSet}")
            sendOTAState(EDOTAManagerState.peripheralSet)
        }
        if (!bRet) {
            cleanup()
        }
        return bRet
    }

    /**
     * The handler and intent actions follow the device family. The Core2 and Duo3 families use the
     * v1 actions and CoreOTAHandler. Duo 1.5 and Duo2 use the legacy actions and Duo15OTAHandler.
     * If the bootloader characteristic is absent or the type is unsupported, no handler is made
     * and the call cleans up and returns false.
     */
    private fun startInDFU(): Boolean {
        if (isOTA) {
            return false
        }
        var bRet = false
        Log.d(TAG, "* * * Beginning OTA")

        val gattOTAStatusIntentFilter = IntentFilter()
        val gattOTADataIntentFilter = IntentFilter()

        when (device.type) {
            EDBLEDeviceType.DUO_3, EDBLEDeviceType.DUO_3_DFU -> {
                device.peripheral?.getCharacteristic(
                    EDDuo3Device.DUO3_BOOTLOADER_SVC_UUID,
                    EDDuo3Device.DUO3_BOOTLOADER_CHAR_UUID)?.let { characteristic ->
                        gattOTAStatusIntentFilter.addAction("ACTION_OTA_STATUS_V1")
                        gattOTADataIntentFilter.addAction("ACTION_OTA_DATA_AVAILABLE_V1")
                        otaHandler = CoreOTAHandler(context, this, characteristic, otaFile.absolutePath)
                    }
            }
            EDBLEDeviceType.CORE2, EDBLEDeviceType.CORE2_DFU -> {
                device.peripheral?.getCharacteristic(
                    EDCore2Device.CORE2_BOOTLOADER_SVC_UUID,
                    EDCore2Device.CORE2_BOOTLOADER_CHAR_UUID)?.let { characteristic ->
                    gattOTAStatusIntentFilter.addAction("ACTION_OTA_STATUS_V1")
                    gattOTADataIntentFilter.addAction("ACTION_OTA_DATA_AVAILABLE_V1")
                    otaHandler = CoreOTAHandler(context, this, characteristic, otaFile.absolutePath)
                }
            }
            EDBLEDeviceType.DUO_1_5, EDBLEDeviceType.DUO2, EDBLEDeviceType.DUO_1_5_DFU -> {
                device.peripheral?.getCharacteristic(
                    EDDuo2Device.DUO2_BOOTLOADER_SVC_UUID,
                    EDDuo2Device.DUO2_BOOTLOADER_CHAR_UUID)?.let {
                        gattOTAStatusIntentFilter.addAction("ACTION_OTA_STATUS")
                        gattOTADataIntentFilter.addAction("com.cysmart.bluetooth.le.ACTION_OTA_DATA_AVAILABLE")
                        otaHandler = Duo15OTAHandler(context, this, it, otaFile.absolutePath)
                    }
            }
            else -> {}
        }
        // Receivers are registered and the timer started before prepareFileWrite. This way, the
        // first responses to the file write are delivered and counted.
        if (otaHandler != null) {
            context.registerReceiverCompat(gattOTAStatusReceiver, gattOTAStatusIntentFilter)
            context.registerReceiverCompat(otaResponseReceiver, gattOTADataIntentFilter)

            lastResponse = System.currentTimeMillis()
            // Each tick compares now with lastResponse. With a response at 0 ms, the tick at 6000
            // ms sees 6000 > 5000 and times out. onFinish times out after 15 minutes even if
            // responses keep coming.
            connectionTimer = object : CountDownTimer(CONNECTION_TIMER_DURATION, CONNECTION_TIMER_INTERVAL) {
                override fun onTick(l: Long) {
                    if (System.currentTimeMillis() - lastResponse > CONNECTION_TIMER_TIMEOUT) {
                        timedOut()
                    }
                }

                override fun onFinish() {
                    timedOut()
                }
            }
            connectionTimer?.start()
            otaHandler?.prepareFileWrite()
            bRet = true
            isOTA = true
        }

        if (!bRet) {
            cleanup()
        }
        return bRet
    }

    /**
     * Registered only while waiting for the rebooted device, and cleared by cleanup or the
     * handoff.
     */
    override fun onScanFailed(errorCode: EDScanFailure?) {
        sendOTAError("OTA device scan failed to start with error $errorCode")
    }


    /**
     * sendOTAError already runs cleanup, so the second call finds the timer gone and the semaphore
     * guard prevents an extra release.
     */
    private fun timedOut() {
        val errorMessage = "DFU Connection Timeout ${device.peripheral?.address}"
        Timber.e(errorMessage)
        sendOTAError(errorMessage)
        device.disconnect()
        cleanup()
    }

    /**
     * Only responses on a bootloader characteristic count. Each one releases a permit
     * unconditionally and refreshes lastResponse, which lets the next no-response chunk proceed
     * and keeps the timer from firing.
     */
    fun processCommandResponse(characteristic: BluetoothGattCharacteristic) {
        if (characteristic.uuid == EDCore2Device.CORE2_BOOTLOADER_CHAR_UUID || characteristic.uuid == EDDuo2Device.DUO2_BOOTLOADER_CHAR_UUID || characteristic.uuid == EDDuo3Device.DUO3_BOOTLOADER_CHAR_UUID) {
            synchronized(this) {
                if (otaExitBootloaderCmdInProgress) {
                    otaExitBootloaderCmdInProgress = false
                }
            }
            Log.v(TAG, "Release semaphore (processCommandResponse)")
            writeSemaphore.release()
            lastResponse = System.currentTimeMillis()
        }
    }

    /**
     * The exit command is queued on bleHandler. The in-progress flag is set after the write call,
     * inside a synchronized block.
     */
    fun writeOTABootLoaderCommand(gattCharacteristic: BluetoothGattCharacteristic, byteBuffer: ByteArray, isExitBootloaderCmd: Boolean) {
        if (isExitBootloaderCmd) {
            bleHandler.postIfNeeded {
                synchronized(this) {
                    writeOTABootLoaderCommand(gattCharacteristic, byteBuffer)
                    otaExitBootloaderCmdInProgress = true
                }
            }
        } else {
            writeOTABootLoaderCommand(gattCharacteristic, byteBuffer)
        }
    }

    /**
     * Whenever the characteristic advertises write-without-response, the chunked no-response path
     * is used. Both paths run on bleHandler.
     */
    fun writeOTABootLoaderCommand(gattCharacteristic: BluetoothGattCharacteristic, byteBuffer: ByteArray) {
        if (gattCharacteristic.properties  and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
            bleHandler.postIfNeeded {
                writeOTABootLoaderCommandNoResponse(gattCharacteristic, byteBuffer)
            }
        } else {
            bleHandler.postIfNeeded {
                writeOTABootLoaderCommandWithResponse(gattCharacteristic, byteBuffer)
            }
        }
    }

    /**
     * Each chunk blocks on the shared semaphore until the previous chunk's bootloader response
     * releases it. This blocking happens on the Bluetooth handler thread. If acquire is
     * interrupted, the chunk is written without a permit.
     */
    private fun writeOTABootLoaderCommandNoResponse(gattCharacteristic: BluetoothGattCharacteristic, byteBuffer: ByteArray) {
        val svc = gattCharacteristic.service.uuid.toString()
        val chr = gattCharacteristic.uuid.toString()
        var offset = 0
        var length = byteBuffer.size
	    // Split it into smaller chunks if it does not fit within the negotiated MTU size.
        val mtuSize = EDPrefs.getInt("PREF_MTU_NEGOTIATED")
        var chunkSize = mtuSize - MTU_NUM_BYTES_TO_SUBTRACT
        if (chunkSize < MTU_DEFAULT) {
            chunkSize = MTU_DEFAULT
        }
        val chunk = ByteArray(chunkSize)
        while (true) {
            try {
                writeSemaphore.acquire()
                Log.v(TAG, "Acquired semaphore")
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            var bytesToWrite: ByteArray
            // For example, a 500-byte buffer with 244-byte chunks is sent as 244, 244 and 12
            // bytes. A buffer of exactly 244 bytes leaves length 0 after the first chunk and
            // stops. An empty buffer sends one zero-length write.
            if (length >= chunkSize) {
                for (i in chunk.indices) {
                    chunk[i] = byteBuffer[offset + i]
                }
                offset += chunkSize
                length -= chunkSize
                bytesToWrite = chunk
            } else {
                bytesToWrite = ByteArray(length)
                for (i in 0 until length) {
                    bytesToWrite[i] = byteBuffer[offset + i]
                }
                length = 0
            }
            // retry-- > 0 is tested with the value before decrement. A failing write is tried 21
            // times in total, sleeping 100 ms after each failure, for about 2.1 seconds.
            var retry = 20
            var status: Boolean
            do {
                status = device.peripheral?.writeCharacteristic(
                    gattCharacteristic,
                    bytesToWrite,
                    WriteType.WITHOUT_RESPONSE,
                ) ?: false
                if (!status) {
                    Log.v(TAG, "writeCharacteristic() status: False")
                    try {
                        Thread.sleep(100, 0)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            } while (!status && retry-- > 0)

            if (status) {
                Log.v(
                    TAG,
                    ", [$svc|$chr] noresp write req sent with value , [ ${ConvertUtils.byteArrayToHex(bytesToWrite)} ]"
                )
            } else {
                // No response will come for a chunk that was never sent, so the permit is returned
                // here. The loop still moves on to the next chunk.
                Log.v(TAG, "Release semaphore")
                writeSemaphore.release()
                Log.v(TAG, "writeOTABootLoaderCommand failed!")
            }
            if (length <= 0) {
                break
            }
        }

    }
    /**
     * The whole buffer goes in one write with the same 21-attempt retry. This path neither
     * acquires nor releases the semaphore.
     */
    private fun writeOTABootLoaderCommandWithResponse(gattCharacteristic: BluetoothGattCharacteristic, byteBuffer: ByteArray) {
        val svc = gattCharacteristic.service.uuid.toString()
        val chr = gattCharacteristic.uuid.toString()
        val hex = ConvertUtils.byteArrayToHex(byteBuffer)
        var retry = 20
        var status: Boolean
        do {
            status = device.peripheral?.writeCharacteristic(
                gattCharacteristic,
                byteBuffer,
                WriteType.WITH_RESPONSE,
            ) ?: false
            if (!status) {
                Log.v(TAG, "writeCharacteristic() status: False")
                try {
                    Thread.sleep(100, 0)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        } while (!status && retry-- > 0)

        if (status) {
            Log.v(TAG, ", [$svc|$chr] resp write sent with value , [ $hex ]")
        } else {
            Log.v(TAG, "writeOTABootLoaderCommand failed!")
        }
    }
}
