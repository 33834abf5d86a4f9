/*
 * Moshi reads a conference id and the list of SilentSignal entries for it from JSON.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis.response

import com.squareup.moshi.Json
import gov.va.vamf.vavideoconnect.data.model.SilentSignal

data class SilentSignalResult(
    @Json(name = "conferenceId") val conferenceId: String,
    @Json(name = "signals")      val signals: List<SilentSignal>,
)
