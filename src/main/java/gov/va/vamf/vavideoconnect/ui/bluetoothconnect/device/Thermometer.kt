/*
 * Reads temperature notifications from a Bluetooth thermometer and reports them in Fahrenheit.
 * requestData subscribes to the data characteristic of the peripheral type's service. Each
 * notification then reaches readData, which decodes and converts the reading, stores it in
 * temperature and passes it to the delegate.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log

import java.util.UUID

import kotlin.math.roundToInt

class Thermometer(id: String): Peripheral(PeripheralType.THERMOMETER, id) {

    private val dataServiceUuid = UUID.fromString(peripheralType.serviceId)

    private val dataCharUuid = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb")

    interface ValueUpdated {
        fun temperatureUpdated(value: Double)
    }

    private val precision = 0.1
    var temperature: Double? = null
    var delegate: ValueUpdated? = null

    override fun requestData() {
        gatt?.let {
            val service = it.getService(dataServiceUuid)
            val characteristic = service.getCharacteristic(dataCharUuid)
            subscribeToBluetoothNotifications(characteristic)
        }
    }

    override fun readData(characteristic: BluetoothGattCharacteristic) {
        // Bytes 1 and 2 form a count of tenths of a degree Celsius; for example 0x6E, 0x01 give
        // 366, which is 36.6 °C and is stored as 97.9.
        temperature = celToFahr(
            temperatureByteArrayToInt(
                characteristic.value[1],
                characteristic.value[2]
            ) * precision
        )
        notifyDelegate()
        Log.i("BluetoothManager", "Temperature: $temperature")
    }

    override fun readBattery(characteristic: BluetoothGattCharacteristic) {
    }

    /**
     * Calls the delegate only when both a delegate and a reading exist.
     */
    fun notifyDelegate() {
        delegate?.let {
            temperature?.let { temperatureValue ->
                it.temperatureUpdated(temperatureValue)
            }
        }
    }

    fun celToFahr(celcius: Double): Double {
        val fahrenheit = celcius * 9 / 5 + 32
        // Rounds to one decimal place, so for example 37.0 gives 98.6.
        return ((fahrenheit * 10).roundToInt()) / 10.0
    }

    fun temperatureByteArrayToInt(firstByte: Byte, secondByte: Byte): Int{
        // Combines the two bytes as an unsigned little-endian 16-bit value,
        // masking each with 0xFF to drop the sign extension of the byte-to-int conversion
        return (((firstByte.toInt() and 0xFF)) + ((secondByte.toInt() and 0xFF) shl 8))
    }
}
