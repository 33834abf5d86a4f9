/*
 * Holds the recording id as one optional JSON field.
 */
package com.dorsazo.ekoconnect.network.socket

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecordingFinish(
    @Json(name = "recording_id") var recordingId: String? = null
)
