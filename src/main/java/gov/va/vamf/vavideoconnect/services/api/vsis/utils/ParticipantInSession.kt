package gov.va.vamf.vavideoconnect.services.api.vsis.utils

import gov.va.vamf.vavideoconnect.services.videoconference.participant.VirtualCareParticipant

/**
 * Wraps a participant together with its disconnected state.
 */
data class ParticipantInSession(var participant: VirtualCareParticipant?, var disconnected: Boolean = false)
