/*
 * Shows a non-cancelable panel of buttons that ask the conference host to change the video layout.
 * onCreateDialog builds the binding and the AlertDialog, onCreateView returns that root, and
 * onStart takes the call service from the hosting ConferenceActivity before wiring the buttons.
 * Each button passes a fixed layout string to transformLayout. That method tells the activity
 * first, then sends the request, and its callback either closes the panel with a toast or opens an
 * error dialog. A configuration change closes this instance and shows a fresh one.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.app.Dialog
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.LayoutControlsDialogBinding
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.focus

class LayoutControlsDialog: DialogFragment() {
    private var binding by autoCleared<LayoutControlsDialogBinding>()
    private lateinit var dialog: AlertDialog
    /**
     * Both fields are set in onStart, and the button handlers and callback read them after that.
     */
    private lateinit var conferenceActivity: ConferenceActivity
    private lateinit var callService: CallService

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = LayoutControlsDialogBinding.inflate(LayoutInflater.from(requireContext()))

        dialog = AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .create()

        dialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(0))
            isCancelable = false
        }

        return dialog
    }

    override fun onStart() {
        super.onStart()

        conferenceActivity = (activity as ConferenceActivity)
        // Throws if the activity has no call service yet, so the panel can only open once the
        // service is set.
        callService = conferenceActivity.callService!!

        setButtonListeners()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The panel is rebuilt rather than adjusted in place, so the new instance inflates
        // resources for the new configuration under the same TAG.
        this.dismiss()
        LayoutControlsDialog().show(requireActivity().supportFragmentManager, TAG)
    }

    private fun setButtonListeners() {
        binding.equallyFocusedLayouts.apply {
            // Each button sends one fixed string unchanged. For example, layout33 sends "9:0" and
            // layout17 sends "1:7".
            layout10.setOnClickListener { transformLayout("1:0") }
            layout40.setOnClickListener { transformLayout("4:0") }
            layout33.setOnClickListener { transformLayout("9:0") }
            layout44.setOnClickListener { transformLayout("16:0") }
            layout55.setOnClickListener { transformLayout("25:0") }
        }
        binding.speakerFocusedLayouts.apply {

            layout17.setOnClickListener { transformLayout("1:7") }
            layout121.setOnClickListener { transformLayout("1:21") }
            layout221.setOnClickListener { transformLayout("2:21") }
            layout133.setOnClickListener { transformLayout("1:33") }
        }

        binding.dismissBtn.setOnClickListener {
            dismissWith508()
        }
    }

    private fun transformLayout(layout: String) {
        // Tell the conference activity about the requested layout
        // before the host is asked to apply it
        (activity as ConferenceActivity).onLayout(layout)

        // The callback only reports success or failure. On success the panel closes and a short
        // toast confirms the change.
        callService.hostTransformLayout(layout) { success ->
            if (success) {
                dismissWith508()
                Toast.makeText(
                    activity?.applicationContext,
                    "Layout updated",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Fills the generic error message format with the change-layout label, so the
                // error dialog names the action that failed.
                var error =  conferenceActivity.getString(
                    R.string.pexip_event_error_dialog_message,
                    conferenceActivity.getString(R.string.pexip_event_change_layout)
                )

                openPexipApiErrorDialog(error)
            }
        }
    }

    private fun dismissWith508() {
        // Moves focus to the activity's app name view first, so focus has a target once the panel
        // is gone. The AlertDialog is then closed directly, not through the fragment's dismiss.
        activity?.findViewById<TextView>(R.id.app_name)?.apply {
            focus()
        }
        dialog.dismiss()
    }

    private fun openPexipApiErrorDialog(errorMessage: String) {
        // Shown through the activity's fragment manager, not this panel's, with its own tag.
        GenericDialog().apply {
            title = conferenceActivity.getString(R.string.pexip_event_error_dialog_title)
            content = errorMessage
            positiveButton = conferenceActivity.getString(R.string.pexip_event_error_dialog_ok)
            show(conferenceActivity.supportFragmentManager, "ConferenceErrorDialog")
        }
    }


    companion object {
        const val TAG = "LayoutControlsDialog"
    }
}
