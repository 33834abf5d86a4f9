/*
 * Holds the attributes, id and type of a JSON object, all required; each @Json name equals its
 * property name.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Data(
    @Json(name = "attributes")
    val attributes: Attributes,
    @Json(name = "id")
    val id: String,
    @Json(name = "type")
    val type: String
)
