/*
 * Collects a room, PIN and role for transferring one participant and sends the transfer through
 * the hosting ConferenceActivity's call service. onCreateDialog inflates the binding, builds the
 * AlertDialog and decorates the title and hints; onCreateView then hands back that same binding
 * root, so the binding must exist before onCreateView runs. Listeners and the role dropdown are
 * attached in onStart, and the transfer button validates input before calling the service. The
 * service callback then opens a success, failure or error GenericDialog. Only the success dialog
 * closes this dialog; the other outcomes leave the form open for another try.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.TransferParticipantDialogBinding
import gov.va.vamf.vavideoconnect.services.videoconference.TransferCallback
import gov.va.vamf.vavideoconnect.services.videoconference.participant.VirtualCareParticipant
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.focus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Dialog used to transfer a conference participant to another conference.
 */
class TransferParticipantDialog : DialogFragment(), CoroutineScope by MainScope() {

    /**
     * Must be set before the dialog is shown; while it is null, the title, role default and
     * transfer are all skipped.
     */
    var participant: VirtualCareParticipant? = null

    internal var binding by autoCleared<TransferParticipantDialogBinding>()
    private lateinit var dialog: AlertDialog
    private lateinit var conferenceActivity: ConferenceActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = binding.root

    /**
     * Creates the transfer dialog and inflates its content.
     * @return The modified AlertDialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Created here rather than in onCreateView, because the AlertDialog needs the view before
        // onCreateView runs.
        binding = TransferParticipantDialogBinding.inflate(LayoutInflater.from(this.requireContext()))
        // Casts the host unchecked, so this dialog can only be shown from a ConferenceActivity.
        conferenceActivity = activity as ConferenceActivity

        dialog = AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .create()
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Runs only when the window exists, so a dialog without a window stays cancelable.
            isCancelable = false
        }

        // These run once per dialog creation, so the asterisk prefix below is added to each hint
        // only once.
        setTitle()
        setRequiredFieldIndicators()

        return dialog
    }

    override fun onStart() {
        super.onStart()
        setHintListener()
        populateRoleDropdown()
        setButtonListeners()
    }

    private fun setTitle() {
        participant?.let {
            val title = getString(R.string.transfer_dialog_title, it.name)
            binding.title.text = title
        }
    }

    private fun setRequiredFieldIndicators() {
        // Prepends a red "* " to the layout's existing hint text to mark the field as required.
        binding.roomInputLayout.hint = Html.fromHtml(
            "<font color='#FF0000'>* </font>" + binding.roomInputLayout.hint,
            Html.FROM_HTML_MODE_LEGACY
        )
        binding.roleInputLayout.hint = Html.fromHtml(
            "<font color='#FF0000'>* </font>" + binding.roleInputLayout.hint,
            Html.FROM_HTML_MODE_LEGACY
        )
        binding.pinInputLayout.hint = Html.fromHtml(
            "<font color='#FF0000'>* </font>" + binding.pinInputLayout.hint,
            Html.FROM_HTML_MODE_LEGACY
        )
    }

    /**
     * Shows the room example hint only while the room field has focus.
     */
    private fun setHintListener() {
        // Each focus change launches a coroutine on the main scope; the 200 ms delay postpones
        // swapping the hint.
        binding.roomInput.setOnFocusChangeListener { _, hasFocus ->
            launch {
                delay(200)
                binding.roomInput.hint =
                    if (hasFocus) getString(R.string.transfer_dialog_room_hint) else null
            }
        }
    }

    private fun populateRoleDropdown() {
        participant?.let {
            val isHost = it.isHost

            // Order matters: index 0 is treated as host and the last entry as guest, both here and
            // when mapping back in transferParticipant.
            val roles = arrayOf(getString(R.string.host_label), getString(R.string.guest_label))
            val arrayAdapter = ArrayAdapter(requireContext(), R.layout.list_item, roles)
            binding.roleInput.setAdapter(arrayAdapter)

            // default to the participant's current role
            if (isHost) {
                // Passing false sets the text without filtering the dropdown, so both roles stay
                // listed.
                binding.roleInput.setText(roles.first(), false)
            } else {
                binding.roleInput.setText(roles.last(), false)
            }
        }
    }

