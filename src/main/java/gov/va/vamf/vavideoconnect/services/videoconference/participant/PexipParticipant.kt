/*
 * Wraps a ParticipantEventData and re-exposes the interface properties it overrides, reading each
 * from the wrapped pexip once, at construction, into its own backing field. Because the class is
 * open, subclasses start from a fully populated participant, and the wrapped instance stays
 * reachable through pexip.
 */
package gov.va.vamf.vavideoconnect.services.videoconference.participant

import gov.va.vamf.vavideoconnect.data.model.AudioMix
import gov.va.vamf.vavideoconnect.data.model.ParticipantEventData

/**
 * Represents a Conference Participant proxying all provided
 * values from the wrapped Pexip participant data.
 */
open class PexipParticipant(val pexip: ParticipantEventData) : ParticipantEventData {
    /**
     * These initializers run in declaration order while the object is built, so together they form
     * a snapshot of pexip at that moment; later reads of these properties never go back to pexip.
     */
    override val buzzTime: Int = pexip.buzzTime
    override val callDirection: String = pexip.callDirection
    override val callTag: String = pexip.callTag
    override val disconnectSupported: String = pexip.disconnectSupported
    override val displayName: String = pexip.displayName
    override val encryption: String = pexip.encryption
    override val externalNode: String = pexip.externalNode
    override val feccSupported: String = pexip.feccSupported
    override val hasMedia: Boolean = pexip.hasMedia
    override val showLiveCaptions: Boolean = pexip.showLiveCaptions
    override val audioOnlyCall: String = pexip.audioOnlyCall
    override val isConjoined: Boolean = pexip.isConjoined
    override val isExternal: Boolean = pexip.isExternal
    override val isIdpAuthenticated: Boolean = pexip.isIdpAuthenticated
    override val isMainVideoDroppedOut: Boolean = pexip.isMainVideoDroppedOut
    override val muted: String = pexip.muted
    override val presenting: String = pexip.presenting
    override val isStreaming: Boolean = pexip.isStreaming
    override val videoCall: String = pexip.videoCall
    override val isVideoMuted: Boolean = pexip.isVideoMuted
    override val isVideoSilent: Boolean = pexip.isVideoSilent
    override val layoutGroup: String = pexip.layoutGroup
    override val localAlias: String = pexip.localAlias
    override val muteSupported: String = pexip.muteSupported
    override val needsPresentationInMix: Boolean = pexip.needsPresentationInMix
    override val overlay: String = pexip.overlay
    override val presentationSupported: String = pexip.presentationSupported
    override val protocol: String = pexip.protocol
    override val receiveFromAudioMix: String = pexip.receiveFromAudioMix
    override val role: String = pexip.role
    override val rxPresentationPolicy: String = pexip.rxPresentationPolicy
    /**
     * Holds the same list reference that pexip returned rather than a copy, so this value stays
     * fixed only as long as that list is not changed.
     */
    override val sendToAudioMix: List<AudioMix> = pexip.sendToAudioMix
    override val serviceType: String = pexip.serviceType
    override val spotlight: Int = pexip.spotlight
    override val startTime: Float = pexip.startTime
    override val transferSupported: String = pexip.transferSupported
    override val uuid: String = pexip.uuid
    override val uri: String = pexip.uri
    override val vendor: String = pexip.vendor
    override val apiUrl: String = pexip.apiUrl
    /**
     * The only nullable value here; a null roomId from pexip passes through unchanged.
     */
    override val roomId: Int? = pexip.roomId
}
