/*
 * Implements a modal dialog for inviting someone into the running conference by phone, email or
 * SIP address, with the invitee's role picked from a guest/host dropdown. A radio click sets
 * inviteMethod and shows one form, and the send button routes on inviteMethod to one of two paths.
 * Phone and email invites go through the view model, which reports progress and results as
 * LiveData observed here. SIP invites go straight to the activity's call service, which replies
 * through a callback. Field errors, success and failure each open a GenericDialog, and the failure
 * dialog's retry re-runs the send step with whatever the fields hold then.
 */
package gov.va.vamf.vavideoconnect.ui.inviteparticipant

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.data.model.InviteMethod
import gov.va.vamf.vavideoconnect.data.model.InviteParticipant
import gov.va.vamf.vavideoconnect.data.model.InviteeType
import gov.va.vamf.vavideoconnect.databinding.InviteParticipantDialogBinding
import gov.va.vamf.vavideoconnect.services.videoconference.PexipApi
import gov.va.vamf.vavideoconnect.services.videoconference.PexipDialCallback
import gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivity
import gov.va.vamf.vavideoconnect.ui.videoconference.GenericDialog
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.BeepTextWatcher
import gov.va.vamf.vavideoconnect.utils.focus
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

@AndroidEntryPoint
class InviteParticipantDialog : Hilt_InviteParticipantDialog(), CoroutineScope by MainScope() {

    companion object {
        /**
         * Tag string exposed for callers of this dialog.
         */
        const val TAG = "InviteParticipantDialog"
    }

    private var binding : InviteParticipantDialogBinding by autoCleared()
    private val viewModel: InviteParticipantViewModel by viewModels()

    /**
     * Starts as PHONE and changes only through the radio click handlers; every validation, error
     * text and submit branch reads it.
     */
    private var inviteMethod = InviteMethod.PHONE

    /**
     * Host activity; it supplies the appointment id, the call service and the info button that
     * gets focus on close.
     */
    private lateinit var conferenceActivity: ConferenceActivity
    private lateinit var dialog: AlertDialog
    /**
     * Set just before a phone or email invite is submitted, and read by the result observer to
     * name the recipient in the success message.
     */
    private lateinit var inviteParticipantData: InviteParticipant

