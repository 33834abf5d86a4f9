/*
 * Holds a mutable record of a peripheral's type, firmware version, serial, hardware revision,
 * extended MTU support, charging status and rssi, with each field defaulting to null, false,
 * Unknown or zero.
 */
package com.dorsazo.library.models

import com.dorsazo.library.EDLibCore

@Deprecated(message = "Please migrate to consuming data from EDDevice.")
data class DeviceInfo(
    var type: EDLibCore.PeripheralType? = null,
    var firmwareVersion: String? = null,
    var mcuSerial: String? = null,
    var hardwareRevision: String? = null,
    var supportsExtendedMTU: Boolean? = false,
    var chargingStatus: EDLibCore.EDChargingStatus? = EDLibCore.EDChargingStatus.Unknown,
    var rssi: Int = 0
) {
    companion object {
        const val NOT_APPLICABLE = "N/A"
        const val CORE_2_FW_1_6_0 = "1.6.0"
    }
}
