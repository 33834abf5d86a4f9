/*
 * Request body serialized with Moshi for inviting a participant to a conference, identified by
 * conference id and host pin, with an invitee type.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis.request

import com.squareup.moshi.Json

/**
 * The appointmentId, email and phone fields are optional and default to null when the caller
 * leaves them out.
 */
data class InviteParticipantRequest(
    @Json(name = "conferenceId")
    val conferenceId: String,
    @Json(name = "hostPin")
    val hostPin: String,
    @Json(name = "appointmentId")
    val appointmentId: String? = null,
    @Json(name = "email")
    val email: String? = null,
    @Json(name = "phone")
    val phone: String? = null,
    @Json(name = "inviteeType")
    val inviteeType: String
)