    /**
     * Returns the binding inflated in onCreateDialog, which runs first, so both the AlertDialog
     * and the fragment use one view tree.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = InviteParticipantDialogBinding.inflate(LayoutInflater.from(requireContext()))
        // The cast throws ClassCastException unless the host activity is a ConferenceActivity.
        conferenceActivity = this.activity as ConferenceActivity


        dialog = AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .create()

        dialog.window?.apply {
            this.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Inside this apply, isCancelable resolves to the fragment's own flag rather than the
            // window's. Back presses and outside taps then do not dismiss, so the dialog closes
            // only through the close button or the success dialog.
            isCancelable = false
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are tied to viewLifecycleOwner, so they stop delivering once the view is
        // destroyed.
        observeOnInviteParticipant()
        setBeepWatcher()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the roles are reset to the first option, the guest label,
        // whenever the dialog becomes visible again.
        populateRoleDropdowns()
        setButtonListeners()
    }

    private fun setBeepWatcher(){
        binding.phoneTextInput.addTextChangedListener(BeepTextWatcher(100))
        binding.emailTextInput.addTextChangedListener(BeepTextWatcher(100))
        binding.sipTextInput.addTextChangedListener(BeepTextWatcher(100))
    }

    private fun populateRoleDropdowns() {
        // The order matters: the first entry is the default. The label text is later uppercased to
        // build the role, so each label must match an InviteeType constant name or a role string
        // the call service accepts.
        val inviteeOptions = arrayOf(getString(R.string.guest_label), getString(R.string.host_label))
        val dropdownAdapter = ArrayAdapter(requireContext(), R.layout.list_item, inviteeOptions)
        binding.phoneRoleInput.setAdapter(dropdownAdapter)
        // Passing false sets the text without filtering or opening the dropdown list.
        binding.phoneRoleInput.setText(inviteeOptions.first(), false)

        // One adapter is shared by all three dropdowns; the options never change.
        binding.emailRoleInput.setAdapter(dropdownAdapter)
        binding.emailRoleInput.setText(inviteeOptions.first(), false)

        binding.sipRoleInput.setAdapter(dropdownAdapter)
        binding.sipRoleInput.setText(inviteeOptions.first(), false)
    }

    private fun setButtonListeners() {
        // Each radio handler clears only the newly chosen field and hides the other two forms.
        // Text left in a hidden field stays but is never read.
        binding.phoneRadio.setOnClickListener {
            inviteMethod = InviteMethod.PHONE
            // clear the field when switching to this method
            binding.phoneTextInput.text = Editable.Factory.getInstance().newEditable("")
            binding.emailForm.visibility = View.GONE
            binding.sipForm.visibility = View.GONE
            binding.phoneForm.visibility = View.VISIBLE
        }

        binding.emailRadio.setOnClickListener {
            inviteMethod = InviteMethod.EMAIL
            // clear the field when switching to this method
            binding.emailTextInput.text = Editable.Factory.getInstance().newEditable("")
            binding.phoneForm.visibility = View.GONE
            binding.sipForm.visibility = View.GONE
            binding.emailForm.visibility = View.VISIBLE
        }

        binding.sipRadio.setOnClickListener {
            inviteMethod = InviteMethod.PROTOCOL
            // clear the field when switching to this method
            binding.sipTextInput.text = Editable.Factory.getInstance().newEditable("")
            binding.phoneForm.visibility = View.GONE
            binding.emailForm.visibility = View.GONE
            binding.sipForm.visibility = View.VISIBLE
        }

        // Send and the failure dialog's retry both go through sendLinkButtonClick, so a retry
        // re-validates the current field values.
        binding.sendLinkBtn.setOnClickListener {
            sendLinkButtonClick()
        }

        binding.inviteParticipantCloseBtn.setOnClickListener {
            dialog.dismiss()
        }
    }

    private fun sendLinkButtonClick() {
        // EMAIL and PHONE share the view model path; only PROTOCOL, which is SIP, goes straight to
        // the call service.
        if (inviteMethod == InviteMethod.PROTOCOL) {
            protocolValidateAndSubmit()
        } else {
            vsisValidateAndSubmit()
        }
    }

    private fun observeOnInviteParticipant(){
        viewModel.inviteParticipantResult().observe(viewLifecycleOwner) {
            // A null value means no result has been posted yet, so nothing is shown.
            if (it != null) {
                if (it) {
                    // inviteParticipantData is always assigned in vsisValidateAndSubmit before the
                    // view model call that produces this result.
                    this.createSuccessDialog(inviteParticipantData.inviteData)
                } else {
                    this.createFailureDialog()
                }
            }
        }

        viewModel.inviteParticipantInProgress().observe(viewLifecycleOwner){
            if(it != null){
                if(it){
                    binding.spinner.visibility = View.VISIBLE
                }else{
                    binding.spinner.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Reads both the phone and email fields, but inviteMethod decides which pair is checked and
     * submitted.
     */
    private fun vsisValidateAndSubmit(){
        val phoneInput = binding.phoneTextInput.text.toString()
        val phoneInputRole = binding.phoneRoleInput.text.toString()

        val emailInput = binding.emailTextInput.text.toString()
        val emailInputRole = binding.emailRoleInput.text.toString()

        // Validate data
        if (inviteMethod == InviteMethod.PHONE && (
                    phoneInput.trim().isEmpty()
                            || !Patterns.PHONE.matcher(phoneInput.trim()).matches())
        ) {
            this.createFieldErrorDialog()
        } else if (inviteMethod != InviteMethod.PHONE && (
                    emailInput.trim().isEmpty()
                            || !Patterns.EMAIL_ADDRESS.matcher(emailInput.trim()).matches())
        ){
            this.createFieldErrorDialog()
        }else{
            // Submit request
            inviteParticipantData = if (inviteMethod == InviteMethod.PHONE) {
                // The dropdown label is uppercased to an enum name; for example, a label reading
                // Host becomes HOST. valueOf throws IllegalArgumentException when no constant has
                // that name.
                val phoneInviteeType =
                    InviteeType.valueOf(phoneInputRole.uppercase(Locale.getDefault()))
                InviteParticipant(inviteMethod, phoneInput, phoneInviteeType)
            } else {
                val emailInviteeType =
                    InviteeType.valueOf(emailInputRole.uppercase(Locale.getDefault()))
                InviteParticipant(inviteMethod, emailInput, emailInviteeType)
            }

            val pexipSessionData = ConferenceSessionInfo(
                PexipApi.Conference.sessionToken,
                PexipApi.Conference.conferenceName,
                "https://${PexipApi.Conference.referer}",
                PexipApi.Conference.conferencePin,
                appointmentId = conferenceActivity.vm.appointmentId
            )

            // Progress and outcome come back through the two LiveData streams observed in
            // observeOnInviteParticipant.
            viewModel.inviteParticipant(pexipSessionData, inviteParticipantData)
        }
    }

