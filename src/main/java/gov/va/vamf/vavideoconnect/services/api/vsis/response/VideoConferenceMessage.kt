/*
 * Moshi fills these fields from JSON: a conference id, its waiting-room messages and a lastUpdated
 * string.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis.response

import com.squareup.moshi.Json

data class VideoConferenceMessage(
    @Json(name = "conferenceId") val conferenceId: String,
    @Json(name = "messages")     val messages: List<WaitingRoomMessage>,
    @Json(name = "lastUpdated")  val lastUpdated: String,
)
