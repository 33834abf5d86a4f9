/*
 * Enumerates eight channels: filtered and unfiltered variants of one audio and three ecg streams.
 * They are indexed 0 to 7, with filtered variants on even indexes.
 */
package com.dorsazo.ekoconnect.recording.dto

enum class RecordingChannel(val index: Int) {
    filtered_audio_0(0),
    unfiltered_audio_0(1),
    filtered_ecg_0(2),
    unfiltered_ecg_0(3),
    filtered_ecg_1(4),
    unfiltered_ecg_1(5),
    filtered_ecg_2(6),
    unfiltered_ecg_2(7);
}
