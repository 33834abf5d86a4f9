/*
 * Maps an authorization status response in which every field has a default, so missing keys yield
 * false or null. errors is read from the key of the same name.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthorizationStatus(
    @Json(name = "active") val active: Boolean = false,
    @Json(name = "host_url") val hostUrl: String? = null,
    @Json(name = "integratee") val integratee: Integratee? = null,
    val errors: List<String>? = null
)
