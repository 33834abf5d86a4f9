/*
 * Declares a read-only view of one participant's state as carried in an event, leaving where the
 * values come from to implementing types. Every property is a val, so nothing can be set through
 * this interface.
 */
package gov.va.vamf.vavideoconnect.data.model

interface ParticipantEventData {
    val uuid: String
    val apiUrl: String
    val buzzTime: Int
    val startTime: Float
    val isStreaming: Boolean
    val isExternal: Boolean
    val localAlias: String
    val encryption: String
    val vendor: String
    val externalNode: String
    val protocol: String
    val uri: String
    val needsPresentationInMix: Boolean
    val displayName: String
    val rxPresentationPolicy: String
    val role: String
    val callDirection: String
    val audioOnlyCall: String
    val receiveFromAudioMix: String
    val serviceType: String
    val isConjoined: Boolean
    val isIdpAuthenticated: Boolean
    val isVideoSilent: Boolean
    val isVideoMuted: Boolean
    val sendToAudioMix: List<AudioMix>
    val overlay: String
    val layoutGroup: String
    val presenting: String
    val hasMedia: Boolean
    val videoCall: String
    val isMainVideoDroppedOut: Boolean
    val showLiveCaptions: Boolean
    val feccSupported: String
    val transferSupported: String
    val callTag: String
    /**
     * This is a String, while isVideoMuted is a Boolean, so the two are read differently.
     */
    val muted: String
    val spotlight: Int
    val disconnectSupported: String
    val muteSupported: String
    val presentationSupported: String
    /**
     * This is the only nullable property, so callers must handle a missing room id.
     */
    val roomId: Int?
}
