/*
 * Listener for participant additions, removals and updates; onUpdate gets both the new and the
 * previous object.
 */
package gov.va.vamf.vavideoconnect.services.videoconference.participant

interface ParticipantCrudCallbacks {
    fun onAdd(participant: VirtualCareParticipant)

    fun onDelete(participant: VirtualCareParticipant, index: Int)

    fun onUpdate(current: VirtualCareParticipant, previous: VirtualCareParticipant, index: Int)
}
