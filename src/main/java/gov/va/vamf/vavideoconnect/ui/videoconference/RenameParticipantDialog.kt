package gov.va.vamf.vavideoconnect.ui.videoconference

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.RenameParticipantDialogBinding
import gov.va.vamf.vavideoconnect.services.videoconference.ParticipantEventCallback
import gov.va.vamf.vavideoconnect.services.videoconference.participant.VirtualCareParticipant
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.disableEmoji
import gov.va.vamf.vavideoconnect.utils.focus

/**
 *
 * This dialog can be summoned to give the Clinical Host the ability to change a guests/client's screenname
 */
class RenameParticipantDialog : DialogFragment() {
    /**
     * Must be set before the dialog is created: the title and the prefilled name are read from it
     * only once, in onCreateDialog.
     */
    var participant: VirtualCareParticipant? = null
        set(value) {
            field = value
        }
    private var binding by autoCleared<RenameParticipantDialogBinding>()
    private lateinit var conferenceActivity: ConferenceActivity
    private lateinit var dialog: AlertDialog


    /**
     * DialogFragment calls onCreateDialog before this, so the binding inflated there already
     * exists here.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return binding?.root
    }

    /*
     * Inflates the Rename Participant Dialog, and sets the layout we built in rename_participant_dialog.xml
     * */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = RenameParticipantDialogBinding.inflate(LayoutInflater.from(requireContext()))
        // Throws ClassCastException if this dialog is shown from any activity other than
        // ConferenceActivity.
        conferenceActivity = activity as ConferenceActivity
        dialog = AlertDialog.Builder(requireContext()).setView(binding?.root).create()

        dialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Back presses and outside taps never close the dialog; it closes only through
            // dismissDialog().
            isCancelable = false
        }

        setTitle()
        setName()
        setRequiredFieldIndicators()
        //disable emojies in the rename participant dialog
        binding.nameInput?.let { it.disableEmoji(requireContext()) }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Listeners are attached here, after onCreateDialog has inflated the binding; each start
        // replaces the previous listener.
        setButtonListeners()
    }

    /*
    * Sets the title to include the name of the participant they are trying to configure
    * */
    private fun setTitle(){
        participant?.let{
            binding?.title?.text = getString(R.string.rename_dialog_title, it.name)
        }
    }

    /*
        * Sets the name to prefill with the current host's/guest's name value
    */
    private fun setName(){
        participant?.let {
            val participantName = it.name
            binding?.nameInput?.setText(participantName)
        }

    }

    /*
    * Pulls the EditText fields and adjust the hint to indicate which ones are required
    * */
    private fun setRequiredFieldIndicators(){
        // Puts a red asterisk in front of "Name" in the hint to mark the field as required.
        binding?.nameInputLayout?.hint = Html.fromHtml("<font color='#FF0000'>* </font>Name", Html.FROM_HTML_MODE_LEGACY)
    }

    /*
    * Sets the onClick behaviors for all the buttons inside the RenameParticipantDialog
    * */
    private fun setButtonListeners() {

        binding?.cancelBtn?.setOnClickListener {
            dismissDialog()
        }

        binding?.saveBtn?.setOnClickListener {
            val userInput = binding?.nameInput?.text.toString()
            // Whitespace-only input is rejected, but accepted input is sent untrimmed, so "  Ann "
            // goes out with its spaces.
            if(userInput.trim().isEmpty()){
                val fieldErrorMessage = GenericDialog()
                fieldErrorMessage.title = getString(R.string.rename_dialog_error_title)
                fieldErrorMessage.content = getString(R.string.rename_dialog_error_text)
                fieldErrorMessage.positiveButton = getString(R.string.rename_dialog_error_close)
                fieldErrorMessage.show(
                    requireActivity().supportFragmentManager,
                    "TransferParticipantFieldsErrorDialog"
                )
            } else {
                renameParticipant(userInput)
            }

        }

    }

    /*
    * Hits the Host Rename Participant API with the information on what we're trying to rename the client to
    * */
    private fun renameParticipant(userInput: String){
        // With no participant, or no callService below, nothing is sent and no result dialog ever
        // appears.
        participant?.let {
            val guestId = it.uuid
            conferenceActivity.callService?.hostRenameParticipant(guestId, userInput, object: ParticipantEventCallback {
                    override fun onResponse(success: Boolean) {
                        // Only success closes the rename dialog, after the host acknowledges it;
                        // on failure or error it stays open so the host can edit the name and save
                        // again.
                        if (success) {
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

    /*
    * Creates a popup dialog indication the renaming participant call was a success and sets the corresponding text
    *   this popup dialog is called after the call is already executed
    * */
    private fun createSuccessDialog(){
        val renameSuccessDialog = GenericDialog()
        renameSuccessDialog.callbacks = object: GenericDialog.Callbacks{
            override fun negativeBehavior() {
                super.negativeBehavior()
            }

            override fun positiveBehavior() {
                //Close the rename dialog once the success dialog is acknowledged
                dismissDialog()
            }

        }
        renameSuccessDialog.title = getString(R.string.rename_dialog_success_title)
        renameSuccessDialog.positiveButton = getString(R.string.rename_dialog_ok)
        renameSuccessDialog.show(
            requireActivity().supportFragmentManager,
            "RenameParticipantResponseDialog"
        )
    }

    /*
    * Creates a popup dialog indicating the call failed and sets the corresponding text
    * */
    private fun createFailureDialog(){
        val reasmeParticipantDialog = GenericDialog()
        reasmeParticipantDialog.title = getString(R.string.rename_dialog_failure_title)
        reasmeParticipantDialog.content = getString(R.string.rename_dialog_failure_text)
        reasmeParticipantDialog.positiveButton = getString(R.string.rename_dialog_ok)
        reasmeParticipantDialog.show(
            requireActivity().supportFragmentManager,
            "RenameParticipantResponseDialog"
        )
    }


    /*
    * Creates a popup dialog indicates that something went wrong with the API call
    *   This is different from the failureDialog because this indicates the call failed
    * */
    private fun createErrorDialog(){
        val renameErrorDialog = GenericDialog()
        renameErrorDialog.title = getString(R.string.pexip_event_error_dialog_title)
        renameErrorDialog.content =
            getString(R.string.pexip_event_error_dialog_message, getString(
                R.string.pexip_event_transfer_participant
            ))
        renameErrorDialog.positiveButton = getString(R.string.pexip_event_error_dialog_ok)
        renameErrorDialog.show(
            requireActivity().supportFragmentManager,
            "TransferParticipantResponseDialog"
        )
    }

    /*
    * Does the generic operations required to exit out of a dialog
    *   Use this function intentionally
    * */
    private fun dismissDialog(){
        // Moves focus back to the participants list, when this activity has one, before the dialog
        // goes away.
        activity?.findViewById<RecyclerView>(R.id.participantsList)?.let { it.focus() }
        dialog.dismiss()
    }


    companion object {
        const val TAG = "RenameParticipantDialog"
    }
}
