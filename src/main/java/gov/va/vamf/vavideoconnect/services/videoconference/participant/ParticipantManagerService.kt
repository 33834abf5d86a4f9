/*
 * Keeps the in-memory list of call participants, keyed by uuid, and tells registered listeners
 * when entries are added, replaced or removed. Incoming JSON is parsed by Gson into
 * PexipParticipantEventData, wrapped in a VirtualCareParticipant, and passed through add or
 * update, which hand off to each other depending on whether the uuid is already listed. add,
 * update and delete change the list at once, then post CRUD callbacks to the main thread. The
 * update path also runs seven change detectors that compare the old and new participant and fire
 * the matching field-level callbacks. Per-field edits build a new participant with clone,
 * addMessage or resetUnreadMessageCount and put it into the existing slot.
 */
package gov.va.vamf.vavideoconnect.services.videoconference.participant

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import gov.va.vamf.vavideoconnect.data.model.DirectChatInfo
import gov.va.vamf.vavideoconnect.data.model.ParticipantEventData
import gov.va.vamf.vavideoconnect.data.model.PexipParticipantEventData
import gov.va.vamf.vavideoconnect.data.model.SilentSignal
import gov.va.vamf.vavideoconnect.data.model.VersionInformation
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VersionAwarenessUser
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantManager.ChangeDetection
import gov.va.vamf.vavideoconnect.ui.directchat.DirectMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Injected as a single instance, so every caller shares this one participant list and the same two
 * listener lists.
 */
@Singleton
class ParticipantManagerService @Inject constructor() : ParticipantManager {

    /**
     * Kept in insertion order; the index passed to each callback is a position in this list.
     */
    private val _participants: ArrayList<VirtualCareParticipant> = arrayListOf()
    /**
     * Returns the backing list itself, not a copy, so changes made through it fire no callbacks.
     */
    override val participants: MutableList<VirtualCareParticipant>
        get() {
            return _participants
        }

    /**
     * Listeners for add, update and delete; registering the same listener twice makes it run twice
     * per event.
     */
    override val crud: MutableList<ParticipantCrudCallbacks> = arrayListOf()

    /**
     * Listeners for field-level changes, which are fired only from detectChanges after an update.
     */
    override val change: MutableList<ParticipantChangeCallbacks> = arrayListOf()

    override val size: Int
        get() {
            return _participants.size
        }

    /**
     * Also counts participants whose service type is IVR, even if they are not flagged as in the
     * waiting room.
     */
    override val participantsInWaitingRoom: List<VirtualCareParticipant>
        get() {
            return participants.filter { it.isInWaitingRoom || it.isServiceTypeIvr }
        }

    override operator fun iterator(): Iterator<VirtualCareParticipant> {
        return _participants.iterator()
    }

    @Throws(IndexOutOfBoundsException::class)
    override operator fun get(index: Int): VirtualCareParticipant {
        return _participants[index]
    }

    /**
     * Replaces the slot directly, with no onUpdate or change detection.
     */
    override operator fun set(index: Int, element: VirtualCareParticipant) {
        _participants[index] = element;
    }

    override fun contains(element: VirtualCareParticipant): Boolean {
        return _participants.contains(element)
    }

    /**
     * Linear scan that returns the first participant with this uuid, or null.
     */
    override fun find(uuid: String): VirtualCareParticipant? {
        return _participants.firstOrNull { it.uuid == uuid }
    }

    override fun filter(cb: (VirtualCareParticipant) -> Boolean): List<VirtualCareParticipant> {
        return _participants.filter(cb);
    }

    /**
     * Looks up the participant whose uuid is stored in CallService.participantUuid.
     */
    override fun findActiveUser(): VirtualCareParticipant? {
        return find(CallService.participantUuid)
    }

    /**
     * Returns -1 when no participant has the uuid; otherwise the position of the match found by
     * find.
     */
    override fun indexOf(uuid: String): Int {
        val participant = find(uuid)
        return if (participant != null) {
            _participants.indexOf(participant)
        } else {
            -1
        }
    }

    override fun forEachGuest(cb: (VirtualCareParticipant) -> Unit) {
        participants.forEach {
            if (it.isGuest) {
                cb(it)
            }
        }
    }

    override fun forEachHost(cb: (VirtualCareParticipant) -> Unit) {
        participants.forEach {
            if (it.isHost) {
                cb(it)
            }
        }
    }

