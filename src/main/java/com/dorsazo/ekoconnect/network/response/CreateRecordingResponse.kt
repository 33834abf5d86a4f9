/*
 * Wraps one required ECRecording that arrives under the JSON key data and is exposed as body.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateRecordingResponse(
  @Json(name = "data")
  val body: ECRecording
)
