package gov.va.vamf.vavideoconnect.ui.videoconference

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.dorsazo.ekoconnect.analysis.ECRecordingAnalysis
import com.dorsazo.ekoconnect.eventlisteners.external.ECLiveStreamListener
import com.dorsazo.ekoconnect.network.response.ECRecording
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.CallServiceCallBacks
import gov.va.vamf.vavideoconnect.services.videoconference.ChatMessage
import gov.va.vamf.vavideoconnect.ui.directchat.DirectChatDialog
import gov.va.vamf.vavideoconnect.utils.focus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer
import timber.log.Timber

@AndroidEntryPoint
class ConferenceActivity :
    AppCompatActivity(), CallServiceCallBacks, CoroutineScope
{

    private var callService: CallService? = null
    private lateinit var localView: SurfaceViewRenderer
    private val fm = supportFragmentManager

    // Display content description and different icon based on if self view is hidden
    private fun updateHideShowSelfViewBtn() = with(binding) {
        val showSelfViewButton = hideShowSelfView
        if (vm.selfViewHidden) {
            localView.visibility = View.INVISIBLE
            showSelfViewButton.setImageResource(R.drawable.ic_baseline_open_in_full_24)
            showSelfViewButton.contentDescription = getString(R.string.show_self_view)
            // Announcements are skipped while the view is being restored after a rotation, so the
            // user only hears about their own toggles.
            if (!vm.orientationUpdating) {
                showSelfViewButton.announceForAccessibility(
                    getString(R.string.self_view_hidden)
                )
            }
        } else {
            localView.visibility = View.VISIBLE
            showSelfViewButton.setImageResource(R.drawable.ic_baseline_close_fullscreen_24)
            showSelfViewButton.contentDescription = getString(R.string.hide_self_view)
            if (!vm.orientationUpdating) {
                showSelfViewButton.announceForAccessibility(
                    getString(R.string.self_view_shown)
                )
            }
        }
    }

    // Update track icon and color based on if hand is raised
    private fun updateRaiseHandBtn() = with(binding) {
        val raiseHandBtn = callToolbar.toggleRaiseHandBtn

        if (vm.handRaised) {
            raiseHandBtn.setImageResource(R.drawable.ic_raise_hand)
            raiseHandBtn.setColorFilter(getColor(R.color.raise_hand_icon))
            raiseHandBtn.contentDescription = getString(R.string.lower_hand)
        } else {
            raiseHandBtn.setImageResource(R.drawable.ic_baseline_front_hand_24)
            raiseHandBtn.setColorFilter(getColor(R.color.white))
            raiseHandBtn.contentDescription = getString(R.string.raise_hand)
        }
    }

    // Setup stehthoscope click listener if eko is connected
    fun updateStethoscopeBtn(): Unit = with(binding) {

        if (vm.ekoConnected) {
            stethoscopeView.isEnabled = true
            // lifecycleScope cancels this collector when the activity is destroyed.
            lifecycleScope.launch {
                bluetoothManager.ekoInstance.liveStreamURLFlow.collect { liveStreamUrlCollector(it) }
            }

            // button click callback
            stethoscopeView.setOnClickListener {
                onClickStethoscopeBtn()
            }
            launch { stethoscopeView.visibility = View.VISIBLE }
        } else {
            stethoscopeView.setOnClickListener(null)

            // On disconnect, clear the started flag, delete any stream and drop the observers
            // added on click, so a later reconnect starts from a clean state.
            vm.liveStreamStarted = false
            bluetoothManager.ekoInstance.deleteLiveStream()
            bluetoothManager.ekoInstance.connectedDeviceLiveData.removeObservers(this@ConferenceActivity)
            launch { stethoscopeView.visibility = View.INVISIBLE }
        }
    }

    // Start the Eko live stream if available
    private fun onClickStethoscopeBtn() {
        // Disabled until updateStethoscopeBtn runs again with the device connected, so repeated
        // taps don't start several streams.
        binding.stethoscopeView.isEnabled = false
        if (vm.ekoConnected) {

            // Event listener for stethoscope related callbacks
            val liveStreamListener = object : ECLiveStreamListener {
                override fun failedLiveStream(streamID: String, error: String) {
                    // UI work is switched to Dispatchers.Main so it doesn't depend on the thread
                    // the listener is called on.
                    launch(Dispatchers.Main) { notifyLiveStreamFailed(context = this@ConferenceActivity) }
                }

                override fun startedLiveStream(streamID: String, viewerURL: String, embeddedURL: String) {
                    vm.liveStreamStarted = true

                    // Send message to remote participants to view its stream
                    getCallService()?.sendMessage(viewerURL) {
                        if (it) {
                            vm.myUUID?.let { uid ->
                                addChatMessage(
                                    chatMessage = ChatMessage(
                                        uuid = uid,
                                        messageSender = "You",
                                        message = viewerURL
                                    )
                                )
                            }
                        } else {
                            // Delete livestream to ensure that its not left on the EKO cloud
                            bluetoothManager.ekoInstance.deleteLiveStream()
                            // The remote side never received the URL, so the stream is deleted and
                            // the user is told it stopped.
                            launch { stopLiveStreamAfterFailure(context = this@ConferenceActivity) }
                        }
                    }
                    launch(Dispatchers.Main) { showLiveStreamStarted(context = this@ConferenceActivity) }
                }

                override fun endedLiveStream(streamID: String) {
                    launch(Dispatchers.Main) { showLiveStreamEnded(context = this@ConferenceActivity) }
                    vm.liveStreamStarted = false
                }

                override fun analysisReady(analysis: ECRecordingAnalysis) {}
                override fun analysisStarted() {}
                override fun recordingEnded(recording: ECRecording) {}
                override fun recordingStarted() {}
            }

            // Start the live stream when the connected eko device is delivered
            bluetoothManager.ekoInstance.connectedDeviceLiveData.observe(this) {
                // A stored viewing URL means a stream already exists. A new stream is started only
                // when there is none; otherwise the existing one is reported in progress.
                val viewerUrl = bluetoothManager.ekoInstance.liveStreamURLFlow.value?.viewingURL
                if (viewerUrl.isNullOrEmpty()) {
                    try {
                        bluetoothManager.ekoInstance.startLiveStream(liveStreamListener)
                    } catch (e: Exception) {
                        // Both a failure dialog and a toast are shown, and no stream is started.
                        Timber.tag("ConferenceActivity").e("start livestream exception: ${e.message}")
                        launch(Dispatchers.Main) {
                            showLiveStreamStartFailure(context = this@ConferenceActivity)
                        }
                        showToast("Failed to start live stream")
                    }

                } else {
                    if (vm.liveStreamStarted) {
                        showToast("Live stream is in progress")
                    } else {
                        // Delete the livestream from eko if it is not in progress
                        bluetoothManager.ekoInstance.deleteLiveStream()
                    }
                    launch(Dispatchers.Main) { showLiveStreamInProgress(context = this@ConferenceActivity) }
                }
            }
        }
    }

    // Prompts user if they really want to disconnect
    internal fun openDisconnectDialog(returnFocusTo: View? = null) {
        val dialog = GenericDialog()
        dialog.setCallbacks(object : GenericDialog.Callbacks {
            override fun positiveBehavior() {
                // Participants delete their patient info and also stop polling. Hosts delete their
                // host session. Either way, the disconnect runs only in the delete callback.
                if (!vm.isHost()) {
                    vm.deletePatientInfo {
                        disconnectFromConference()
                        returnToMainActivity()
                        vm.stopPolling()
                    }
                } else {
                    vm.deleteHostSession {
                        disconnectFromConference()
                        returnToMainActivity()
                    }
                }
            }

            override fun negativeBehavior() {
                // Cancelling re-enables the hang-up button and returns focus to the view that
                // opened the dialog, if one was given.
                binding.callToolbar.hangupBtn.isEnabled = true
                returnFocusTo?.focus()
            }
        })

        dialog.setTitle(getString(R.string.disconnect_dialog_title))
        dialog.setContent(getString(R.string.disconnect_dialog_text))
        dialog.setPositiveButton(getString(R.string.disconnect_dialog_btn_exit))
        dialog.setNegativeButton(getString(R.string.disconnect_dialog_btn_cancel))

        dialog.show(fm, "DisconnectDialog")
    }

    private fun directMessageHandler(message: String, uuid: String, sender: String) {
        // Messages from a uuid that participantManager doesn't know are dropped, but the
        // announcement below still runs.
        vm.participantManager.find(uuid)?.let { peer ->
            val isNewChat = peer.messages.isEmpty()
            val isActiveChat = directChatViewModal.activeUser != null

            // A first message opens the dialog only if no direct chat is active. Otherwise it is
            // queued until that peer's dialog opens. Later messages are just forwarded.
            if (isNewChat && !isActiveChat) {

                // Show a new direct chat dialog for this peer
                DirectChatDialog().also {
                    it.arguments = bundleOf(
                        Pair("uuid", uuid),
                        Pair("name", peer.name)
                    )
                }.show(fm, "DirectChatDialog")

            } else if (isNewChat) {
                // queue this first message for the peer's direct chat dialog after it is opened
                directChatViewModal.queueFirstMessage(uuid, peer.name)
            }

            // Inform the direct chat dialog of incoming messages
            directChatViewModal.onMessageReceived(message, uuid, sender)
        }
        binding.root.announceForAccessibility(getString(R.string.direct_chat_announcement))
    }

}
