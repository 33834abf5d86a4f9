/*
 * Holds the JSON fields actions, active, id and name, none with a default, so
 * AttributesJsonAdapter requires all four keys.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Attributes(
    @Json(name = "actions") val actions: Map<String, AuthorizedAction>,
    @Json(name = "active") val active: Boolean,
    @Json(name = "id") val id: Int,
    @Json(name = "name") val name: String
)
