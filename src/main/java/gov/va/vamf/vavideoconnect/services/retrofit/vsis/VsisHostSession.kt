/*
 * Moshi model of a host session, used as saveHostSession's body and result and read back by the
 * list and single host-session calls.
 */
package gov.va.vamf.vavideoconnect.services.retrofit.vsis

import com.squareup.moshi.Json

data class VsisHostSession(
    @Json(name = "conferenceId") val conferenceId: String,
    @Json(name = "sessionId") val sessionId: String,
    @Json(name = "conferencePin") val conferencePin: String? = "",
    @Json(name = "appointmentId") val appointmentId: String? = null,
    @Json(name = "appName") override val appName: String? = null,
    @Json(name = "appVersion") override val appVersion: String? = null
) : VsisSessionVersion
