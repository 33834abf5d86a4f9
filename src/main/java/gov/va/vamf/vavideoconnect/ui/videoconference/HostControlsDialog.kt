/*
 * Shows the host's control menu during a conference and runs each host action from it.
 * onCreateDialog inflates the binding and wraps it in an AlertDialog. onStart then takes the
 * ConferenceActivity, its view model and its call service, and wires every button. Buttons read
 * flags on the view model and call host actions on the call service. On failure they pass a
 * formatted message to the activity's error dialog. Successful actions close through
 * dismissWith508, and buttons that open another dialog close this one directly. The framework
 * calls onCreateDialog before onCreateView, and both onCreateView and onStart read the binding it
 * sets.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.HostControlsDialogBinding
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.ui.e911.E911FormDialogFragment
import gov.va.vamf.vavideoconnect.ui.inviteparticipant.InviteParticipantDialog
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.focus

class HostControlsDialog : DialogFragment() {
    private var binding: HostControlsDialogBinding by autoCleared()
    private lateinit var dialog: AlertDialog
    private lateinit var conferenceActivity: ConferenceActivity
    private lateinit var vm: ConferenceActivityViewModel
    private lateinit var callService: CallService

    companion object {
        const val TAG = "HostControlsDialog"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Returns the same root view that onCreateDialog already gave to the AlertDialog, so this
        // works only because the binding was inflated there first.
        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = HostControlsDialogBinding.inflate(LayoutInflater.from(requireContext()))
        dialog = this.let {
            AlertDialog.Builder(it.requireContext())
                .setView(binding.root)
                .create()
        }
        // Inside this block isCancelable resolves to the DialogFragment property, because Window
        // has no such member. Back presses and outside touches therefore never close the menu, and
        // only the explicit dismiss paths below do. Colour 0 is fully transparent, so the dialog
        // frame draws no background of its own.
        dialog.window?.apply {
            isCancelable = false
            setBackgroundDrawable(ColorDrawable(0))
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()

        // This runs on every start, so the activity, view model and service are fetched again each
        // time. A host that is not a ConferenceActivity throws here, and so does a null call
        // service.
        conferenceActivity = activity as ConferenceActivity
        vm = conferenceActivity.vm
        callService = conferenceActivity.callService!!

        binding.e911Btn.setOnClickListener {
            this.onE911()
            dialog.dismiss()
        }

        // The label only switches to "unlock" when the conference is locked; otherwise it keeps
        // the layout's own text. The activity performs the toggle itself and calls back here to
        // close the menu.
        binding.lockConferenceBtn.also { button ->
            if (vm.conferenceLocked) {
                button.text = getText(R.string.host_controls_unlock_conference)
            }

            button.setOnClickListener {
                conferenceActivity.toggleConferenceLock {
                    dismissWith508()
                }
            }
        }

        binding.inviteParticipantBtn.also { button ->
            if (vm.inviteParticipantEnabled) {
                button.setOnClickListener {
                    openInviteParticipantDialog()
                    dialog.dismiss()
                }
            } else {
                button.visibility = View.GONE
            }
        }

        // With the signal feature on, the progress indicator stays visible until the activity's
        // onDisconnectAll callback runs, and only then does the confirmation open. With it off,
        // the confirmation opens at once.
        binding.disconnectAllBtn.setOnClickListener {
            if(vm.signalEnabled) {
                binding.disconnectAllInProgress.visibility = View.VISIBLE
                (activity as ConferenceActivity).onDisconnectAll {
                    binding.disconnectAllInProgress.visibility = View.GONE
                    openDisconnectAllDialog()
                }
            } else {
                openDisconnectAllDialog()
            }
        }

        binding.muteAllBtn.also { button ->
            if (vm.guestsMuted) {
                button.text = getText(R.string.host_controls_unmute_all)
            }

            button.setOnClickListener {
                // Sends the target state, which is the opposite of the current flag. For example,
                // guestsMuted false calls hostMuteAll(true). On success the flag becomes true, so
                // the next time the menu starts the button reads "unmute all". On failure the flag
                // is unchanged, so false picks the "mute all guests" wording for the error.
                callService.hostMuteAll(!vm.guestsMuted) { success ->
                    if (success) {
                        vm.guestsMuted = !vm.guestsMuted
                        dismissWith508()
                    } else {
                        val mutedAction = if (!vm.guestsMuted) {
                            getString(R.string.pexip_event_mute_all_guests)
                        } else {
                            getString(R.string.pexip_event_unmute_all_guests)
                        }
                        val message = getString(R.string.pexip_event_error_dialog_message, mutedAction)
                        conferenceActivity.openPexipApiErrorDialog(message)
                    }
                }
            }
        }

        // showHideNamesBtn only calls toggleLayout on this view. The show and hide buttons both
        // call hostDisplayParticipantNames, differing only in the boolean, the toast text and the
        // error wording.
        binding.displayNamesView.apply {
            findViewById<Button>(R.id.showHideNamesBtn).setOnClickListener {
                toggleLayout()
            }

            findViewById<Button>(R.id.displayNamesBtn).setOnClickListener {
                callService.hostDisplayParticipantNames(true) { success ->
                    if (success) {
                        Toast.makeText(this@HostControlsDialog.context, getString(R.string.host_controls_display_names), Toast.LENGTH_SHORT).show()
                        dismissWith508()
                    } else {
                        val message = getString(
                            R.string.pexip_event_error_dialog_message,
                            getString(R.string.pexip_event_display_participant_names),
                        )
                        conferenceActivity.openPexipApiErrorDialog(message)
                    }
                }
            }

            findViewById<Button>(R.id.hideNamesBtn).setOnClickListener {
                callService.hostDisplayParticipantNames(false) { success ->
                    if (success) {
                        Toast.makeText(this@HostControlsDialog.context, getString(R.string.host_controls_hide_names), Toast.LENGTH_SHORT).show()
                        dismissWith508()
                    } else {
                        val message = getString(
                            R.string.pexip_event_error_dialog_message,
                            getString(R.string.pexip_event_hide_participant_names),
                        )
                        conferenceActivity.openPexipApiErrorDialog(message)
                    }
                }
            }
        }

        // On success the menu simply closes, with no toast. On failure it shows the same shared
        // error dialog as the other host actions.
        binding.lowerAllHandsBtn.setOnClickListener {
            callService.hostClearAllBuzz { success ->
                if (success) {
                    dismissWith508()
                } else {
                    val message = getString(
                        R.string.pexip_event_error_dialog_message,
                        getString(R.string.pexip_event_lower_all_raised_hands),
                    )
                    conferenceActivity.openPexipApiErrorDialog(message)
                }
            }
        }

        binding.changeLayoutBtn.setOnClickListener {
            openLayoutControlsDialog()
        }

        binding.infoBtn.setOnClickListener {
            InfoDialog().show(requireActivity().supportFragmentManager, "InfoDialog")
            dialog.dismiss()
        }

        // The silent-signal info entry appears and gets a listener only when the signal feature is
        // on. The entry's visibility is set on every start, so it follows the current flag.
        if (!vm.signalEnabled) {
            binding.silentSignalHostInfo.visibility = View.GONE
        } else {
            binding.silentSignalHostInfo.visibility = View.VISIBLE
            binding.silentSignalHostInfo.setOnClickListener {
                SilentSignalHostInfoDialog()
                    .show(requireActivity().supportFragmentManager, "SilentSignalHostInfoDialog")
                dialog.dismiss()
            }
        }

        // The activity configures the blur button's state and click handling and calls the lambda
        // to close this menu.
        binding.blurBtn.also { button ->
            conferenceActivity.setupBlurControl(button) {
                dismissWith508()
            }
        }

        binding.dismissBtn.setOnClickListener {
            dismissWith508()
        }
    }

    private fun openInviteParticipantDialog() {
        val dialog = InviteParticipantDialog()
        dialog.show(requireActivity().supportFragmentManager, "InviteParticipantDialog")
    }

    private fun openDisconnectAllDialog() {
        val dialog = GenericDialog()
        dialog.callbacks = object : GenericDialog.Callbacks {
            override fun positiveBehavior() {
                // The view model's participant deletion runs first. The server-side
                // hostDisconnectAll starts only from its completion callback, so the two never
                // overlap.
                vm.deleteAllParticipants {
                    callService.hostDisconnectAll { success ->
                        if (success) {
                            dismissWith508()
                        } else {
                            val message = conferenceActivity.getString(
                                R.string.pexip_event_error_dialog_message,
                                conferenceActivity.getString(R.string.pexip_event_disconnect_all_participants),
                            )
                            conferenceActivity.openPexipApiErrorDialog(message)
                        }
                    }
                }
            }

            override fun negativeBehavior() {
                // Cancelling returns accessibility focus to the button that opened the
                // confirmation.
                binding.disconnectAllBtn.focus()
            }
        }
        dialog.title = getString(R.string.disconnect_all_dialog_title)
        dialog.content = getString(R.string.disconnect_all_dialog_text)
        dialog.positiveButton = getString(R.string.disconnect_all_dialog_title)
        dialog.negativeButton = getString(R.string.host_controls_cancel)
        dialog.show(requireActivity().supportFragmentManager, "DisconnectAllDialog")
    }

    private fun openLayoutControlsDialog() {
        val layoutDialog = LayoutControlsDialog()
        layoutDialog.show(requireActivity().supportFragmentManager, "LayoutControlsDialog")
        dialog.dismiss()
    }

    // Moves accessibility focus back to the more-controls button before dismissing.
    private fun dismissWith508() {
        // If the activity is gone or has no such button, the focus step is skipped and the dialog
        // still dismisses.
        activity?.findViewById<ImageView>(R.id.moreControlBtn)?.focus()
        dialog.dismiss()
    }

    private fun onE911() {
        val dialog = E911FormDialogFragment()
        // This local variable shadows the field, so the E911 form works even if onStart has not
        // yet set the field. The form gets the activity's participant listener so that it reports
        // changes back to the conference.
        val conferenceActivity = requireActivity() as ConferenceActivity
        dialog.participantChangeListener = conferenceActivity.participantChangeListener
        dialog.show(conferenceActivity.supportFragmentManager, "E911FormDialogFragment")
    }
}
