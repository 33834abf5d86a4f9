/*
 * Request body serialized with Moshi that names a patient session and a conference, by id and pin,
 * with an optional appointment id and app name and version.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis.request

import com.squareup.moshi.Json

/**
 * Only the first three fields are required; appointmentId, appName and appVersion default to null
 * when left out.
 */
data class SaveIsVeteranFlagRequest(
    @Json(name = "patientSessionId")
    val patientSessionId: String,
    @Json(name = "conferenceId")
    val conferenceId: String,
    @Json(name = "conferencePin")
    val conferencePin: String,
    @Json(name = "appointmentId")
    val appointmentId: String? = null,
    @Json(name = "appName")
    val appName: String? = null,
    @Json(name = "appVersion")
    val appVersion: String? = null
)
