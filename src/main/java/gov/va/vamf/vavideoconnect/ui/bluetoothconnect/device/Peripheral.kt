/*
 * Provides the base for Bluetooth LE medical devices. It builds scan filters, maps an advertised
 * name to a concrete subclass, and holds connection state, battery level and the GATT handle.
 * Setting gatt calls the subclass's requestData, which in BloodPressure subscribes through
 * subscribeToBluetoothNotifications. Decoded packets come back through readData and readBattery.
 * The connected setter keeps the status text in step with the flag.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.le.ScanFilter
import android.os.ParcelUuid
import android.util.Log
import java.util.UUID

abstract class Peripheral(val peripheralType: PeripheralType, val id: String) {

    companion object {
        fun getScanFilters(): List<ScanFilter> {
            val filters = mutableListOf<ScanFilter>()
            // Four types are listed. STETHOSCOPE is left out of the scan filters, although
            // createPeripheral can still build one.
            for (type in listOf(PeripheralType.PULSE_OXIMETER, PeripheralType.THERMOMETER, PeripheralType.BLOOD_PRESSURE, PeripheralType.SCALE)) {
                filters.add(
                    ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid(UUID.fromString(type.serviceId)))
                        .build()
                )
            }
            return filters
        }

        fun createPeripheral( deviceName: String, deviceId: String ) : Peripheral? {
            // Types are tried in declaration order, and the first case-insensitive prefix match
            // wins. For example, "a&d_ua-651ble#1" yields a BloodPressure, and a name that matches
            // no prefix returns null.
            for (type in PeripheralType.values()) {
                if (deviceName.startsWith(type.deviceName, true)) {
                    when (type) {
                        PeripheralType.PULSE_OXIMETER -> return PulseOximeter(deviceId)
                        PeripheralType.THERMOMETER -> return Thermometer(deviceId)
                        PeripheralType.BLOOD_PRESSURE -> return BloodPressure(deviceId)
                        PeripheralType.SCALE -> return Scale(deviceId)
                        PeripheralType.STETHOSCOPE -> return Stethoscope(deviceId)
                    }
                }
            }
            return null
        }
    }

    /**
     * User-friendly name for the device type.
     */
    var displayName = peripheralType.displayName

    /**
     * Device name advertised by the actual hardware device.
     */
    var deviceName = peripheralType.deviceName

    /**
     * Status text of the peripheral.
     */
    var status = PeripheralStatus.DISCONNECTED.text

    /**
     * Flag representing the connected state of the peripheral.
     */
    var connected = false
        set(value) {
            field = value
            // status is rewritten on every assignment: true gives the Connected text and false
            // gives the Disconnected text.
            status = (if (field) PeripheralStatus.CONNECTED else PeripheralStatus.DISCONNECTED).text
        }

    /**
     * Battery level of the peripheral.
     */
    var batteryLevel: Int? = null

    /**
     * Bluetooth GATT instance representing the peripheral.
     */
    var gatt: BluetoothGatt? = null
        set(value) {
            field = value
            // Runs on every assignment, including null and reassigning the same handle, so each
            // requestData has to handle a null gatt.
            requestData()
        }

    /**
     * Called whenever the GATT instance is set in order to request data.
     */
    abstract fun requestData()

    /**
     * Reads the measurement values from the data characteristic.
     */
    abstract fun readData(characteristic: BluetoothGattCharacteristic)

    /**
     * Reads the battery level from the battery characteristic.
     */
    abstract fun readBattery(characteristic: BluetoothGattCharacteristic)

    /**
     * Subscribes to notifications for the specified characteristic.
     */
    fun subscribeToBluetoothNotifications(characteristic: BluetoothGattCharacteristic) {
        // Does nothing when no GATT handle is set.
        gatt?.let { gatt ->
            // The standard Client Characteristic Configuration descriptor (0x2902) is used as the CCC descriptor
            val cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
            // Indication wins when a characteristic supports both modes.
            val payload = when {
                characteristic.isIndicatable() -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                characteristic.isNotifiable() -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                else -> {
                    Log.e(
                        "BluetoothManager",
                        "${characteristic.uuid} doesn't support notifications/indications"
                    )
                    return
                }
            }

            characteristic.getDescriptor(cccdUuid)?.let { cccDescriptor ->
                if (!gatt.setCharacteristicNotification(characteristic, true)) {
                    Log.e(
                        "BluetoothManager",
                        "setCharacteristicNotification failed for ${characteristic.uuid}"
                    )
                    return
                }
                // Calls the GATT's own two-argument write with the chosen payload, not this
                // class's writeDescriptor.
                gatt.writeDescriptor(cccDescriptor, payload)
            } ?: Log.e(
                "BluetoothManager",
                "${characteristic.uuid} doesn't contain the CCC descriptor!"
            )
        }
    }

    fun BluetoothGattCharacteristic.isReadable(): Boolean =
        containsProperty(BluetoothGattCharacteristic.PROPERTY_READ)

    private fun BluetoothGattCharacteristic.isIndicatable(): Boolean =
        containsProperty(BluetoothGattCharacteristic.PROPERTY_INDICATE)

    private fun BluetoothGattCharacteristic.isNotifiable(): Boolean =
        containsProperty(BluetoothGattCharacteristic.PROPERTY_NOTIFY)

    private fun BluetoothGattCharacteristic.containsProperty(property: Int): Boolean =
        properties and property != 0

    /**
     * Stores the payload on the descriptor and starts a write. With no gatt set, it throws
     * IllegalStateException through error.
     */
    fun writeDescriptor(descriptor: BluetoothGattDescriptor, payload: ByteArray) {
        gatt?.let { gatt ->
            descriptor.value = payload
            gatt.writeDescriptor(descriptor)
        } ?: error("Not connected to a BLE device!")
    }
}
