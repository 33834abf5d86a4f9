/*
 * Describes the attributes object of a recording. The file name, creation time, data types,
 * integer id, uuid and action map are required. The filtered-signal URLs, endpoint, kind, position
 * and stance may be null.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * ECRecordingAttributesJsonAdapter rejects a required property that is missing or null. Nullable
 * properties stay null when their key is absent.
 */
@JsonClass(generateAdapter = true)
data class ECRecordingAttributes(
    @Json(name = "amazon_file_name")
    val fileName: String,
    @Json(name = "amazon_url_audio_filtered")
    val urlAudioFiltered: String?,
    @Json(name = "amazon_url_ecg_filtered")
    val urlEcgFiltered: String?,
    @Json(name = "amazon_url_ecg_1_filtered")
    val urlEcgFiltered1: String?,
    @Json(name = "amazon_url_ecg_2_filtered")
    val urlEcgFiltered2: String?,
    @Json(name = "created_at")
    val createdAt: String,
    @Json(name = "data_types")
    val dataTypes: List<String>,
    @Json(name = "endpoint_id")
    val endpointId: String?,
    @Json(name = "id")
    val id: Int,
    @Json(name = "uuid")
    val uuid: String,
    @Json(name = "kind")
    val kind: String?,
    @Json(name = "position")
    val position: String?,
    @Json(name = "stance")
    val stance: String?,
    @Json(name = "actions")
    val actions: Map<String, AuthorizedAction>,
)
