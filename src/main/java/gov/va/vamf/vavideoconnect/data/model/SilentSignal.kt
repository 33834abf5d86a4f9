package gov.va.vamf.vavideoconnect.data.model

import com.squareup.moshi.Json

/**
 * Silent signal state for a session
 */
data class SilentSignal(
        @Json(name = "sessionId")
        val sessionId: String,
        @Json(name = "silentSignal")
        val silentSignal: Boolean
)
