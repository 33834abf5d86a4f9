/*
 * Decodes weight notifications from a scale into a number that the delegate receives, and reads
 * the battery level once. requestData subscribes to the standard Bluetooth Weight Measurement
 * characteristic. Each notification reaches readData, which parses the reading, notifies the
 * delegate and calls requestBatteryLevel. readBattery stores the unsigned level byte in
 * batteryLevel, after which requestBatteryLevel returns early.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log

import java.util.UUID

class Scale(id: String) : Peripheral(PeripheralType.SCALE, id) {

    private val dataServiceUuid = UUID.fromString(peripheralType.serviceId)
    private val dataCharUuid = UUID.fromString("00002a9d-0000-1000-8000-00805f9b34fb")
    private val batteryServiceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
    private val batteryCharUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

    var weight: Double? = null

    /**
     * Both values are used by readData: one raw unit counts as 0.01 before the optional
     * kilogram-to-pound conversion.
     */
    val poundsPerKilo = 2.20462
    val precision = 0.01

    var delegate: ValueUpdated? = null

    override fun readData(characteristic: BluetoothGattCharacteristic) {
        // A set lowest flag bit keeps the reading as is; a clear one halves it and converts
        // kilograms to pounds.
        var enumerator = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
        // E.g. bytes 0x10, 0x27 give 10000 × 0.01 = 100.0, which is 50 × 2.20462 = 110.231 when
        // the lowest flag bit is clear.
        val measurement = weightByteArrayToInt(characteristic.value[1], characteristic.value[2]) * precision
        var calculated = measurement
        calculated = if ((enumerator and 1) == 1) calculated else (calculated / 2) * poundsPerKilo
        weight = calculated
        notifyDelegate()
        // This call is sent after every reading, but it does nothing once batteryLevel is known.
        requestBatteryLevel()
        Log.i("BluetoothManager", "Flag: $enumerator Measurement: $measurement Weight: ${weight}lbs")
    }

    override fun readBattery(characteristic: BluetoothGattCharacteristic) {
        batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
        Log.i("BluetoothManager", "Battery: $batteryLevel")
    }

    fun requestBatteryLevel() {
        if (batteryLevel != null) {
            return
        }
        // Either lookup may yield null, in which case no read is issued; the read also needs the
        // characteristic to report isReadable().
        val batteryChar = gatt?.getService(batteryServiceUuid)?.getCharacteristic(batteryCharUuid)
        batteryChar?.let {
            if (it.isReadable()) {
                gatt?.readCharacteristic(batteryChar)
            }
        }
    }

    override fun requestData() {
        gatt?.let {
            val dataChar = it.getService(dataServiceUuid).getCharacteristic(dataCharUuid)
            subscribeToBluetoothNotifications(dataChar)
        }
    }

    fun notifyDelegate() {
        if (weight != null) {
            delegate?.weightUpdated(weight!!)
        }
    }

    /**
     * Little-endian, unlike the oximeter's decoder: the second byte is the high one.
     */
    fun weightByteArrayToInt(firstByte: Byte, secondByte: Byte): Int =
        (secondByte.toInt() and 0xFF shl 8) + (firstByte.toInt() and 0xFF)

    interface ValueUpdated {
        fun weightUpdated(value: Double)
    }

}