    private fun setButtonListeners() {
        binding.cancelBtn.setOnClickListener {
            dismissDialog()
        }

        binding.transferBtn.setOnClickListener {
            // Role is not validated because populateRoleDropdown always preselects one when a
            // participant is set.
            val role = binding.roleInput.text.toString()
            val room = binding.roomInput.text.toString()
            val pin = binding.pinInput.text.toString()

            // The trimmed room must be non-empty and match the email-address pattern, so a room
            // without an @ is rejected. The PIN only needs to be non-blank. The untrimmed values
            // are what get sent.
            if (room.trim().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(room.trim()).matches() || pin.trim().isEmpty()) {
                val transferErrorDialog = GenericDialog()
                transferErrorDialog.title = getString(R.string.transfer_dialog_error_title)
                transferErrorDialog.content = getString(R.string.transfer_dialog_error_text)
                transferErrorDialog.positiveButton =
                    getString(R.string.transfer_dialog_error_close)
                transferErrorDialog.show(
                    requireActivity().supportFragmentManager,
                    "TransferParticipantFieldsErrorDialog"
                )
            } else {
                transferParticipant(role, room, pin)
            }
        }
    }

    private fun transferParticipant(
        role: String,
        room: String,
        pin: String,
    ) {
        participant?.let {
            val uuid = it.uuid
            // Any text other than the exact host label, including an empty role, maps to "guest".
            val newRole = if (role == getString(R.string.host_label)) "host" else "guest"

            // If callService is null, nothing is sent and no dialog appears.
            conferenceActivity.callService?.hostTransferParticipant(
                uuid,
                newRole,
                room,
                pin,
                object : TransferCallback {
                    override fun onResponse(success: Boolean) {
                        if (success) {
                            // The service callback picks one of three outcome dialogs: success, a
                            // false response, or an error.
                            createSuccessDialog()
                        } else {
                            createFailureDialog()
                        }
                    }

                    override fun onError() {
                        createErrorDialog()
                    }
                }
            )
        }
    }

    private fun createSuccessDialog() {
        val successDialog = GenericDialog()
        successDialog.callbacks = object : GenericDialog.Callbacks {
            override fun negativeBehavior() {
                super.negativeBehavior()
            }

            override fun positiveBehavior() {
                // Closing the success dialog also closes the transfer form.
                dismissDialog()
            }
        }
        successDialog.title = getString(R.string.transfer_dialog_success_title)
        successDialog.positiveButton = getString(R.string.transfer_dialog_ok)
        successDialog.show(
            requireActivity().supportFragmentManager,
            "TransferParticipantResponseDialog"
        )
    }

    private fun createFailureDialog() {
        val failureDialog = GenericDialog()
        // Unlike the success dialog, this one has no callbacks, so the transfer form stays open
        // for another attempt.
        failureDialog.title = getString(R.string.transfer_dialog_failure_title)
        failureDialog.content = getString(R.string.transfer_dialog_failure_text)
        failureDialog.positiveButton = getString(R.string.transfer_dialog_ok)
        failureDialog.show(
            requireActivity().supportFragmentManager,
            "TransferParticipantResponseDialog"
        )
    }

    private fun createErrorDialog() {
        val errorDialog = GenericDialog()
        errorDialog.title = getString(R.string.pexip_event_error_dialog_title)
        errorDialog.content =
            getString(
                R.string.pexip_event_error_dialog_message,
                getString(R.string.pexip_event_transfer_participant)
            )
        errorDialog.positiveButton = getString(R.string.pexip_event_error_dialog_ok)
        errorDialog.show(
            requireActivity().supportFragmentManager,
            "TransferParticipantResponseDialog"
        )
    }

    /**
     * Moves focus to the participants list before dismissing, so focus has somewhere to land once
     * the dialog is gone.
     */
    private fun dismissDialog() {
        activity?.findViewById<RecyclerView>(R.id.participantsList)?.focus()
        dialog.dismiss()
    }

    companion object {
        const val TAG = "TransferParticipantDialog"
    }
}
