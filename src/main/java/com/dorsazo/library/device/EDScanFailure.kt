package com.dorsazo.library.device

import android.bluetooth.le.ScanCallback

/**
 * Why a BLE scan could not start, with the platform's ScanCallback error codes as values.
 */
enum class EDScanFailure(val value: Int) {
    ALREADY_STARTED(ScanCallback.SCAN_FAILED_ALREADY_STARTED),
    APPLICATION_REGISTRATION_FAILED(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED),
    INTERNAL_ERROR(ScanCallback.SCAN_FAILED_INTERNAL_ERROR),
    FEATURE_UNSUPPORTED(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED),
    UNKNOWN(-1);

    companion object {
        /** Codes the platform may add later map to UNKNOWN. */
        @JvmStatic
        fun fromValue(value: Int): EDScanFailure = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
