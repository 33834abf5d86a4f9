package com.dorsazo.library.device

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.CountDownTimer
import android.util.Log

import androidx.core.app.ActivityCompat

import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.EDBLEDeviceType.CORE2_DFU
import com.dorsazo.library.EDBLEDeviceType.DUO_1_5_DFU
import com.dorsazo.library.EDBLEDeviceType.DUO_3_DFU
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState.BackgroundDisconnect
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState.Connected
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState.Connecting
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState.FailedConnection
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState.NotConnected
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState.UserInitiatedDisconnect
import com.dorsazo.library.EDPeripheral
import com.dorsazo.library.getName
import com.dorsazo.library.adpcm.ADPCMDependent
import com.dorsazo.library.interfaces.EDRecordingCommandCallback
import com.dorsazo.library.models.RecordingCommand
import com.dorsazo.library.utils.SignalQualityReceivers
import com.dorsazo.library.utils.TestingUtils
import com.pelbefen.filter.SignalQualityReceiver
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback
import com.welie.blessed.HciStatus
import java.io.Serializable
import java.util.UUID

import timber.log.Timber

abstract class EDDevice : BluetoothPeripheralCallback(), ADPCMDependent, Serializable {

    private var adpcmManager: ADPCMManager? = null
    private var useExtendedMtuWhenSupported: Boolean = false
    private var hasOtaCharacteristic: Boolean? = null
    private var rssi = 0
    private var connectionState: EDLibCore.EDLibCoreConnectionState? = null
    private var address: String? = null
    private var connectionErrorDescription: String? = null
    private var connectionReason: String? = null
    private var _peripheral: BluetoothPeripheral? = null
    private var _previousPeripheral: BluetoothPeripheral? = null
    private var connectionTimer: CountDownTimer? = null
    private lateinit var signalQualityReceiver: SignalQualityReceiver
    private var backgroundConnectionTimer: CountDownTimer? = null
    private var originalBackgroundConnectionTimeMillis: Long = 0

    fun abortAutoConnectionAttempt() {
        peripheral?.let {
            Log.d(TAG, "abortAutoConnectionAttempt: trying to abort ongoing auto-connection with ${peripheral?.let { p -> getName(p, context) }}")
            central.cancelConnection(it)
        }
    }

    fun processConnected() {
        Log.i(TAG, "Connected to ${name} with address ${address}")
        processAdditionalConnected()

        // on an emulator, hand the hardware info to the ADPCM manager directly
        if (TestingUtils.isProbablyRunningOnEmulator()) {
            this.hardwareInfo?.let {
                adpcmManager?.setHardwareInfo(it)
            }
        }
        this.sendAdpcmResetFromAdpcmManager(0)

        // Unknown and DFU-mode devices are never remembered as the last connected device.
        if (type != EDBLEDeviceType.UNKNOWN && type != EDBLEDeviceType.CORE2_DFU && type != EDBLEDeviceType.DUO_1_5_DFU && type != EDBLEDeviceType.DUO_3_DFU) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences("com.dorsazo.library.EDLibCore", 0).edit()
            editor.putString("lastConnectedDeviceAddress", address)
            editor.putString("lastConnectedDeviceName", name)
            editor.putInt("lastConnectedDeviceType", type.intValue)
            editor.apply()
        }

        onConnectionStateChanged(Connected)

        // Restores the saved value before rearming, so a temporary background time does not carry
        // over into the next connection.
        backgroundConnectionTimeMillis = originalBackgroundConnectionTimeMillis
        createBackgroundConnectionTimer()

        setTypeShadow(type)

        if (isECGCapable) {
            adpcmManager?.render1MillivoltECGReferencePulse()
        }

        adpcmManager?.setHeartRateEnabled(!isHeartRateAvailable)

