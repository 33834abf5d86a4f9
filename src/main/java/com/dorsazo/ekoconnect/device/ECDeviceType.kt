/*
 * Converts between the library's EDBLEDeviceType and the app's device enum, carrying each entry's
 * index, display text and generation label.
 */
package com.dorsazo.ekoconnect.device

import com.dorsazo.library.EDBLEDeviceType

/**
 * Convenience conversion between EDBLEDeviceType (DorsaZo Library - [EDLibCore]) and ECDeviceType (Eko Connect App).
 */
enum class ECDeviceType(val index: Int, val description: String, val generationString: String) {
    unknown(-1, "unknown", "unknown"),
    core(1, "CORE", "e4"),
    duo(2, "DUO", "e5"),
    unused1(3, "unknown", "Unused"),
    core2(4, "CORE", "e6"),
    unused2(5, "unknown", "Unused"),
    duo1_5(6, "DUO", "e7"),
    unused4(7, "unknown", "Unused"),
    core500(8, "CORE 500", "e8");

    /** Converts to the matching [EDBLEDeviceType]. */
    internal fun toEDBLEType(): EDBLEDeviceType {
        // Round trips hold for the five named types; for example, core500 goes to DUO_3 and back
        // to core500. The unusedN entries and unknown map to UNKNOWN.
        return when (this) {
            core -> EDBLEDeviceType.CORE
            core2 -> EDBLEDeviceType.CORE2
            duo -> EDBLEDeviceType.DUO2
            core500 -> EDBLEDeviceType.DUO_3
            duo1_5 -> EDBLEDeviceType.DUO
            else -> EDBLEDeviceType.UNKNOWN
        }
    }

    companion object {
        fun fromEDBLEDeviceType(edDeviceType: EDBLEDeviceType): ECDeviceType {
            return when (edDeviceType) {
                EDBLEDeviceType.CORE -> core
                // Both DUO and DUO_1_5 map to duo1_5, and duo1_5 converts back to DUO, so DUO_1_5
                // does not survive a round trip.
                EDBLEDeviceType.DUO, EDBLEDeviceType.DUO_1_5 -> duo1_5
                EDBLEDeviceType.CORE2 -> core2
                EDBLEDeviceType.DUO2 -> duo
                EDBLEDeviceType.DUO_3 -> core500
                else -> unknown
            }
        }
    }
}
