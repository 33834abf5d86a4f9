/*
 * Two nullable strings, read from recording_id and recording_kind, with both defaulting to null.
 */
package com.dorsazo.ekoconnect.network.socket

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AnalysisStartMessage(

        @Json(name= "recording_id") var recordingId:String? = null,
        @Json(name= "recording_kind") var kind:String? = null

)
