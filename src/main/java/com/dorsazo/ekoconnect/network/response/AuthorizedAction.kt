/*
 * Pairs a required method string with a required url string read from JSON.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthorizedAction(
    val method: String,
    val url: String
)
