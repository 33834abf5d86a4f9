package gov.va.vamf.vavideoconnect.services.videoconference.participant

/**
 * Virtual Care Participant Icons represent the flags
 * used to add/remove indicators for a participant.
 */
data class VirtualCareParticipantIcons (
    var isSilentSignalActive: Boolean = false,
    var isVersionAwarenessActive: Boolean = false,
    var isNewMessageAvailable: Boolean = false
)
