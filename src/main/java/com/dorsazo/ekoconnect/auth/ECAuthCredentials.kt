/*
 * Carries the base URL, API key, API secret and installation id, and Moshi generates its JSON
 * adapter.
 */
package com.dorsazo.ekoconnect.auth

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ECAuthCredentials(
    val baseURL: String,
    val apiKey: String,
    val apiSecret: String,
    val installationId: String,
)
