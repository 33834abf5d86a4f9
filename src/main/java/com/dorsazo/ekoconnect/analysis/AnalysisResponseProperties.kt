/*
 * Holds the fields decoded from the analysis object, where only id is required and snake-case JSON
 * keys such as heart_rate map to camel-case properties.
 */
package com.dorsazo.ekoconnect.analysis

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AnalysisResponseProperties(
    @Json(name = "emat") val emat: String?,
    @Json(name = "heart_rate") val heartRate: String?,
    @Json(name = "qrs_duration") val qrsDuration: String?,
    @Json(name = "classifications") val classificationsList: List<AnalysisResponseClassification>?,
    @Json(name = "errors") val errors: List<String>?,
    @Json(name = "algorithm_version") val algorithmVersion: String?,
    @Json(name = "id") val id: Int,
    @Json(name = "created_at") val createdAt: String?,
    @Json(name = "recording_id") val recordingId: Int?,
    @Json(name = "recording_created_at") val recordingCreatedAt: String?
)