    /**
     * Uses the shared lenient gson below, so loosely formed JSON is still accepted.
     */
    override fun parse(json: JsonObject): PexipParticipantEventData {
        return gson.fromJson(json, PexipParticipantEventData::class.java)
    }

    /**
     * An already listed uuid goes to update instead, so the list never gets a second entry for it
     * and listeners get onUpdate rather than onAdd.
     */
    override fun add(participant: VirtualCareParticipant): VirtualCareParticipant {
        val index = indexOf(participant.uuid)
        return if (index == -1) {
            _participants.add(participant)
            onAdd(participant)
            participant
        } else {
            update(participant)
        }
    }

    override fun add(ped: ParticipantEventData): VirtualCareParticipant {
        val participant = VirtualCareParticipant(ped)
        return add(participant)
    }

    override fun add(json: JsonObject): VirtualCareParticipant {
        val ped = parse(json)
        return add(ped)
    }

    override fun addCallback(participantCallbacks: ParticipantCrudCallbacks) {
        this.crud.add(participantCallbacks)
    }

    override fun addCallback(participantCallbacks: ParticipantChangeCallbacks) {
        this.change.add(participantCallbacks)
    }

    override fun removeCallbacks(participantCallbacks: ParticipantCrudCallbacks) {
        val index = this.crud.indexOf(participantCallbacks)
        if (index > -1) {
            this.crud.removeAt(index)
        }
    }

    override fun removeCallbacks(participantCallbacks: ParticipantChangeCallbacks) {
        val index = this.change.indexOf(participantCallbacks)
        if (index > -1) {
            this.change.removeAt(index)
        }
    }

    /**
     * Known uuid: the parsed fields are merged into the existing entry with clone and then stored
     * by update. Unknown uuid: the data is added as a new participant.
     */
    override fun update(json: JsonObject): VirtualCareParticipant {
        val pexip = parse(json)
        val current = find(pexip.uuid)

        return if (current != null) {
            update(current.clone(pexip))
        } else {
            add(pexip)
        }
    }

    /**
     * Stores current in the slot of the entry with the same uuid and reports the old entry as
     * previous. add and update each call the other only in the branch that the other cannot take
     * again, so they never loop.
     */
    override fun update(current: VirtualCareParticipant): VirtualCareParticipant {
        val index = indexOf(current.uuid)

        return if (index > -1) {
            val previous = _participants.get(index)
            _participants[index] = current
            onUpdate(current, previous, index)
            current
        } else {
            add(current)
        }
    }

    /**
     * Returns the removed participant, or null if the uuid is unknown; the index passed to
     * onDelete is the position it had before removal.
     */
    override fun delete(uuid: String): VirtualCareParticipant? {
        val index = indexOf(uuid)

        return if (index > -1) {
            val current = _participants[index]
            _participants.removeAt(index)
            onDelete(current, index)
            current
        } else {
            null
        }
    }

    /**
     * Fires no delete callbacks and keeps every listener; clearAll also drops both listener lists.
     */
    override fun clearParticipants() {
        _participants.clear()
    }

    override fun clearAll() {
        _participants.clear()
        crud.clear()
        change.clear()
    }

    override fun hasRaisedHand(): Boolean {
        return _participants.any {
            it.isHandRaised
        }
    }

    override fun hasUnreadMessage(): Boolean {
        return _participants.any {
            it.isNewMessageAvailable()
        }
    }

    override fun hasVersionAwareness(): Boolean {
        return _participants.any {
            it.isVersionAwarenessActive()
        }
    }

    /**
     * One entry per participant, in list order.
     */
    override val allVersions: List<VersionInformation>
        get() {
            return participants.map {
                it.version
            }
        }

    /**
     * Unknown uuids are ignored. Any null field from the server falls back to the value in a
     * default VersionInformation, and nothing is stored or announced unless
     * hasVersionAwarenessChange reports a difference.
     */
    override fun updateVersionAwareness(uuid: String, user: VersionAwarenessUser) {
        val index = indexOf(uuid)

        if (index > -1) {
            val defaults = VersionInformation()
            val versionInfo = VersionInformation(
                user.appName ?: defaults.appName,
                user.appVersion ?: defaults.appVersion,
                user.missingFeatures ?: defaults.missingFeatures
            )

            val previous = _participants[index]
            if (previous.hasVersionAwarenessChange(versionInfo)) {
                val current = previous.clone(versionInfo)
                _participants[index] = current
                onUpdate(current, previous, index)
            }
        }
    }

