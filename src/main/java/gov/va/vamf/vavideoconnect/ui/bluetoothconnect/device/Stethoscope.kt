/*
 * Reads no data from the stethoscope; its only job is to pass the inherited connected flag to a
 * delegate whenever connectionUpdated is called.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device

import android.bluetooth.BluetoothGattCharacteristic

class Stethoscope(id: String) : Peripheral(PeripheralType.STETHOSCOPE, id) {

    var delegate: ValueUpdated? = null

    override fun readData(characteristic: BluetoothGattCharacteristic) {}

    override fun readBattery(characteristic: BluetoothGattCharacteristic) {}

    override fun requestData() {}

    fun connectionUpdated() {
        delegate?.connectionUpdated(connected)
    }

    interface ValueUpdated {
        fun connectionUpdated(value: Boolean)
    }

}
