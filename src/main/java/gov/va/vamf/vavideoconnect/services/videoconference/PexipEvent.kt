package gov.va.vamf.vavideoconnect.services.videoconference

import com.google.gson.JsonObject

/**
 * Every field has an empty default, so an event can be built with no name and an empty data
 * object.
 */
data class PexipEvent(
    val id: String = "",
    val name: String = "", // The name of the event
    val data: JsonObject = JsonObject() // JSON object containing key values relevant to the named event
)
