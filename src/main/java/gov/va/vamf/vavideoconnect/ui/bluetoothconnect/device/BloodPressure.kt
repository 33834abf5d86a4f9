/*
 * Wraps a blood pressure cuff as a Peripheral. Assigning gatt triggers requestData, which
 * subscribes to the measurement characteristic of the type's service. readData decodes each
 * incoming packet into four nullable fields and passes them to the delegate once all four are
 * non-null. It then makes a one-time battery read, whose result readBattery stores in
 * batteryLevel.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import java.util.UUID

class BloodPressure(id: String) :
    Peripheral(PeripheralType.BLOOD_PRESSURE, id) {

    /**
     * Uses the same service UUID as getScanFilters, so the service scanned for and the service
     * read from match.
     */
    private val dataServiceUuid = UUID.fromString(peripheralType.serviceId)
    private val dataCharUuid = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb")

    private val batteryServiceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
    private val batteryCharUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

    var systolic: Int? = null
    var diastolic: Int? = null
    var meanPressure: Int? = null
    var pulse: Int? = null

    /**
     * Receives decoded readings. While it is null, readings are still stored and logged, but
     * nobody is told.
     */
    var delegate: ValueUpdated? = null

    override fun requestData() {
        // Runs from the gatt setter, so when gatt is assigned null the let block is skipped and
        // nothing is subscribed.
        gatt?.let { gatt ->
            val readCharacteristic = gatt.getService(dataServiceUuid).getCharacteristic(dataCharUuid)
            subscribeToBluetoothNotifications(readCharacteristic!!)
        }
    }

    /**
     * Reads one unsigned byte at offsets 1, 3 and 5, and for pulse at 7, or at 14 when the flags
     * byte shows a timestamp before it, so each value lies in 0..255. getIntValue
     * gives null when the packet is too short, which leaves that field null and makes
     * notifyDelegate skip the update.
     */
    override fun readData(characteristic: BluetoothGattCharacteristic) {
        systolic = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1)
        diastolic = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3)
        meanPressure = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5)
        // A missing flags byte counts as 0, which picks offset 7 for pulse.
        val flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) ?: 0
        val pulseOffset = if ((flags and 0x02) != 0) 14 else 7
        pulse = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, pulseOffset)
        notifyDelegate()
        // Runs after every packet, but it only issues a read while batteryLevel is still null.
        requestBatteryLevel()

        Log.i(
            "BluetoothManager",
            "BP: ${systolic}/${diastolic} Mean: ${meanPressure} Pulse: ${pulse}"
        )
    }

    override fun readBattery(characteristic: BluetoothGattCharacteristic) {
        // An empty packet stores null, so requestBatteryLevel reads again after the next
        // measurement.
        batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
        Log.i("BluetoothManager", "Battery: ${batteryLevel}")
    }

    fun requestBatteryLevel() {
        if (batteryLevel == null) {
            gatt?.let { gatt ->
                val readCharacteristic =
                    gatt.getService(batteryServiceUuid).getCharacteristic(batteryCharUuid)

                // Reads only characteristics that advertise the read property. Otherwise
                // batteryLevel stays null.
                if (readCharacteristic?.isReadable() == true) {
                    gatt.readCharacteristic(readCharacteristic)
                }
            }
        }
    }

    fun notifyDelegate() {
        // These local copies let the null checks below smart-cast, because the properties are
        // mutable.
        var systolic = systolic
        var diastolic = diastolic
        var meanPressure = meanPressure
        var pulse = pulse

        if (delegate != null &&
            systolic != null &&
            diastolic != null &&
            meanPressure != null &&
            pulse != null
        ) {
            delegate!!.valuesUpdated(systolic, diastolic, meanPressure, pulse)
        }
    }

    interface ValueUpdated {
        fun valuesUpdated(systolic: Int, diastolic: Int, mean: Int, pulse: Int)
    }
}