    /**
     * The signal's sessionId is used as the participant uuid; a new entry is stored only when the
     * active flag actually differs from the current one.
     */
    override fun updateSilentSignal(signal: SilentSignal) {
        val index = indexOf(signal.sessionId)

        if (index > -1) {
            val previous = _participants[index]
            if (previous.isSilentSignalActive() != signal.silentSignal) {
                val current = previous.clone(signal)
                _participants[index] = current
                onUpdate(current, previous, index)
            }
        }
    }

    override fun updateSilentSignal(uuid: String, isActive: Boolean) {
        updateSilentSignal(SilentSignal(uuid, isActive))
    }

    override fun addDirectMessage(uuid: String, dm: DirectMessage) {
        val index = indexOf(uuid)

        if (index > -1) {
            val previous = _participants[index]
            val current = previous.addMessage(dm)
            _participants[index] = current
            onUpdate(current, previous, index)
        }
    }

    /**
     * Rewrites the sender name on messages authored by this uuid to the participant's current name
     * and keeps the unread count. With triggerEvent false, the change is stored without any
     * callback.
     */
    override fun updateMessagesName(uuid: String, triggerEvent: Boolean) {
        val index = indexOf(uuid)

        if (index > -1) {
            val previous = _participants[index]
            val name = previous.name
            val messages = previous.getMessages().map {
                if (it.uuid == uuid) {
                    DirectMessage(it.message, it.uuid, name, it.timestamp)
                } else {
                    it
                }
            }
            val current = previous.clone(DirectChatInfo(messages, previous.getUnread()))
            _participants[index] = current
            if (triggerEvent) {
                onUpdate(current, previous, index)
            }
        }
    }

    /**
     * Always stores the result and fires onUpdate, even when the count was already zero.
     */
    override fun resetUnreadMessageCount(uuid: String) {
        val index = indexOf(uuid)

        if (index > -1) {
            val previous = _participants[index]
            val current = previous.resetUnreadMessageCount()
            _participants[index] = current
            onUpdate(current, previous, index)
        }
    }

    override fun getMessages(uuid: String): List<DirectMessage> {
        return find(uuid)?.getMessages() ?: listOf()
    }

    /**
     * The listeners run later, on the main thread, after add has already returned.
     */
    override fun onAdd(participant: VirtualCareParticipant) {
        scope.launch(Dispatchers.Main) {
            crud.forEach {
                it.onAdd(participant)
            }
        }
    }

    override fun onUpdate(
        current: VirtualCareParticipant,
        previous: VirtualCareParticipant,
        index: Int
    ) {
        // CRUD listeners run first and detectChanges runs after them in the same coroutine, so
        // change listeners always see the update after onUpdate.
        scope.launch(Dispatchers.Main) {
            crud.forEach {
                it.onUpdate(current, previous, index)
            }
            detectChanges(current, previous, index)
        }
    }

    override fun onDelete(participant: VirtualCareParticipant, index: Int) {
        scope.launch(Dispatchers.Main) {
            crud.forEach {
                it.onDelete(participant, index)
            }
        }
    }

    /**
     * Each change dispatcher calls its listeners on the calling thread; when reached from
     * onUpdate, that is the main thread.
     */
    override fun onRoleChange(participant: VirtualCareParticipant, index: Int) {
        change.forEach {
            it.onRoleChange(participant, index)
        }
    }

    override fun onMuteChange(participant: VirtualCareParticipant, index: Int) {
        change.forEach {
            it.onMuteChange(participant, index)
        }
    }

    override fun onHandRaiseChange(participant: VirtualCareParticipant, index: Int) {
        change.forEach {
            it.onHandRaiseChange(participant, index)
        }
    }

    override fun onNameChange(participant: VirtualCareParticipant, index: Int) {
        change.forEach {
            it.onNameChange(participant, index)
        }
    }

    override fun onVersionAwarenessChange(participant: VirtualCareParticipant, index: Int) {
        change.forEach {
            it.onVersionAwarenessChange(participant, index)
        }
    }

    override fun onSilentSignal(participant: VirtualCareParticipant, index: Int) {
        change.forEach {
            it.onSilentSignal(participant, index)
        }
    }

    override fun onMessageChange(participant: VirtualCareParticipant, index: Int) {
        change.forEach {
            it.onMessageChange(participant, index)
        }
    }

