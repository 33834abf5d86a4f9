/*
 * Runs two device searches side by side. One is a BLE scan limited by Peripheral's scan filters,
 * which opens a GATT connection to each accepted address. The other is discovery through the
 * injected IEkoConnect, which connects to each device it emits. startScanning needs a lifecycle
 * owner so the Eko discovery LiveData can be observed, and stopScanning tears both searches down
 * and forgets every seen address. Results go to the delegate: GATT connect and disconnect,
 * discovered services, characteristic reads and notifications, plus Eko state changes collected in
 * a coroutine on the main scope.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.dorsazo.ekoconnect.IEkoConnect
import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.device.dto.ECConnectionState
import com.dorsazo.ekoconnect.device.flow.connectionState
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.Peripheral
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class BluetoothManager @Inject constructor(
    private val context: Context,
    val ekoInstance: IEkoConnect
) : CoroutineScope by MainScope() {

    /**
     * Becomes true only after both searches start without a SecurityException. It blocks repeated
     * starts and decides whether an Eko disconnect restarts discovery.
     */
    private var isScanning = false
    /**
     * Holds addresses already handled by the scan callback. It is always touched under its own
     * lock because scan and GATT callbacks can arrive off the main thread.
     */
    private val foundDevices = HashSet<String>()
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    var delegate: DeviceEvents? = null

    private var ekoDeviceObserver: LiveData<ECDevice?>? = null
    private var ekoStateJob: Job? = null
    /**
     * Remembers the last owner given to startEkoScan, so observers can later be removed and
     * discovery restarted after a disconnect.
     */
    internal var ekoLifecycleOwner: LifecycleOwner? = null

    @SuppressLint("MissingPermission")
    fun startScanning(lifecycleOwner: LifecycleOwner, handleError: () -> Unit = {}) {
        // If the adapter or scanner is null, nothing starts, handleError is not called, and
        // isScanning stays false.
        if (!isScanning) {
            bluetoothLeScanner = (context.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter?.bluetoothLeScanner
            bluetoothLeScanner?.let {

                try {
                    val scanSettings = ScanSettings.Builder().setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build()
                    it.startScan(Peripheral.getScanFilters(), scanSettings, leScanCallback)
                    startEkoScan(lifecycleOwner)
                    isScanning = true
                } catch (e: SecurityException) {
                    // isScanning stays false here, so a later call will try again.
                    handleError()
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScanning() {

        val bluetoothManager = (context.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager)
        // stopScan is skipped when there is no adapter or it is off, but Eko discovery and the
        // state below are still reset.
        if (bluetoothManager.adapter != null && bluetoothManager.adapter.isEnabled) {
            bluetoothLeScanner?.stopScan(leScanCallback)
        }
        stopEkoScan()
        isScanning = false
        // After this, devices seen earlier can be offered to the delegate again on the next scan.
        synchronized(foundDevices) { foundDevices.clear() }
    }

    @SuppressLint("MissingPermission")
    fun disconnectFromEko() {
        val eko = ekoInstance.getConnectedDevice()
        eko?.disconnect()
    }

    /**
     * Connects to each device discovery emits and stops discovery. While scanning, any disconnect
     * state restarts discovery with the last stored lifecycle owner.
     */
    private val scanObserver = Observer<ECDevice?> { device: ECDevice? ->
        device?.let {
            // Discovery stops right after connecting, so later emissions do not start further
            // connections.
            it.connect()
            stopEkoScan()
            // Only the newest device's connection state drives the delegate.
            ekoStateJob?.cancel()
            ekoStateJob = launch {
                it.connectionState().collect { state ->
                    when (state) {
                        ECConnectionState.CONNECTED -> {
                            delegate?.ekoConnected(it)
                            Log.d(BT_MANAGER_TAG, "Successfully connected to Eko Device")
                        }
                        ECConnectionState.USER_INITIATED_DISCONNECT, ECConnectionState.BACKGROUND_DISCONNECT, ECConnectionState.NOT_CONNECTED -> {
                            delegate?.ekoDisconnected(it)
                            // If the stored owner is null, startEkoScan only clears and discovery
                            // stays off.
                            if (isScanning) startEkoScan(ekoLifecycleOwner)
                            Log.d(BT_MANAGER_TAG, "Successfully disconnected from Eko Device")
                        }
                        else -> {
                            Log.d(BT_MANAGER_TAG, "Eko State Posted: $state")
                        }
                    }
                }
            }
        }
    }


    val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            delegate?.let {
                // add returns false for an address already present, so each address gets one
                // shouldConnectToDevice check. A declined address stays in the set until
                // stopScanning clears it.
                if (synchronized(foundDevices) { foundDevices.add(result.device.address) }) {
                    if (it.shouldConnectToDevice(result.device)) {
                        Log.w(BT_MANAGER_TAG, "Connecting to ${result.device.address}")
                        // autoConnect is false, so this is a direct connect attempt and not a
                        // background wait.
                        result.device.connectGatt(context, false, gattCallback)
                    }
                }
            }
        }
    }

    @SuppressLint("MissingPermission", "NewApi")
    val gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val address = gatt.device.address

            if (status == BluetoothGatt.GATT_SUCCESS) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        Log.w(BT_MANAGER_TAG, "Successfully connected to $address")
                        // Service discovery results arrive later in onServicesDiscovered.
                        launch {
                            gatt.discoverServices()
                        }
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        Log.w(BT_MANAGER_TAG, "Successfully disconnected from $address")
                        delegate?.deviceDisconnected(gatt)

                        // Removing the address lets a later scan result reconnect to this device.
                        synchronized(foundDevices) { foundDevices.remove(gatt.device.address) }
                        gatt.close()
                    }
                }
            } else {
                // Any non-success status counts as failure whatever newState is, so the delegate
                // is told and the connection is closed.
                Log.w(BT_MANAGER_TAG, "Error $status encountered for $address! Disconnecting...")
                delegate?.deviceDisconnected(gatt)
                synchronized(foundDevices) { foundDevices.remove(gatt.device.address) }
                gatt.close()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(BT_MANAGER_TAG, "Service discovery failed with $status for ${gatt.device.address}")
                // The disconnect comes back through onConnectionStateChange, which closes the gatt
                // and frees the address.
                gatt.disconnect()
                return
            }
            Log.w("BluetoothGattCallback", "Discovered ${gatt.services.size} services for ${gatt.device.address}")
            // The delegate learns of a connection only after its services are known.
            delegate?.deviceConnected(gatt)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            when (status) {
                BluetoothGatt.GATT_SUCCESS -> {
                    Log.i(BT_MANAGER_TAG, "Read characteristic for ${characteristic.uuid}")
                    // Every successful read is reported as a battery read, whatever the
                    // characteristic UUID.
                    delegate?.batteryRead(gatt, characteristic)
                }
                else -> {
                    Log.e(BT_MANAGER_TAG,"Characteristic read failed for ${characteristic.uuid}, error: $status")
                }
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            // The delegate is called only when both gatt and characteristic are non-null.
            gatt?.let {
                characteristic?.let {
                    delegate?.dataChanged(gatt, characteristic)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    internal fun startEkoScan(lifecycleOwner: LifecycleOwner?) {
        // Clearing first keeps scanObserver from being registered twice on the old LiveData.
        clearEkoScan()
        lifecycleOwner?.let {
            ekoLifecycleOwner = it
            // Each start gets a new discovery LiveData, observed for as long as the owner is
            // active.
            ekoDeviceObserver = ekoInstance.startDeviceDiscovery()
            ekoDeviceObserver?.observe(it, scanObserver)
        }
    }

    private fun stopEkoScan() {
        clearEkoScan()
        ekoInstance.stopDeviceDiscovery()
    }

    private fun clearEkoScan() {
        // Observers are removed only through the stored owner, but the reference is dropped either
        // way.
        ekoLifecycleOwner?.let {
            ekoDeviceObserver?.removeObservers(it)
        }
        ekoDeviceObserver = null
    }

    companion object {
        /**
         * Returns false only when there is no adapter. If Bluetooth is off, it launches the enable
         * request and returns true without waiting for the user's answer.
         */
        fun isBluetoothEnabled(activity: BluetoothActivity): Boolean {
            with((activity.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter) {
                if (this == null) {
                    // Device doesn't support Bluetooth
                    return false
                } else if (!this.isEnabled) {
                    // The device supports Bluetooth but it's not currently enabled.
                    // Launch intent for enabling it.
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    activity.resultLauncher.launch(enableBtIntent)
                }
            }
            return true
        }
    }
}
