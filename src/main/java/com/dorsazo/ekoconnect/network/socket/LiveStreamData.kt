/*
 * Seven nullable properties that default to null. Audio is one short array and ECG is an array of
 * them, while heart_rate and audio_type use renamed JSON keys.
 */
package com.dorsazo.ekoconnect.network.socket

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LiveStreamData(
    var audio:ShortArray? = null,
    var ECG:Array<ShortArray>? = null,
    @Json(name= "heart_rate") var heartRate:String? = null,
    var position:String? = null,
    var posture:String? = null,
    var seq:Int? = null,
    @Json(name= "audio_type")  var audioType:String? = null
)
