/*
 * One waiting-room message as Moshi reads it, with type, sender and creation time all kept as raw
 * strings.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis.response

import com.squareup.moshi.Json

data class WaitingRoomMessage(
    @Json(name = "type")           val type: String,
    @Json(name = "text")           val text: String,
    @Json(name = "senderName")     val senderName: String,
    @Json(name = "createDateTime") val createDateTime: String,
)
