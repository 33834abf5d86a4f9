/*
 * Enumerates four recording channels, one pcg and three ecg, with fixed indexes 0 to 3.
 */
package com.dorsazo.ekoconnect.recording.dto

enum class ECRecordingChannel(val index: Int) {
    pcg(0),
    ecg1(1),
    ecg2(2),
    ecg3(3),
}