    /**
     * The detectors run in this fixed order. A participant who becomes host and unmutes at the
     * same time triggers onRoleChange before onMuteChange.
     */
    fun detectChanges(
        current: VirtualCareParticipant,
        previous: VirtualCareParticipant,
        index: Int
    ) {
        detectChangeRole(current, previous, index)
        detectChangeMute(current, previous, index)
        detectChangeRaiseHand(current, previous, index)
        detectChangeName(current, previous, index)
        detectChangeVersion(current, previous, index)
        detectChangeSignal(current, previous, index)
        detectChangeMessage(current, previous, index)
    }

    /**
     * Only checks whether two values are equal: it returns 1 for any difference and 0 for equal
     * values, so it gives no ordering. For example, an isMuted of false before and true after
     * yields 1.
     */
    override fun <R> comparator(check: (e: VirtualCareParticipant) -> R?): Comparator<VirtualCareParticipant> {
        return Comparator { lhs, rhs ->
            (if (check(lhs) != check(rhs)) 1 else 0)
        }
    }

    /**
     * Calls the detector with the first argument, the current participant, whenever the comparator
     * reports a difference.
     */
    override fun generateChangeDetection(detector: ChangeDetection): (VirtualCareParticipant, VirtualCareParticipant, Int) -> Unit {
        return { lhs, rhs, i ->
            if (detector.comparator.compare(lhs, rhs) != 0) {
                detector(lhs, i)
            }
        }
    }

    override val scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.Main)

    /**
     * Shared by parse for all participant JSON.
     */
    override val gson: Gson = GsonBuilder()
        .setLenient() // This enables lenient parsing
        .registerTypeAdapterFactory(IgnoreFailureTypeAdapterFactory())
        .create()

    /**
     * Fires onRoleChange when isHost differs between the previous and current participant.
     */
    override val detectChangeRole = this.generateChangeDetection(
        object : ChangeDetection {
            override val comparator = this@ParticipantManagerService.comparator { it.isHost }
            override fun invoke(current: VirtualCareParticipant, index: Int) {
                onRoleChange(current, index)
            }
        }
    )
    /**
     * Fires onMuteChange when isMuted flips.
     */
    override val detectChangeMute = this.generateChangeDetection(
        object : ChangeDetection {
            override val comparator = this@ParticipantManagerService.comparator { it.isMuted }
            override fun invoke(current: VirtualCareParticipant, index: Int) {
                onMuteChange(current, index)
            }
        }
    )
    /**
     * Fires onHandRaiseChange when isHandRaised flips.
     */
    override val detectChangeRaiseHand = this.generateChangeDetection(
        object : ChangeDetection {
            override val comparator = this@ParticipantManagerService.comparator { it.isHandRaised }
            override fun invoke(current: VirtualCareParticipant, index: Int) {
                onHandRaiseChange(current, index)
            }
        }
    )
    /**
     * Compares names by equality, so any rename, including one to or from null, fires
     * onNameChange.
     */
    override val detectChangeName = this.generateChangeDetection(
        object : ChangeDetection {
            override val comparator = this@ParticipantManagerService.comparator { it.name }
            override fun invoke(current: VirtualCareParticipant, index: Int) {
                onNameChange(current, index)
            }
        }
    )
    /**
     * Compares only whether version awareness is active, not the version details themselves.
     */
    override val detectChangeVersion = this.generateChangeDetection(
        object : ChangeDetection {
            override val comparator = this@ParticipantManagerService.comparator { it.isVersionAwarenessActive() }
            override fun invoke(current: VirtualCareParticipant, index: Int) {
                onVersionAwarenessChange(current, index)
            }
        }
    )
    /**
     * Fires onSilentSignal when the active state differs, matching the guard in
     * updateSilentSignal.
     */
    override val detectChangeSignal = this.generateChangeDetection(
        object : ChangeDetection {
            override val comparator = this@ParticipantManagerService.comparator { it.isSilentSignalActive() }
            override fun invoke(current: VirtualCareParticipant, index: Int) {
                onSilentSignal(current, index)
            }
        }
    )
    /**
     * Compares only the message count, so updates that keep the count, such as updateMessagesName
     * or resetUnreadMessageCount, never fire onMessageChange.
     */
    override val detectChangeMessage = this.generateChangeDetection(
        object : ChangeDetection {
            override val comparator = this@ParticipantManagerService.comparator { it.getMessages().size }
            override fun invoke(current: VirtualCareParticipant, index: Int) {
                onMessageChange(current, index)
            }
        }
    )

    companion object {
        const val TAG = "ParticipantManager"
    }
}
