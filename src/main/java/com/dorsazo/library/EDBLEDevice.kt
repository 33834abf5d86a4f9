package com.dorsazo.library

import com.dorsazo.library.device.EDDevice

import java.io.Serializable

/**
 * EDBLEDevice is a legacy description of a BLE device, superseded by [EDDevice].
 */
@Deprecated("Please migrate to consuming EDDevice.")
open class EDBLEDevice(val name: String?, val address: String?, typeInt: Int, var rssi: Int, val device: EDDevice? = null) :
    Serializable {

    /**
     * Set once from typeInt; later assignments do not touch typeInt.
     */
    var type: EDBLEDeviceType = EDBLEDeviceType.fromIntValue(typeInt)

    /**
     * The wrapped device is not included.
     */
    override fun toString(): String {
        return "EDBLEDevice [name=$name, address=$address, type=$type, rssi=$rssi]"
    }
}
