package com.dorsazo.library

/**
 * A volume level as a device reports it. The sequence number grows with each report, so two
 * reports of the same level are still two distinct values in a flow.
 */
data class Volume(val sequence: Int, val level: Int)
