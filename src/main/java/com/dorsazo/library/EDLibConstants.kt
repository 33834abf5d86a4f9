package com.dorsazo.library

/**
 * Library-wide flags.
 */
object EDLibConstants {
    /** Whether Bluetooth is on and its permissions granted, as EDLibCore last found. */
    @JvmField
    var bleEnabled: Boolean = false
}
