/*
 * Holds one recording resource parsed from a JSON response: its id, type string and nested
 * attributes object.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ECRecording(
    @Json(name = "attributes")
    val attributes: ECRecordingAttributes,
    @Json(name = "id")
    val id: String,
    @Json(name = "type")
    val type: String,
)
