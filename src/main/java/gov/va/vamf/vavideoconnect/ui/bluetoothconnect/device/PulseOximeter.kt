/*
 * Decodes pulse-oximeter notifications into oxygen and pulse values and hands them to a
 * ValueUpdated delegate. requestData subscribes to the data characteristic once gatt is set. Each
 * notification then reaches readData, which parses the bytes and calls notifyDelegate.
 * notifyDelegate forwards the values only once both are present.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log

import java.util.UUID

class PulseOximeter(id: String) : Peripheral(PeripheralType.PULSE_OXIMETER, id) {

    private val dataServiceUuid = UUID.fromString(peripheralType.serviceId)
    private val dataCharUuid = UUID.fromString("0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b")

    var oxygen: Int? = null
    var pulse: Int? = null

    var delegate: ValueUpdated? = null

    override fun readData(characteristic: BluetoothGattCharacteristic) {
        // Oxygen is the unsigned byte at offset 7, and pulse spans offsets 8 and 9.
        oxygen = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7)
        pulse = pulseByteArrayToInt(characteristic.value[8], characteristic.value[9])
        notifyDelegate()
        Log.i("BluetoothManager", "Oxygen: $oxygen, Pulse: $pulse")
    }

    override fun readBattery(characteristic: BluetoothGattCharacteristic) {}

    override fun requestData() {
        gatt?.let {
            val dataChar = it.getService(dataServiceUuid).getCharacteristic(dataCharUuid)
            subscribeToBluetoothNotifications(dataChar)
        }
    }

    fun notifyDelegate() {
        if (oxygen != null && pulse != null) {
            delegate?.valuesUpdated(oxygen!!, pulse!!)
        }
    }

    /**
     * Big-endian: bytes 0x01, 0x02 give (1 shl 8) + 2 = 258, and masking with 0xFF keeps negative
     * bytes unsigned.
     */
    fun pulseByteArrayToInt(firstByte: Byte, secondByte: Byte): Int =
        (firstByte.toInt() and 0xFF shl 8) + (secondByte.toInt() and 0xFF)

    interface ValueUpdated {
        fun valuesUpdated(oxygen: Int, pulse: Int)
    }
}
