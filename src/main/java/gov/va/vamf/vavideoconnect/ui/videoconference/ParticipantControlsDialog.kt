/*
 * Shows a host's menu of actions for one conference participant, built as an AlertDialog around a
 * view binding that is inflated in onCreateDialog. onStart sets up each button in turn and hides
 * the ones that do not fit the participant's current state; the allow-entry setup runs last, so it
 * can hide buttons that earlier steps showed. Disconnect, mute, spotlight and lower hand call the
 * activity's call service with the participant's uuid and a result callback: success closes this
 * menu, and failure opens the activity's API error dialog. Rename, transfer, silent signal and
 * direct chat instead open another dialog fragment on the activity's fragment manager.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.ParticipantControlsDialogBinding
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.participant.VirtualCareParticipant
import gov.va.vamf.vavideoconnect.ui.directchat.DirectChatDialog
import gov.va.vamf.vavideoconnect.ui.directchat.DirectChatViewModel
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.focus

/**
 * The setup methods read the participant's state (muted, spotlight, hand raised, waiting) in
 * onStart, so labels and toggles match that moment and do not track later changes.
 */
class ParticipantControlsDialog(private val participant: VirtualCareParticipant) :
    DialogFragment() {

    /**
     * Assigned in onCreateDialog and read by onCreateView and every setup method, so it must be
     * set before any of them runs.
     */
    private var binding: ParticipantControlsDialogBinding by autoCleared()
    /**
     * Set by a cast in onCreateDialog, so this fragment works only when the host activity is a
     * ConferenceActivity, which supplies the call service, the view model and the error dialog.
     */
    private lateinit var conferenceActivity: ConferenceActivity

    private lateinit var dialog: AlertDialog
    /**
     * Null until onCreateDialog runs; it becomes true when the participant is in the waiting room
     * or is an IVR service type, and true turns on the allow-entry button.
     */
    private var isWaiting: Boolean? = null

    private val directChatViewModel: DirectChatViewModel by activityViewModels()

    /**
     * Returns the view that onCreateDialog already inflated; the AndroidX DialogFragment creates
     * the dialog before it asks for the view, so binding is set by this point.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = binding.root

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = ParticipantControlsDialogBinding.inflate(layoutInflater)
        isWaiting = participant.isInWaitingRoom || participant.isServiceTypeIvr

        conferenceActivity = activity as ConferenceActivity

        dialog = AlertDialog
            .Builder(requireContext())
            .setView(binding.root)
            .create()

        // The transparent background lets the layout's own shape show. Setting isCancelable to
        // false stops the back press and outside taps from closing the menu, which leaves its
        // buttons as the way out.
        dialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isCancelable = false
        }

        return dialog
    }

    override fun onStart() {
        super.onStart()
        setTitle()
        disconnectSetup()
        renameSetup()
        muteSetup()
        spotlightSetup()
        lowerHandSetup()
        transferSetup()
        silentSignalActiveSetup()
        dismissSetup()

        // Direct chat is offered only when the activity's view model enables it.
        if (conferenceActivity.vm.directChatEnabled) {
            directChatSetup()
        } else {
            binding.directChat.visibility = View.GONE
        }

        // Compared with true because the flag is nullable. It runs after the other setups so that
        // its hiding of the silent signal, spotlight and mute buttons takes effect.
        if (isWaiting == true) allowParticipantSetup()
    }

    private fun setTitle() {
        val participantType = if (participant.isHost) getString(R.string.host_label)
        else getString(R.string.guest_label)
        val participantName = participant.name
        binding.title.text =
            getString(R.string.participant_control_dialog_title, participantType, participantName)
    }

    private fun disconnectSetup() {
        binding.disconnectBtn.setOnClickListener {
            openDisconnectDialog()
        }
    }

    /**
     * Asks for confirmation in a GenericDialog before disconnecting; this menu stays open until
     * the service reports success.
     */
    private fun openDisconnectDialog() {
        val dialogContent = getString(
            R.string.participant_control_dialog_disconnect_content,
            participant.name
        )

        val disconnectDialog = GenericDialog()
        disconnectDialog.callbacks = object : GenericDialog.Callbacks {
            override fun positiveBehavior() {
                // If callService is null, confirming does nothing. On failure the menu stays open
                // and the activity shows an error that names the disconnect event.
                conferenceActivity.callService?.hostDisconnectParticipant(
                    participant.uuid
                ) { success ->
                    if (success) dismissDialog()
                    else {
                        val errorMsg = conferenceActivity.getString(
                            R.string.pexip_event_error_dialog_message,
                            conferenceActivity.getString(R.string.pexip_event_diconnect_participant)
                        )
                        conferenceActivity.openPexipApiErrorDialog(errorMsg)
                    }
                }
            }

            override fun negativeBehavior() {
                // Cancelling puts focus back on the disconnect button of this menu, which is still
                // open.
                binding.disconnectBtn.focus()
            }
        }
        disconnectDialog.title = getString(R.string.participant_control_dialog_disconnect)
        disconnectDialog.content = dialogContent
        disconnectDialog.positiveButton = getString(R.string.participant_control_dialog_disconnect)
        disconnectDialog.negativeButton = getString(R.string.participant_control_dialog_cancel)

        disconnectDialog.show(requireActivity().supportFragmentManager, "DisconnectParticipantDialog")
    }

    private fun allowParticipantSetup() {
        binding.silentSignalActiveBtn.visibility = View.GONE
        binding.spotlightBtn.visibility = View.GONE
        binding.muteBtn.visibility = View.GONE
        binding.allowParticipantBtn.visibility = View.VISIBLE

        binding.allowParticipantBtn.setOnClickListener {
            // Unlocks the participant by uuid and closes the menu at once; there is no result
            // callback, so a failure is not reported here.
            conferenceActivity.callService?.unlockParticipant(participant.uuid)
            dismissDialog()
        }
    }

    private fun renameSetup() {
        binding.renameBtn.setOnClickListener {
            val transferParticipantDialog = RenameParticipantDialog()
            transferParticipantDialog.participant = participant

            transferParticipantDialog.show(
                requireActivity().supportFragmentManager,
                "TransferParticipantDialog"
            )
            // Closes this menu right after showing the rename dialog, which is attached to the
            // activity's fragment manager rather than to this fragment.
            dismissDialog()
        }
    }

    private fun muteSetup() {
        // Captured once so the label and the click agree: a muted participant gets the unmute
        // label and a click sends false, while an unmuted participant gets the default label and a
        // click sends true.
        val isMuted = participant.isMuted
        if (isMuted) binding.muteBtn.text =
            getString(R.string.participant_control_dialog_unmute)

        binding.muteBtn.setOnClickListener {
            conferenceActivity.callService?.hostMuteParticipant(
                participant.uuid,
                !isMuted
            ) { success ->
                if (success) dismissDialog()
                else {
                    // The error names the action that was attempted: mute when isMuted was false,
                    // unmute otherwise.
                    val event =
                        if (!isMuted) getString(R.string.pexip_event_mute_participant)
                        else getString(R.string.pexip_event_unmute_participant)
                    val errorMsg = getString(R.string.pexip_event_error_dialog_message, event)
                    conferenceActivity.openPexipApiErrorDialog(errorMsg)
                }
            }
        }
    }

    private fun spotlightSetup() {
        // Any positive spotlight value counts as spotlit. For example, 0 keeps the default label
        // and a click sends true, while 2 shows the spotlight-off label and a click sends false.
        val isSpotlight = participant.spotlight > 0
        if (isSpotlight) binding.spotlightBtn.text =
            getString(R.string.participant_control_dialog_spotlightoff)

        binding.spotlightBtn.setOnClickListener {
            conferenceActivity.callService?.spotlight(participant.uuid, !isSpotlight) { success ->
                if (success) dismissDialog()
                else {
                    val event =
                        if (!isSpotlight) getString(R.string.pexip_event_spotlight)
                        else getString(R.string.pexip_event_remove_spotlight)
                    val errorMsg = getString(R.string.pexip_event_error_dialog_message, event)
                    conferenceActivity.openPexipApiErrorDialog(errorMsg)
                }
            }
        }
    }

    private fun lowerHandSetup() {
        // Lowering is offered only for a raised hand, by sending buzz with false for this
        // participant; otherwise the button is hidden.
        if (participant.isHandRaised) {
            binding.lowerHandBtn.setOnClickListener {
                conferenceActivity.callService?.buzz(participant.uuid, false) { success ->
                    if (success) dismissDialog()
                    else {
                        val errorMsg = getString(
                            R.string.pexip_event_error_dialog_message,
                            getString(R.string.pexip_event_lower_hand)
                        )
                        conferenceActivity.openPexipApiErrorDialog(errorMsg)
                    }
                }
            }
        } else binding.lowerHandBtn.visibility = View.GONE
    }

    private fun transferSetup() {
        binding.transferBtn.setOnClickListener {
            val transferParticipantDialog = TransferParticipantDialog()
            transferParticipantDialog.participant = participant

            transferParticipantDialog.show(
                requireActivity().supportFragmentManager,
                "TransferParticipantDialog"
            )
            // As with rename, this menu closes once the participant has been handed to the
            // transfer dialog.
            dismissDialog()
        }
    }

    private fun silentSignalActiveSetup() {
        // The button shows only while a silent signal is active. Unlike the other actions, it
        // leaves this menu open behind the silent signal dialog.
        if (participant.isSilentSignalActive()) {
            binding.silentSignalActiveBtn.visibility = View.VISIBLE
            binding.silentSignalActiveBtn.setOnClickListener {
                val silentSignalDialog = SilentSignalDialog()
                val bundle = Bundle()
                // Passes the view model's ecrcNumber under a key read from a string resource, so
                // the receiving dialog has to look it up with that same resource.
                bundle.putString(
                    conferenceActivity.getString(R.string.ecrc_number_key),
                    conferenceActivity.vm.ecrcNumber
                )
                silentSignalDialog.arguments = bundle
                silentSignalDialog.show(
                    requireActivity().supportFragmentManager, "SilentSignalDialog"
                )
            }
        } else binding.silentSignalActiveBtn.visibility = View.GONE
    }

    private fun directChatSetup() {
        // No direct chat with oneself
        if (participant.uuid == CallService.participantUuid) {
            binding.directChat.visibility = View.GONE
            return
        }

        binding.directChat.setOnClickListener {
            val chatDialog = DirectChatDialog()
            val bundle = Bundle()
            // The chat dialog reads the participant's uuid and name from the arguments under the
            // keys "uuid" and "name".
            bundle.putString("uuid", participant.uuid)
            bundle.putString("name", participant.name)
            chatDialog.arguments = bundle
            chatDialog.show(
                requireActivity().supportFragmentManager, "DirectChatDialog"
            )
            // The unread message count for this participant is reset when the chat opens, before
            // the menu closes.
            directChatViewModel.participantManager.resetUnreadMessageCount(participant.uuid)
            dismissDialog()
        }
    }

    private fun dismissSetup() {
        binding.dismissBtn.setOnClickListener {
            dismissDialog()
        }
    }

    /**
     * Shared exit for every action that closes the menu; it dismisses the AlertDialog built in
     * onCreateDialog.
     */
    private fun dismissDialog() {
        dialog.dismiss()
    }

    companion object {
        const val TAG = "ParticipantControlsDialog"
    }
}
