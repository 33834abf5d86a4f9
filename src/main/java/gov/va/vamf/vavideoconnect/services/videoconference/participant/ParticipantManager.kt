/*
 * Declares the participant registry for a conference: a mutable participants list, lookup by uuid
 * or index, and per-uuid direct messages, silent signals and version awareness. The manager is
 * itself a CRUD and change listener, and it keeps further listeners in crud and change, managed
 * through addCallback and removeCallbacks. The default updateAddress shows the update pattern: the
 * entry at the participant's index is replaced by previous.clone(address), and onUpdate receives
 * the new object, the old one and the index. The detectChange* functions share that (current,
 * previous, index) shape.
 */
package gov.va.vamf.vavideoconnect.services.videoconference.participant

import com.google.gson.Gson
import com.google.gson.JsonObject

import gov.va.vamf.vavideoconnect.data.model.Address
import gov.va.vamf.vavideoconnect.data.model.ParticipantEventData
import gov.va.vamf.vavideoconnect.data.model.PexipParticipantEventData
import gov.va.vamf.vavideoconnect.data.model.SilentSignal
import gov.va.vamf.vavideoconnect.data.model.VersionInformation
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VersionAwarenessUser
import gov.va.vamf.vavideoconnect.ui.directchat.DirectMessage

import java.util.Comparator

import kotlinx.coroutines.CoroutineScope

interface ParticipantManager : ParticipantCrudCallbacks, ParticipantChangeCallbacks,
    Iterable<VirtualCareParticipant> {

    interface ChangeDetection {
        val comparator: Comparator<VirtualCareParticipant>
        operator fun invoke(current: VirtualCareParticipant, index: Int)
    }

    fun add(json: JsonObject): VirtualCareParticipant
    fun add(ped: ParticipantEventData): VirtualCareParticipant
    fun add(participant: VirtualCareParticipant): VirtualCareParticipant
    fun addCallback(participantCallbacks: ParticipantChangeCallbacks)
    fun addCallback(participantCallbacks: ParticipantCrudCallbacks)
    fun addDirectMessage(uuid: String, dm: DirectMessage)
    fun clearAll()
    fun clearParticipants()
    fun <R> comparator(check: (VirtualCareParticipant) -> R?): Comparator<VirtualCareParticipant>
    @Throws(IndexOutOfBoundsException::class)
    fun get(index: Int): VirtualCareParticipant
    fun getMessages(uuid: String): List<DirectMessage>
    /**
     * Default: true whenever find returns a participant for the uuid, so it follows whatever
     * matching find uses.
     */
    fun has(uuid: String) = find(uuid) != null
    fun filter(cb: (participant: VirtualCareParticipant) -> Boolean): List<VirtualCareParticipant>
    fun resetUnreadMessageCount(uuid: String)
    fun forEachGuest(cb: (participant: VirtualCareParticipant) -> Unit)
    fun forEachHost(cb: (participant: VirtualCareParticipant) -> Unit)
    /**
     * Turns a ChangeDetection into a function shaped like the detectChange* properties, so it can
     * be called with the pair that onUpdate receives.
     */
    fun generateChangeDetection(detector: ChangeDetection): (current: VirtualCareParticipant, previous: VirtualCareParticipant, index: Int) -> Unit
    fun contains(element: VirtualCareParticipant): Boolean
    fun delete(uuid: String): VirtualCareParticipant?
    fun hasRaisedHand(): Boolean
    fun hasUnreadMessage(): Boolean
    fun hasVersionAwareness(): Boolean
    /**
     * updateAddress treats any negative result as an unknown uuid.
     */
    fun indexOf(uuid: String): Int
    fun parse(json: JsonObject): PexipParticipantEventData
    fun removeCallbacks(participantCallbacks: ParticipantChangeCallbacks)
    fun removeCallbacks(participantCallbacks: ParticipantCrudCallbacks)
    fun set(index: Int, element: VirtualCareParticipant)
    fun findActiveUser(): VirtualCareParticipant?
    fun find(uuid: String): VirtualCareParticipant?
    fun update(current: VirtualCareParticipant): VirtualCareParticipant
    fun update(json: JsonObject): VirtualCareParticipant
    fun updateMessagesName(uuid: String, triggerEvent: Boolean = true)
    fun updateVersionAwareness(uuid: String, user: VersionAwarenessUser)
    fun updateSilentSignal(uuid: String, isActive: Boolean)
    fun updateSilentSignal(signal: SilentSignal)
    /**
     * A null address or an unknown uuid changes nothing and returns null.
     */
    fun updateAddress(uuid: String, address: Address?): VirtualCareParticipant? {
        address?.let {
            val index = indexOf(uuid)
            if (index > -1) {
                val previous = participants[index]
                val current = previous.clone(it)
                // The slot is written before onUpdate runs, so a callback that reads participants
                // at this index sees the new entry.
                participants[index] = current
                onUpdate(current, previous, index)
                return current
            }
        }
        return null
    }

    val allVersions: List<VersionInformation>
    /**
     * Extra change listeners, added by addCallback and taken out by removeCallbacks.
     */
    val change: MutableList<ParticipantChangeCallbacks>
    /**
     * Extra CRUD listeners, added by addCallback and taken out by removeCallbacks.
     */
    val crud: MutableList<ParticipantCrudCallbacks>
    val detectChangeMute: (current: VirtualCareParticipant, previous: VirtualCareParticipant, index: Int) -> Unit
    val detectChangeName: (current: VirtualCareParticipant, previous: VirtualCareParticipant, index: Int) -> Unit
    val detectChangeRaiseHand: (current: VirtualCareParticipant, previous: VirtualCareParticipant, index: Int) -> Unit
    val detectChangeSignal: (current: VirtualCareParticipant, previous: VirtualCareParticipant, index: Int) -> Unit
    val detectChangeVersion: (current: VirtualCareParticipant, previous: VirtualCareParticipant, index: Int) -> Unit
    val gson: Gson?
    val participants: MutableList<VirtualCareParticipant>
    val participantsInWaitingRoom: List<VirtualCareParticipant>
    val scope: CoroutineScope
    val size: Int
    val detectChangeRole: (current: VirtualCareParticipant, previous: VirtualCareParticipant, index: Int) -> Unit
    val detectChangeMessage: (current: VirtualCareParticipant, previous: VirtualCareParticipant, index: Int) -> Unit
}
