package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The integration the credentials belong to, with its authorised actions under data.attributes.
 */
@JsonClass(generateAdapter = true)
data class Integratee(
    @Json(name = "data") val data: Data
)
