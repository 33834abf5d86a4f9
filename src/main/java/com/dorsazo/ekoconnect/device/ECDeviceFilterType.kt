/*
 * Maps the library's EDFilterMode to the app's filter enum. Each index is the declaration position
 * minus one, so Wide is 0 and Extended is 6, with unknown at -1.
 */
package com.dorsazo.ekoconnect.device

import com.dorsazo.library.device.enums.EDFilterMode

/** Device Filter types for quick reference. */
enum class ECDeviceFilterType(val index: Int) {
    unknown(-1),
    Wide(0),
    Cardiac(1),
    Pulmonary(2),
    Diaphragm(3),
    Bell(4),
    Midrange(5),
    Extended(6);

    companion object {
        /**
         * A null mode falls to the else branch, so fromEDFilterMode(null) gives unknown, as does
         * the not-reported mode.
         */
        fun fromEDFilterMode(edType: EDFilterMode?): ECDeviceFilterType {
            return when (edType) {
                EDFilterMode.EDFilterModeWide -> Wide
                EDFilterMode.EDFilterModeCardiac -> Cardiac
                EDFilterMode.EDFilterModePulmonary -> Pulmonary
                EDFilterMode.EDFilterModeDiaphragm -> Diaphragm
                EDFilterMode.EDFilterModeBell -> Bell
                EDFilterMode.EDFilterModeMidrange -> Midrange
                EDFilterMode.EDFilterModeExtended -> Extended
                EDFilterMode.EDFilterModeNotReportedOrApplicable -> unknown
                else -> unknown
            }
        }
    }
}
