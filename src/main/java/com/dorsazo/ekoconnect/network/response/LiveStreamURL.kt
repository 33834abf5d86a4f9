/*
 * Holds a live stream's connection details as parsed from JSON. Only subscriptionSocket must be
 * present and non-null; the other four fields may be null.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LiveStreamURL(
    @Json(name = "uuid")
    val uuid: String?,

    @Json(name = "auth_header")
    val authHeader: String?,

    @Json(name = "transmission_socket")
    val transmissionSocket: String?,

    @Json(name = "subscription_socket")
    val subscriptionSocket: String,

    @Json(name = "viewing_url")
    val viewingURL: String?
)
