package gov.va.vamf.vavideoconnect.ui.directchat

import androidx.lifecycle.ViewModel

import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.PexipApi
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantChangeCallbacks
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantCrudCallbacks
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantManager
import gov.va.vamf.vavideoconnect.services.videoconference.participant.VirtualCareParticipant
import gov.va.vamf.vavideoconnect.utils.SingleLiveEvent

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class DirectChatViewModel @Inject constructor(var participantManager: ParticipantManager) : ViewModel() {

    /**
     * Each event carries the uuid of the participant it concerns. postValue lets these be posted
     * from any thread.
     */
    val update = SingleLiveEvent<String>() // observer to update direct chat message view
    val rename = SingleLiveEvent<String>() // observer to update direct chat name view
    val disconnect = SingleLiveEvent<String>() // observer for direct chat disconnects
    val open = SingleLiveEvent<String>() // observer for when to send the initial direct message from home screen

    var activeUser: String? = null // track which user has Direct Chat message view open

    val queue = mutableListOf<DirectChatMessageQueue>()
    val chatOpened = mutableSetOf<String>()

    init {
        // The callbacks are registered once per instance, when it is constructed.
        setCallbacks()
    }

    /**
     * The message is stored only after the send reports success. result is invoked on both
     * outcomes.
     */
    fun sendDirectMessage(message: String, uuid: String, result: (Boolean) -> Unit) {
        PexipApi.Conference.sendDirectMessage(message, uuid) { success ->
            if (success) {
                // create direct chat message and add it to the chat log, do this first to force correct time order
                val dm = DirectMessage(message, CallService.participantUuid, "You", timeStamp())
                participantManager.addDirectMessage(uuid, dm)
            }

            result.invoke(success)
        }
    }

    fun onMessageReceived(message: String, uuid: String, sender: String) {
        // Messages from a uuid the manager can't find are dropped, and no update is posted.
        participantManager.find(uuid)?.let { participant ->
            // add the message to the chat log
            val msg = DirectMessage(message, uuid, sender, timeStamp())
            participantManager.addDirectMessage(uuid, msg)

            // remove chat opened flag (only for user self)
            if (participant.isCurrentUser()) chatOpened.remove(uuid)

            // notify observers
            update.postValue(uuid)
        }
    }

    fun getMessages(uuid: String): MutableList<DirectMessage> {
        // Returns a copy, so changes to it don't touch the stored log.
        return participantManager.getMessages(uuid).toMutableList()
    }

    fun queueFirstMessage(uuid: String, name: String) {
        queue.add(DirectChatMessageQueue(uuid, name))
    }

    /**
     * 12-hour clock with an AM/PM marker and no date, so 14:05:09 becomes 02:05:09 PM. These
     * strings don't sort in time order.
     */
    fun timeStamp(): String {
        return LocalDateTime.now(ZoneOffset.systemDefault()).format(DateTimeFormatter.ofPattern("hh:mm:ss a"))
    }

    private fun setCallbacks() {
        participantManager.addCallback(object : ParticipantChangeCallbacks {
            override fun onNameChange(participant: VirtualCareParticipant, index: Int) {

                // only handle direct chat name change logic if the participant isnt the current user
                if (!participant.isCurrentUser()) {
                    // because the participants name is changing, the username in each direct chat message must also be changed
                    participantManager.updateMessagesName(participant.uuid, false)

                    // notify observers
                    rename.postValue(participant.uuid)
                }
            }

            override fun onHandRaiseChange(
                participant: VirtualCareParticipant,
                index: Int
            ) {}

            override fun onMessageChange(
                participant: VirtualCareParticipant,
                index: Int
            ) {}

            override fun onMuteChange(participant: VirtualCareParticipant, index: Int) {}

            override fun onRoleChange(participant: VirtualCareParticipant, index: Int) {}

            override fun onSilentSignal(participant: VirtualCareParticipant, index: Int) {}

            override fun onVersionAwarenessChange(
                participant: VirtualCareParticipant,
                index: Int
            ) {}

        })

        participantManager.addCallback(object : ParticipantCrudCallbacks {
            override fun onAdd(participant: VirtualCareParticipant) {}

            override fun onDelete(participant: VirtualCareParticipant, index: Int) {
                // when a participant is deleted we want to disconnect any active direct chat
                disconnect.postValue(participant.uuid)
            }

            override fun onUpdate(current: VirtualCareParticipant, previous: VirtualCareParticipant, index: Int) {}
        })
    }

}
