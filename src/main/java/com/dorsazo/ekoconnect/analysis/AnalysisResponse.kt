package com.dorsazo.ekoconnect.analysis

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Marshaling object for analysis responses from Eko Cloud.
 */

 @JsonClass(generateAdapter = true)
data class AnalysisResponse(
    @Json(name = "analysis") val properties: AnalysisResponseProperties
)
