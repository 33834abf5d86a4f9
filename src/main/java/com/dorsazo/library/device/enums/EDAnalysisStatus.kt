/*
 * Maps one-byte raw status codes to analysis states; fromValue scans the entries in order and
 * returns Unknown for any byte without a match.
 */
package com.dorsazo.library.device.enums

enum class EDAnalysisStatus(val value: UByte) {
    Idle(0u),
    Recording(1u),
    Processing(2u),
    Error(3u),
    Normal(4u),
    Abnormal(5u),
    Unknown(0xFFu);

    companion object {
        @JvmStatic
        fun fromValue(value: UByte): EDAnalysisStatus {
            for (status in entries) {
                if (status.value == value) {
                    return status
                }
            }
            return Unknown
        }
    }
}