    private fun protocolValidateAndSubmit() {
        val sipInput = binding.sipTextInput.text.toString()
        val sipInputRole = binding.sipRoleInput.text.toString()

        // Validate data
        if (sipInput.trim().isEmpty() ||
            !Patterns.EMAIL_ADDRESS.matcher(sipInput.trim()).matches()
        ) {
            this.createFieldErrorDialog()
        } else {
            // Submit request
            val destination = sipInput
            // Unlike the phone and email path, the role stays a plain uppercased string and is not
            // mapped to InviteeType.
            val remoteRole = sipInputRole.uppercase(Locale.getDefault())
            // If callService is null, the safe call skips the invite and no success or failure
            // dialog appears.
            conferenceActivity.callService?.hostInviteViaSIP(
                remoteRole,
                destination,
                object : PexipDialCallback {
                    override fun onResponse(success: Boolean) {
                        if (success) {
                            // Uses the raw, untrimmed field text as the recipient shown in the
                            // message.
                            createSuccessDialog(sipInput)
                        } else {
                            createFailureDialog()
                        }
                    }
                })
        }
    }

    private fun createFieldErrorDialog() {
        val errorDialog = GenericDialog()
        errorDialog.title = getString(R.string.invite_participant_fields_error_title)
        // The when covers all three InviteMethod values, so each method gets its own error text.
        errorDialog.content =
            when (inviteMethod) {
                InviteMethod.PHONE -> getString(R.string.invite_participant_fields_error_phone)
                InviteMethod.EMAIL -> getString(R.string.invite_participant_fields_error_email)
                InviteMethod.PROTOCOL -> getString(R.string.invite_participant_fields_error_sip)
            }
        errorDialog.positiveButton = getString(R.string.invite_participant_dialog_ok)
        errorDialog.show(requireActivity().supportFragmentManager, "InviteParticipantFieldErrorDialog")
    }

    private fun createSuccessDialog(sentTo: String) {
        val successDialog = GenericDialog()
        successDialog.callbacks = object : GenericDialog.Callbacks {
            override fun positiveBehavior() {
                // Only the success path closes this dialog, and it does so after the user
                // confirms.
                dismissDialog() // calls this@InviteParticipantDialog.dismissDialog()
            }
        }
        successDialog.title = getString(R.string.invite_participant_success_title)
        successDialog.content = getString(R.string.invite_participant_success_content, sentTo)
        successDialog.positiveButton = getString(R.string.invite_participant_dialog_ok)

        // Success and failure share one fragment tag; each is shown on the activity's fragment
        // manager, not on this dialog's child manager.
        successDialog.show(
            requireActivity().supportFragmentManager,
            "InviteParticipantResponseDialog"
        )
    }

    private fun createFailureDialog() {
        val errorDialog = GenericDialog()
        // Only the negative, retry button has behavior. The positive, close button just dismisses
        // the error dialog and leaves this dialog open for edits.
        errorDialog.callbacks = object : GenericDialog.Callbacks {
            override fun negativeBehavior() {
                sendLinkButtonClick()
            }
        }

        errorDialog.title = getString(R.string.invite_participant_failure_title)
        errorDialog.content = getString(R.string.invite_participant_failure_content)
        errorDialog.positiveButton = getString(R.string.invite_participant_dialog_close)
        errorDialog.negativeButton = getString(R.string.invite_participant_dialog_retry)

        errorDialog.show(
            requireActivity().supportFragmentManager,
            "InviteParticipantResponseDialog"
        )
    }

    private fun dismissDialog() {
        // Before dismissing, focus moves to the activity's info button if that view exists;
        // otherwise the safe calls skip it.
        activity
            ?.findViewById<ImageView>(R.id.infoBtn)
            ?.focus()
        dialog.dismiss()
    }


}
