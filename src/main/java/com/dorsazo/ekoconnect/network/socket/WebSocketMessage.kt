/*
 * Models a socket message with an action type, free-form action data and a timestamp, and tells
 * whether it asks for a recording.
 */
package com.dorsazo.ekoconnect.network.socket

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WebSocketMessage(
    @Json(name = "action_type") var requestedActionType: String? = null,
    @Json(name = "action_data") var message: Any? = null,
    var timestamp: String? = null
) {
    /**
     * Returns false for a null type; otherwise the match ignores case, so RECORDING_REQUEST also
     * counts.
     */
    fun isRecordingRequested(): Boolean {
        val typeMessage = requestedActionType ?: return false
        return typeMessage.equals("recording_request", true)
    }
}