        // signalQualityReceiver is lateinit and must be assigned before the first connection, or
        // this throws UninitializedPropertyAccessException. It is added again on every connection.
        SignalQualityReceivers.addSignalQualityReceiver(this.signalQualityReceiver)
    }

    private fun cancelConnectionTimer() = this.connectionTimer?.cancel()
    private fun startConnectionTimer() = this.connectionTimer?.start()

    protected fun createConnectionTimer(time: Long) {
        Log.i(TAG, "Creating connection timer for $type")
        this.connectionTimer?.cancel()
        // The interval equals the duration, so the timer acts as a single deadline handled in
        // onFinish. Any earlier timer is cancelled first, and the new one starts at once.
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

    fun startBackgroundConnectionTimer(backgroundConnectionTimeMillis: Long) {
        if (connectionState != Connected) {
            return
        }
        // The value in effect now is saved so cancelBackgroundConnectionTimer and the next
        // processConnected can restore it. A second call without a cancel in between saves the
        // previous temporary value instead.
        this.originalBackgroundConnectionTimeMillis = this.backgroundConnectionTimeMillis
        this.backgroundConnectionTimeMillis = backgroundConnectionTimeMillis
        createBackgroundConnectionTimer()
    }

    fun cancelBackgroundConnectionTimer() {
        backgroundConnectionTimeMillis = originalBackgroundConnectionTimeMillis
        this.backgroundConnectionTimer?.cancel()
        this.backgroundConnectionTimer = null
    }

    private fun createBackgroundConnectionTimer() {
        this.backgroundConnectionTimer?.cancel()
        // Values under one second mean no timer at all. For example, 0 or 999 keeps the link open
        // indefinitely, while 30000 disconnects after 30 seconds.
        if (backgroundConnectionTimeMillis < 1000) {
            Log.i(TAG, "Connection for $type will maintain for as long as possible")
            backgroundConnectionTimer = null
        } else {
            Log.i(TAG, "Creating background connection timer for ${backgroundConnectionTimeMillis/1000} seconds, device is $type")
            backgroundConnectionTimer = object : CountDownTimer(backgroundConnectionTimeMillis, 1000L) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    // Passing true makes disconnect report BackgroundDisconnect rather than
                    // UserInitiatedDisconnect.
                    disconnect(true)
                }
            }
            backgroundConnectionTimer?.start()
        }
    }

    open fun connect() {
        if (TestingUtils.isProbablyRunningOnEmulator()) {
            // On an emulator no real peripheral is contacted, so the state stays unchanged.
            return
        }

        if (!isPerformingOTAUpdate && this._previousPeripheral != null) {
            this._peripheral = this._previousPeripheral!!
            this._previousPeripheral = null
        }

        this._peripheral?.let {
            this.setAddress(it.address)
            // Scanning is stopped before the state becomes Connecting and the connect request is
            // queued.
            central.stopScan()
            setConnectionState(Connecting)
            central.connectPeripheral(it, this)
            Log.v(TAG, "LOOK WHO CONNECTED?!?!")
        }
    }

    fun connect(peripheral: BluetoothPeripheral) {
        // Outside an OTA update, connect() puts this saved peripheral back in place of the one
        // just passed, so the new peripheral is used only during an OTA update or when none was
        // set before.
        this._previousPeripheral = this._peripheral
        this._peripheral = peripheral
        connect()
    }

    protected fun onConnectionStateChanged(
        currentConnectionState: EDLibCore.EDLibCoreConnectionState?,
        status: HciStatus? = null
    ) {
        // Listeners hear only real changes, but the stored error description and reason are
        // rewritten on every change. Connected, Connecting and BackgroundDisconnect clear them to
        // null, and BackgroundDisconnect and Connecting notify no listener.
        if (currentConnectionState != null && currentConnectionState != connectionState) {
            val edPeripheral = EDPeripheral(name, address, type, rssi, this)
            var errorDescription: String? = null
            var reason: String? = null
            when (currentConnectionState) {
                Connected -> { peripheralConnectListener?.connectedToDevice(edPeripheral) }
                FailedConnection -> {
                    errorDescription = "Failed Connection"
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
            this.connectionErrorDescription = errorDescription
            this.connectionReason = reason
        }
        // Runs even when the state is unchanged; only null is ignored.
        currentConnectionState?.let { setConnectionState(it) }
    }

    protected fun setupNotifyCharacteristics() {
        enableFilterModeNotifications()
        // Each pair holds the characteristic UUID first and the service UUID second.
        // Characteristics the peripheral lacks are skipped.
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

    open fun disconnect() { disconnect(false) }

    open fun disconnect(fromTimer: Boolean = false) {
        // Notifications are torn down and the background timer is cancelled even when no
        // peripheral is set.
        tearDownNotifyCharacteristics()
        this.backgroundConnectionTimer?.cancel()
        this.backgroundConnectionTimer = null

        _peripheral?.let {
            central.cancelConnection(it)
            if (fromTimer) {
                onConnectionStateChanged(BackgroundDisconnect)
            } else {
                onConnectionStateChanged(UserInitiatedDisconnect)
            }
        } ?: if (TestingUtils.isProbablyRunningOnEmulator()) { } else onConnectionStateChanged(NotConnected)
    }

    fun updateFromScanResult(scanResult: ScanResult, type: EDBLEDeviceType?) {
        setRssi(scanResult.rssi)
        setName(scanResult.scanRecord?.deviceName)
        setAddress(scanResult.device.address)
        // Non-DFU types reset the flag to null rather than false.
        hasOtaCharacteristic = when (type) {
            CORE2_DFU, DUO_1_5_DFU, DUO_3_DFU -> { true }
            else -> { null }
        }
    }

    fun updateFromPeripheral(peripheral: BluetoothPeripheral, type: EDBLEDeviceType?) {
        val newName = getName(peripheral, context)
        // A peripheral whose name cannot be resolved leaves name, address and OTA flag unchanged.
        newName?.let {
            this.setName(newName)
            this.setAddress(peripheral.address)
            this.hasOtaCharacteristic = when (type) {
                CORE2_DFU, DUO_1_5_DFU -> { true }
                else -> { null }
            }
        }
    }

    fun updateFromLastConnected(name: String, address: String) {
        this.setName(name)
        this.setAddress(address)
    }

    fun removeBond() {
        address?.let {
            central.removeBond(it)
        }
    }

    fun readRemoteRssi() {
        _peripheral?.readRemoteRssi();
    }

    fun setExtendedMTUSupport(isSupported: Boolean) {
        Log.i(TAG, "Extended MTU support for this Android device is $isSupported")
        this.useExtendedMtuWhenSupported = isSupported
    }

    fun requestMtu(mtu: Int) {
        this._peripheral?.requestMtu(mtu)
    }

    protected fun readyToReadDeviceInfo(): Boolean {
        // Device info can be read only after service discovery has filled the service list, and
        // never on an emulator.
        return (_peripheral?.services?.size ?: 0) > 0 && !TestingUtils.isProbablyRunningOnEmulator()
    }

    protected fun readBattery(): Boolean {
        return this._peripheral?.let {
            // Returns false when there is no peripheral or the characteristic is absent. Otherwise
            // it returns the result of readCharacteristic from the enclosing function.
            it.getCharacteristic(BTS_SERVICE_UUID, BATTERY_LEVEL_CHARACTERISTIC_UUID)?.let { batteryCharacteristic ->
                return it.readCharacteristic(batteryCharacteristic)
            }
        } ?: false
    }

    private fun readDeviceInfo(characteristicUUID: UUID): Boolean {
        return this._peripheral?.let {
            it.getCharacteristic(DEVICE_INFO_SVC_UUID, characteristicUUID)?.let { characteristic ->
                return it.readCharacteristic(characteristic)
            }
        } ?: false
    }

    protected fun readDeviceInfoManufacturerName(): Boolean { return readDeviceInfo(MANUFACTURER_NAME_CHARACTERISTIC_UUID) }
    protected fun readDeviceInfoModelNumber(): Boolean { return readDeviceInfo(MODEL_NUMBER_CHARACTERISTIC_UUID) }
    protected fun readDeviceInfoFirmwareRevision(): Boolean { return readDeviceInfo(FIRMWARE_VERSION_CHAR_UUID) }
    protected fun readDeviceInfoSoftwareRevision(): Boolean { return readDeviceInfo(SOFTWARE_VERSION_CHAR_UUID) }
    protected fun readDeviceInfoHardwareRevision(): Boolean { return readDeviceInfo(HARDWARE_REV_CHAR_UUID) }
    protected fun readDeviceInfoSerialNumber(): Boolean { return readDeviceInfo(SERIAL_NUMBER_CHAR_UUID) }

    fun unbondAllDorsaZoExcludingEkoDevice() {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bluetoothManager.adapter
        // Without BLUETOOTH_CONNECT this does nothing and reports nothing.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            // Acts only when this device's own name marks it as an Eko device and the adapter is
            // on. Its own bond and bonds without a name are kept.
            if ((name != null && Companion.isEkoDevice(name!!)) && adapter != null && adapter.isEnabled) {
                for (bonded in adapter.bondedDevices) {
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
     * FailedConnection, any disconnect state and a never-set state all count as disconnected.
     */
    fun isDisconnected(): Boolean {
        return !isConnected()
                && !isConnecting()
    }

    /**
     * Returns true for null while no address has been set.
     */
    fun hasAddress(address: String?): Boolean {
        return this.address == address
    }

    protected fun incSequenceNumber() {
        this.adpcmManager?.incSequenceNumber()
    }

    fun writeADPCM(packet: ByteArray): Boolean {
        return this.writeADPCMInternal(packet)
    }

    /*
    |
    |   Recording Command
    |
    |---------------------------
    */

    private lateinit var _recordingCommandFlow: EDStateFlow<RecordingCommand>
    private var recordingCommandCallback: EDRecordingCommandCallback? = null

    /**
     * The new command goes to the flow, then the callback, then the listener.
     * _recordingCommandFlow is lateinit and must be assigned before the first command arrives.
     */
    protected fun onRecordingCommand() {
        val command = RecordingCommand()
        _recordingCommandFlow.emit(command)
        recordingCommandCallback?.onRecordingCommand(command)
        outputDataPointListener?.onRecordingCommandReceived()
    }

    /*
    |---------------------------
    |   Static Members
    |---------------------------
    */

    companion object {
        private const val TAG = "EDDevice"

        /**
         * These UUIDs are lateinit and must be assigned before any device-info or battery read, or
         * the reads throw UninitializedPropertyAccessException.
         */
        lateinit var DEVICE_INFO_SVC_UUID: UUID
        lateinit var FIRMWARE_VERSION_CHAR_UUID: UUID
        lateinit var SOFTWARE_VERSION_CHAR_UUID: UUID
        lateinit var MANUFACTURER_NAME_CHARACTERISTIC_UUID: UUID
        lateinit var  MODEL_NUMBER_CHARACTERISTIC_UUID: UUID
        lateinit var SERIAL_NUMBER_CHAR_UUID: UUID
        lateinit var HARDWARE_REV_CHAR_UUID: UUID
        lateinit var BTS_SERVICE_UUID: UUID
        lateinit var BATTERY_LEVEL_CHARACTERISTIC_UUID: UUID
    }
}
