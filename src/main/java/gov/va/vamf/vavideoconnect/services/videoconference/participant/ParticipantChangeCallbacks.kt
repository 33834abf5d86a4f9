/*
 * Listener for single-aspect participant changes. Each method gets the affected participant and an
 * index, and ParticipantManager both implements it and keeps extra listeners in change.
 */
package gov.va.vamf.vavideoconnect.services.videoconference.participant

interface ParticipantChangeCallbacks {
    fun onNameChange(participant: VirtualCareParticipant, index: Int)

    fun onMuteChange(participant: VirtualCareParticipant, index: Int)

    fun onHandRaiseChange(participant: VirtualCareParticipant, index: Int)

    fun onRoleChange(participant: VirtualCareParticipant, index: Int)

    fun onSilentSignal(participant: VirtualCareParticipant, index: Int)

    fun onMessageChange(participant: VirtualCareParticipant, index: Int)

    fun onVersionAwarenessChange(participant: VirtualCareParticipant, index: Int)
}
