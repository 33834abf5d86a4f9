/*
 * Maps the JSON alias and pin, exposing the alias as conference.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis.response

import com.squareup.moshi.Json

data class VMR(
    @Json(name = "alias") val conference: String,
    @Json(name = "pin") val pin: String,
)
