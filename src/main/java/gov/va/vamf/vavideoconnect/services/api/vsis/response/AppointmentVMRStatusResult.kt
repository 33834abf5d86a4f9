/*
 * Moshi maps a JSON object to a status string and an optional meeting room.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis.response

import com.squareup.moshi.Json

data class AppointmentVMRStatusResult(
    @Json(name = "status")            val status: String,
    @Json(name = "virtualMeetingRoom") val vmr: VMR?,
)
