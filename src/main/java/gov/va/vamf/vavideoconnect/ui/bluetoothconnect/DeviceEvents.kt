/*
 * Callback contract for Bluetooth peripheral events: a yes/no decision on whether to connect to a
 * found device, connect and disconnect notices for GATT devices and Eko devices, and reads of
 * battery and changed characteristics.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.dorsazo.ekoconnect.device.ECDevice

interface DeviceEvents {
    fun shouldConnectToDevice(bluetoothDevice: BluetoothDevice): Boolean
    fun deviceConnected(bluetoothGatt: BluetoothGatt)
    fun deviceDisconnected(bluetoothGatt: BluetoothGatt)
    fun ekoConnected(device: ECDevice)
    fun ekoDisconnected(device: ECDevice)
    fun batteryRead(bluetoothGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic)
    fun dataChanged(bluetoothGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic)
}
