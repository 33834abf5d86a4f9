/*
 * Holds a recording's download links as nine optional strings: a filename, filtered and unfiltered
 * audio, and three numbered pairs of ECG URLs. Each is mapped from its snake_case JSON key.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecordingURL(
    val filename: String?,

    @Json(name = "filtered_audio_0_url")
    val filteredAudioURL: String?,

    @Json(name = "unfiltered_audio_0_url")
    val unfilteredAudioURL: String?,

    @Json(name = "filtered_ecg_0_url")
    val filteredEcg0URL: String?,

    @Json(name = "unfiltered_ecg_0_url")
    val unfilteredEcg0URL: String?,

    @Json(name = "filtered_ecg_1_url")
    val filteredEcg1URL: String?,

    @Json(name = "unfiltered_ecg_1_url")
    val unfilteredEcg1URL: String?,

    @Json(name = "filtered_ecg_2_url")
    val filteredEcg2URL: String?,

    @Json(name = "unfiltered_ecg_2_url")
    val unfilteredEcg2URL: String?
)
