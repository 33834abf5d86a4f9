// Stand-in for com.welie.blessed (BLESSED for Android), which no registry here serves: the two
// callback bases, with no-op defaults. onCharacteristicUpdate carries a fifth argument, `read`,
// true when the value came from a read and false when it came from a notification.
package com.welie.blessed

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanResult

abstract class BluetoothCentralManagerCallback {
    open fun onConnectedPeripheral(peripheral: BluetoothPeripheral) {}
    open fun onConnectionFailed(peripheral: BluetoothPeripheral, status: HciStatus) {}
    open fun onDisconnectedPeripheral(peripheral: BluetoothPeripheral, status: HciStatus) {}
    open fun onDiscoveredPeripheral(peripheral: BluetoothPeripheral, scanResult: ScanResult) {}
    open fun onScanFailed(scanFailure: ScanFailure) {}
}

abstract class BluetoothPeripheralCallback {
    open fun onServicesDiscovered(peripheral: BluetoothPeripheral) {}
    open fun onNotificationStateUpdate(peripheral: BluetoothPeripheral, characteristic: BluetoothGattCharacteristic, status: GattStatus) {}
    open fun onCharacteristicUpdate(peripheral: BluetoothPeripheral, value: ByteArray, characteristic: BluetoothGattCharacteristic, status: GattStatus, read: Boolean) {}
    open fun onCharacteristicWrite(peripheral: BluetoothPeripheral, value: ByteArray, characteristic: BluetoothGattCharacteristic, status: GattStatus) {}
    open fun onBondingStarted(peripheral: BluetoothPeripheral) {}
    open fun onBondingSucceeded(peripheral: BluetoothPeripheral) {}
    open fun onBondingFailed(peripheral: BluetoothPeripheral) {}
    open fun onBondLost(peripheral: BluetoothPeripheral) {}
    open fun onReadRemoteRssi(peripheral: BluetoothPeripheral, rssi: Int, status: GattStatus) {}
    open fun onMtuChanged(peripheral: BluetoothPeripheral, mtu: Int, status: GattStatus) {}
    open fun onPhyUpdate(peripheral: BluetoothPeripheral, txPhy: PhyType, rxPhy: PhyType, status: GattStatus) {}
    open fun onConnectionUpdated(peripheral: BluetoothPeripheral, interval: Int, latency: Int, timeout: Int, status: GattStatus) {}
}
