/*
 * Groups the six string values used for authorization headers into one immutable data-class value.
 */
package com.dorsazo.ekoconnect.auth

data class ECAuthHeaders(
    val platformInfo: String,
    val apiKey: String,
    val signature: String,
    val mcuSerial: String,
    val installationID: String,
    val url: String
)
