package gov.va.vamf.vavideoconnect.services.videoconference

/**
 * Result of a Pexip dial-out (PexipApi.dialParticipant): true when the node placed the call.
 */
interface PexipDialCallback {
    fun onResponse(success: Boolean)
}
