/*
 * Wraps the library core's scanned and connected device streams as ECDevice live data, and
 * requires the connect permission for discovery and reconnection. Property initializers and the
 * init block run in source order, so connectedDeviceLiveData exists before init observes it, while
 * scannedDevicesLiveData is built afterwards. Calls that may reach devices first run a sanitizer
 * pass, which a flag limits to the first success.
 */
package com.dorsazo.ekoconnect.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map

import com.dorsazo.ekoconnect.device.service.DeviceDataService
import com.dorsazo.ekoconnect.tasker.ECTasker
import com.dorsazo.ekoconnect.utils.ECLogger
import com.dorsazo.ekoconnect.utils.toMutableLiveData
import com.dorsazo.library.EDLibCore

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Device Repository. Manages discovered and connected device live data. Uses an [EDLibCore] instance
 * (declared by Dependency Injection) to manage the [scannedDevicesLiveData].
 */
class ECDeviceRepository @Inject constructor(
    private val edLibCore: EDLibCore,
    private val deviceDataService: DeviceDataService,
    private val ecTasker: ECTasker,
    private val logger: ECLogger
) : DeviceRepository {
    /**
     * Starts true and is cleared only after a successful pass. Example: if the repository is built
     * before the grant, the pass returns false and the flag stays true. The first
     * startDeviceDiscovery after the grant reruns it, gets true, and later calls skip it.
     */
    private var shouldSanitizeBluetoothConnections = true
    /**
     * Each non-null emission builds a new ECDevice wrapper, and a null device maps to null.
     */
    override val connectedDeviceLiveData: LiveData<ECDevice?> = edLibCore.connectedDeviceLiveData.map {
        val d = it ?: return@map null
        ECDevice(d, ecTasker, deviceDataService, logger)
    }.toMutableLiveData()

    init {
        sanitizeBluetoothConnectionsAsNeeded()
        // observeForever must run on the main thread, hence the Main dispatcher. The observer is
        // never removed, so the mapping stays active for the repository's lifetime.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            // Keeps the mapped live data active so its value stays current.
            connectedDeviceLiveData.observeForever {}
        }
    }

    override val scannedDevicesLiveData: LiveData<ECDevice?> = edLibCore.scannedDeviceLiveData.map { edLibDevice ->
        edLibDevice?.let { ECDevice(it, ecTasker, deviceDataService, logger) }
    }.toMutableLiveData()

    private fun sanitizeBluetoothConnectionsAsNeeded() {
        // Losing the permission re-arms the flag, so a later grant triggers a fresh pass.
        if (ActivityCompat.checkSelfPermission(edLibCore.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            shouldSanitizeBluetoothConnections = true
        }

        if (shouldSanitizeBluetoothConnections) {
            val sanitizer = ECBluetoothConnectionSanitizer(edLibCore.context, logger)
            if (sanitizer.sanitizeBluetoothConnections()) {
                shouldSanitizeBluetoothConnections = false
            }
        }
    }

    override fun startDeviceDiscovery(): Boolean {
        if (ActivityCompat.checkSelfPermission(edLibCore.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            logger.debug(TAG,"Insufficient Bluetooth permissions. startDeviceDiscovery request denied.")
            return false
        }

        sanitizeBluetoothConnectionsAsNeeded()

        edLibCore.startScanningForDevices()
        return true
    }

    override fun stopDeviceDiscovery(): Boolean {
        edLibCore.stopScanningForDevices()
        return true
    }

    override fun connectedDevice(): ECDevice? {
        return connectedDeviceLiveData.value
    }

    override fun isRecording() : Boolean {
        // False when there is no connected device or its recording flag is null.
        return connectedDevice()?.edDevice?.isRecording ?: return false
    }

    override fun connectToLastConnectedDevice(context: Context):Boolean {
        if (ActivityCompat.checkSelfPermission(edLibCore.context, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED
        ) {
            logger.debug(TAG,"Insufficient Bluetooth permissions. connectToLastConnectedDevice request denied.")
            return false
        }

        sanitizeBluetoothConnectionsAsNeeded()

        var ecDevice: ECDevice? = null
        // The lookup uses the caller's context, while the permission check above uses the core's
        // context.
        val d1 = edLibCore.getLastConnectedDevice(context)

        if (d1 != null) {
            ecDevice = ECDevice(d1, ecTasker, deviceDataService, logger)
            logger.debug("EkoConnect", "Last Connected Device was ${ecDevice.name} - ${ecDevice.address}")
            // postValue applies the value later on the main thread, so connectedDevice() called
            // right after may still return the earlier device.
            ecDevice.connect()
            (connectedDeviceLiveData as MutableLiveData<ECDevice?>).postValue(ecDevice)
            return true
        }

        logger.debug("EkoConnect", "Last Connected Device is null")
        return false
    }

    override fun stopAutoConnectLastDevice(context: Context): Boolean {
        // Returns true even when there is no last device to disconnect.
        edLibCore.getLastConnectedDevice(context)?.disconnect()
        return true
    }

    companion object {
        private const val TAG = "DeviceRepository"
    }
}
