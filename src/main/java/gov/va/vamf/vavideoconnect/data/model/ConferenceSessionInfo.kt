package gov.va.vamf.vavideoconnect.data.model

/**
 * All of the information need to create a video chat session
 *
 */
data class ConferenceSessionInfo(
        val sessionToken: String,
        val conferenceName: String,
        val referer: String,
        val pin: String = "",
        val participantSessionId: String = "",
        var appointmentId: String? = null
)
