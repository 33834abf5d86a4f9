/*
 * Holds one classification entry, with rating, message, weight and title all optional text read
 * from JSON by key.
 */
package com.dorsazo.ekoconnect.analysis

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AnalysisResponseClassification(
    @Json(name = "rating") val rating: String?,
    @Json(name = "message") val message: String?,
    @Json(name = "weight") val weight: String?,
    @Json(name = "title") val title: String?
)
