/*
 * Holds the device and client details attached to a recording, read and written by Moshi under
 * snake_case JSON names; every property is nullable and defaults to null, so any key may be
 * absent.
 */
package com.dorsazo.ekoconnect.recording.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The Kotlin property names differ from the wire names, so renaming a property leaves the JSON
 * unchanged.
 */
@JsonClass(generateAdapter = true)
data class RecordingMetadata(
    @Json(name = "hardware_type") val hardwareType: String? = null,
    @Json(name = "generation") val generation: String? = null,
    @Json(name = "firmware_revision") val firmwareRevision: String? = null,
    @Json(name = "client_platform") val clientPlatform: String? = null,
    @Json(name = "client_app_name") val clientAppName: String? = null,
    @Json(name = "mains_filter") val mainsFilter: Int? = null,
    @Json(name = "active_noise_cancellation_enabled") val activeNoiseCancellationEnabled: Boolean? = null,
    @Json(name = "client_os_version") val clientOSVersion: String? = null,
    @Json(name = "flip_ecg") val flipECG: Boolean? = null,
)
