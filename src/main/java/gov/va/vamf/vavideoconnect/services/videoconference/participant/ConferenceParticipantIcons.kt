/*
 * Holds a participant's two mutable icon flags, which start as muted with the hand lowered.
 */
package gov.va.vamf.vavideoconnect.services.videoconference.participant

data class ConferenceParticipantIcons(
        var isMuted: Boolean = true,
        var isHandRaised: Boolean = false
)
