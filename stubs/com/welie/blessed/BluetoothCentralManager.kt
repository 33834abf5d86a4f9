// Stand-in for com.welie.blessed (BLESSED for Android), which no registry here serves: a BLE
// central over android.bluetooth with only the members this project calls. Callbacks run on the
// handler given to the constructor.
package com.welie.blessed

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.ParcelUuid
import java.util.UUID

@SuppressLint("MissingPermission")
class BluetoothCentralManager(
    private val context: Context,
    private val callback: BluetoothCentralManagerCallback,
    private val handler: Handler
) {
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    private val peripherals = HashMap<String, BluetoothPeripheral>()
    private var scanning = false

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val peripheral = getPeripheral(result.device.address)
            handler.post { callback.onDiscoveredPeripheral(peripheral, result) }
        }

        override fun onScanFailed(errorCode: Int) {
            scanning = false
            handler.post { callback.onScanFailed(ScanFailure.fromValue(errorCode)) }
        }
    }

    /** Peripheral events go to the central's callback (connection) as well as the peripheral's. */
    internal val connectionListener = object : BluetoothPeripheral.ConnectionListener {
        override fun connected(peripheral: BluetoothPeripheral) = callback.onConnectedPeripheral(peripheral)
        override fun connectionFailed(peripheral: BluetoothPeripheral, status: HciStatus) = callback.onConnectionFailed(peripheral, status)
        override fun disconnected(peripheral: BluetoothPeripheral, status: HciStatus) = callback.onDisconnectedPeripheral(peripheral, status)
    }

    fun scanForPeripheralsWithServices(serviceUUIDs: Array<UUID>) {
        val scanner = adapter?.bluetoothLeScanner
        if (scanner == null) {
            handler.post { callback.onScanFailed(ScanFailure.FEATURE_UNSUPPORTED) }
            return
        }
        if (scanning) stopScan()
        val filters = serviceUUIDs.map { ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build() }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(filters, settings, scanCallback)
        scanning = true
    }

    fun stopScan() {
        if (scanning) {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
            scanning = false
        }
    }

    /**
     * Some phones show the pairing dialog in the background unless a discovery ran shortly
     * before; a one-second classic discovery brings it to the front.
     */
    fun startPairingPopupHack() {
        val adapter = adapter ?: return
        if (adapter.startDiscovery()) {
            handler.postDelayed({ adapter.cancelDiscovery() }, 1000)
        }
    }

    /** @throws IllegalArgumentException for an address that is not a valid Bluetooth address. */
    fun getPeripheral(peripheralAddress: String): BluetoothPeripheral {
        require(BluetoothAdapter.checkBluetoothAddress(peripheralAddress)) { "$peripheralAddress is not a valid address" }
        return synchronized(peripherals) {
            peripherals.getOrPut(peripheralAddress) {
                val device = adapter?.getRemoteDevice(peripheralAddress)
                    ?: throw IllegalArgumentException("no Bluetooth adapter")
                BluetoothPeripheral(context, device, handler, connectionListener)
            }
        }
    }

    fun connectPeripheral(peripheral: BluetoothPeripheral, peripheralCallback: BluetoothPeripheralCallback) {
        peripheral.connect(peripheralCallback)
    }

    fun cancelConnection(peripheral: BluetoothPeripheral) {
        peripheral.cancelConnection()
    }

    /** Removes the bond through the hidden BluetoothDevice.removeBond(). */
    fun removeBond(peripheralAddress: String): Boolean {
        val device = adapter?.bondedDevices?.firstOrNull { it.address == peripheralAddress } ?: return false
        return try {
            device.javaClass.getMethod("removeBond").invoke(device) as Boolean
        } catch (e: Exception) {
            false
        }
    }

    fun close() {
        stopScan()
        synchronized(peripherals) { peripherals.clear() }
    }
}
