/*
 * Holds three non-null string fields, so reading fails when any key is missing or null.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ECRecordingSound(
        @Json(name = "download_sound_url")
        val downloadSoundUrl: String,
        @Json(name = "image")
        val image: String,
        @Json(name = "sound_url")
        val soundUrl: String
)
