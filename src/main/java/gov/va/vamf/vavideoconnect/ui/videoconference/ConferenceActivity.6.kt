package gov.va.vamf.vavideoconnect.ui.videoconference

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.CallServiceCallBacks
import gov.va.vamf.vavideoconnect.services.videoconference.ChatAdapter
import gov.va.vamf.vavideoconnect.services.videoconference.ChatMessage
import gov.va.vamf.vavideoconnect.services.videoconference.PexipEvent
import gov.va.vamf.vavideoconnect.services.videoconference.PexipEventCallback
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantChangeCallbacks
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantCrudCallbacks
import gov.va.vamf.vavideoconnect.services.videoconference.participant.VirtualCareParticipant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

@AndroidEntryPoint
class ConferenceActivity : AppCompatActivity(), CallServiceCallBacks, CoroutineScope {
    private var callService: CallService? = null

    private lateinit var chatAdapter: ChatAdapter
    private lateinit var chatView: RecyclerView

    companion object

    // Pexip Events
    private fun setPexipEventListeners() {

        // Registers nothing while callService is null, so the event handlers below stay inactive
        // until a service is set before this runs.
        callService?.pexipSse(object : PexipEventCallback {

            /**
             * Chat Message Received
             */
            override fun onMessage(pexipEvent: PexipEvent) {
                val uuid = pexipEvent.data["uuid"].asString
                val isDirect = pexipEvent.data["direct"].asBoolean
                val message = pexipEvent.data["payload"].asString

                // Messages whose sender uuid is not in the participant list are not shown, but
                // onChatMessageReceived below still runs for them.
                vm.participantManager.find(uuid)?.let { participant ->
                    if (isDirect && vm.directChatEnabled) directMessageHandler(
                        message,
                        uuid,
                        participant.name
                    )
                    else if (!isDirect) {
                        addChatMessage(ChatMessage(uuid, participant.name, message))
                        chatView.announceForAccessibility(getString(R.string.chat_received))
                        toggleCCHistoryChatNotifier(this@ConferenceActivity)
                    }
                }
                // Runs for every message, shown or not, so it also sees direct and unknown-sender
                // messages.
                onChatMessageReceived(isDirect, uuid)
            }

            /**
             * Conference Updated Event
             */
            override fun onConferenceUpdate(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                val started = pexipEvent.data["started"].asBoolean
                vm.conferenceLocked = pexipEvent.data["locked"].asBoolean
                vm.guestsMuted = pexipEvent.data["guests_muted"].asBoolean

                if (started) {
                    // isStarted is read before it is set, so captioning is set up only on the
                    // first started update; later ones only repeat the heartbeat and stop polling.
                    if (!vm.isStarted) setupLiveCaptioning(this@ConferenceActivity)
                    vm.isStarted = true
                    vm.sendHeartbeat()
                    vm.stopPolling()
                }

                updateConferenceLockedIcon()
                updateSilentSignalButton(resources.configuration)
                // Auto-lock is cleared once the conference reports itself locked.
                if (vm.conferenceLocked) clearAutoLock(this@ConferenceActivity)
            }

            /**
             * Participant Sync Begin Event
             */
            override fun onParticipantSyncBegin(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                // Empties the list so the create events that follow the sync rebuild it from
                // scratch.
                vm.participantManager.clearParticipants()
            }

            /**
             * Participant Sync End Event
             */
            override fun onParticipantSyncEnd(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
            }


            /**
             * Participant Create Event
             *
             * If user is host, update participant name on mask
             */
            override fun onParticipantCreate(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                val p = vm.participantManager.add(pexipEvent.data)
                participantsAdapter.notifyDataSetChanged()
                // Only a host re-sends the name to a masked participant's overlay, keeping the
                // mask text in step with the display name.
                if (vm.isHost && p.hasMask()) {
                    val service = this@ConferenceActivity.getCallService()
                    service?.hostChangeParticipantOverlayText(p.uuid, p.name)
                }
            }

            /**
             * Participant Update Event
             */
            override fun onParticipantUpdate(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                vm.participantManager.update(pexipEvent.data)
                participantsAdapter.notifyDataSetChanged()
            }

            /**
             * Participant Delete Event
             */
            override fun onParticipantDelete(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                // The accessibility check runs only when the uuid matched an existing participant.
                vm.participantManager.delete(pexipEvent.data["uuid"].asString)?.let {
                    checkNumberOfParticipantsForAccessibility()
                }
                participantsAdapter.notifyDataSetChanged()
            }

            /**
             * Stage Event
             */
            override fun onStage(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
            }

            /**
             * Presentation Start Event
             */
            override fun onPresentationStart(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                // waitingToPresent and isPresenting are set before the HD controls and track swap
                // run.
                vm.waitingToPresent = true
                setHdControls()
                vm.isPresenting = true
                swapHdTracks()
                updateStopShareButton()
                // Toggled rather than set, so each start event flips the current swapped state.
                vm.isPresentationViewSwapped = !vm.isPresentationViewSwapped
                binding.presentationViewLayout.announceForAccessibility(getString(R.string.presentation_started))
            }

            /**
             * Presentation Stop Event
             */
            override fun onPresentationStop(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                vm.waitingToPresent = false
                // Stop events are ignored unless a presentation is active.
                if (vm.isPresenting) {
                    vm.isPresenting = false
                    if (vm.isPresentationViewSwapped) {
                        // The HD branch swaps tracks while the swapped flag is still true; the
                        // other branch clears the flag before swapping views.
                        if (vm.isPresentationHd) {
                            swapHdTracks()
                            vm.isPresentationViewSwapped = false
                        } else {
                            vm.isPresentationViewSwapped = false
                            swapPresentationAndRemoteViews()
                        }
                    }
                    removePresentationView()
                    updateStopShareButton()
                }
            }

            /**
             * Presentation Frame Event
             */
            override fun onPresentationFrame(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                // The frame is fetched by the event id and handed to the presentation view's
                // handler.
                getCallService()
                    ?.getPresentationFrame(pexipEvent.id, binding.presentationView.handlePresentationFrame(this@ConferenceActivity))
            }

            /**
             * Call Disconnected Event
             */
            override fun onCallDisconnected(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                // Participants are cleared even when the service is no longer connected; the
                // disconnect handling itself runs only while connected.
                vm.participantManager.clearAll()
                if (CallService.isConnected()) launch {
                    this@ConferenceActivity.handleCallDisconnected(this@ConferenceActivity)
                }
            }

            /**
             * Disconnect Event
             */
            override fun onDisconnect(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                // Clears participants only, unlike call disconnect, which clears everything.
                vm.participantManager.clearParticipants()
            }

            /**
             * Layout Event
             */
            override fun onLayout(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                this@ConferenceActivity.onLayout(pexipEvent.data["view"].asString)
            }

            /**
             * Refer Event
             */
            override fun onRefer(pexipEvent: PexipEvent) {
                // The event data holds the refer token, so it is not logged
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name}")
                // Alias, token and name are read here, before the coroutine starts, and passed in
                // as values.
                val confLinkName = pexipEvent.data["alias"].asString
                val token = pexipEvent.data["token"].asString
                val myName = CallService.getParticipantName()

                launch {
                    this@ConferenceActivity.handleRefer(this@ConferenceActivity, confLinkName, token, myName)
                }
            }

            /**
             * Live Captions Event
             */
            override fun onLiveCaptions(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                val caption: String = pexipEvent.data["data"].asString
                val lastText: Boolean = pexipEvent.data["is_final"].asBoolean

                // is_final marks the caption text as complete rather than interim.
                onLiveCaptionThrottle(this@ConferenceActivity, caption, lastText)
            }

            /**
             * Conference Status Event
             */
            override fun onConferenceStatus(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
            }

        })
    }

    // Participant Manager Listener
    private fun setParticipantManagerListeners() {
        vm.participantManager.addCallback(object : ParticipantCrudCallbacks {
            override fun onAdd(participant: VirtualCareParticipant) {
                // Assumes a new participant is appended, so its row is the last index, e.g. size 4
                // gives row 3.
                participantsAdapter.onItemInserted(vm.participantManager.size - 1)
                // Only guests are reported to the change listener on add and delete.
                if (participant.isGuest()) participantChangeListener.postParticipantAdd(participant)
            }

            override fun onUpdate(
                current: VirtualCareParticipant,
                previous: VirtualCareParticipant,
                index: Int
            ) {
                participantsAdapter.onItemChanged(index)
            }

            override fun onDelete(participant: VirtualCareParticipant, index: Int) {
                participantsAdapter.onItemRemoved(index)
                if (participant.isGuest()) participantChangeListener.postParticipantDelete(participant)
            }
        })

        vm.participantManager.addCallback(object : ParticipantChangeCallbacks {
            override fun onRoleChange(participant: VirtualCareParticipant, index: Int) {
                // Role changes of other participants are ignored here.
                if (participant.isCurrentUser()) {
                    onSelfRoleChange(participant)
                    if (participant.isGuest())
                        participantChangeListener.postParticipantUpdate(participant)
                }
            }

            override fun onHandRaiseChange(participant: VirtualCareParticipant, index: Int) {
                val handRaised = participant.isHandRaised
                // The current user is identified by comparing uuids with the call service.
                val user = participant.uuid == CallService.getParticipantUuid()
                if (user) {
                    vm.handRaised = handRaised
                    updateRaiseHandBtn()
                }
                // Tracks raised hands of all participants, not only the current user.
                if (handRaised) vm.participantsWithHandRaised.add(participant.uuid)
                else vm.participantsWithHandRaised.remove(participant.uuid)

                // The indicator is updated only in landscape with the side panel closed; it is
                // true while at least one hand is raised.
                if (vm.inLandscape && !vm.sidePanelOpen) vm.handRaisedLiveFlag.postValue(vm.participantsWithHandRaised.size > 0)
            }

            override fun onNameChange(participant: VirtualCareParticipant, index: Int) {
                vm.chatMessages.forEachIndexed { j, chatMessage ->
                    if (chatMessage.uuid == participant.uuid && chatMessage.sender != "You") {
                        chatMessage.sender = participant.name
                        chatAdapter.notifyItemChanged(j)
                    }
                }
            }

            override fun onVersionAwarenessChange(participant: VirtualCareParticipant, index: Int) {

            }

            override fun onMuteChange(participant: VirtualCareParticipant, index: Int) {

            }

            override fun onMessageChange(participant: VirtualCareParticipant, index: Int) {

            }

            override fun onSilentSignal(participant: VirtualCareParticipant, index: Int) {

            }
        })
    }

    private fun onSelfRoleChange(participant: VirtualCareParticipant) {
        // Becoming host deletes patient info first; losing host deletes the host session first.
        // The role change is passed as the completion callback for that deletion.
        if (participant.isHost()) {
            vm.deletePatientInfo {
                changeRole(participant.uuid, true)
            }
        } else {
            vm.deleteHostSession {
                changeRole(participant.uuid, false)
            }
        }
    }
}
