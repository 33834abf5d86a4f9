package com.dorsazo.library

/**
 * Bluetooth values shared by the devices.
 */
object EDBluetoothUtilities {
    /** The RSSI of a device that has not been heard yet; a real reading is at most 20 dBm. */
    const val EDBluetoothInvalidRSSI: Int = 127
}
