/*
 * Lists ECG hardware kinds; for DUO3 the stream filter skips noise detection.
 */
package com.pelbefen.filter

enum class ECGHardwareType {
    UNKNOWN,
    CORE,
    DUO,
    DUO3
}
