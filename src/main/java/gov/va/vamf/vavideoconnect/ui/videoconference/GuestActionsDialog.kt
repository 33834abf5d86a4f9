/*
 * Shows a small non-cancelable menu with an info button, a blur control and a dismiss button.
 * onCreateDialog inflates the binding into a transparent AlertDialog before onCreateView returns
 * its root. onStart casts the host activity to ConferenceActivity and wires the buttons, so the
 * host must be that activity. The blur button is handed to the activity's setupBlurControl, with
 * dismissWith508 as the callback, and the dismiss button also goes through dismissWith508.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.GuestActionsDialogBinding
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.focus

class GuestActionsDialog : DialogFragment() {
	private var binding: GuestActionsDialogBinding by autoCleared()
	private lateinit var dialog: AlertDialog
	private lateinit var conferenceActivity: ConferenceActivity

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return binding.root
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		binding = GuestActionsDialogBinding.inflate(LayoutInflater.from(requireContext()))
		dialog = AlertDialog.Builder(requireContext()).setView(binding.root).create()
		dialog.window?.apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); isCancelable = false }
		return dialog
	}

	override fun onStart() {
		super.onStart()
		conferenceActivity = activity as ConferenceActivity
		binding.infoBtn.setOnClickListener {
			// InfoDialog is shown through the activity's fragment manager before this dialog is
			// dismissed.
			InfoDialog().show(requireActivity().supportFragmentManager, "InfoDialog")
			dialog.dismiss()
		}
		conferenceActivity.setupBlurControl(binding.blurBtn) { dismissWith508() }
		binding.dismissBtn.setOnClickListener { dismissWith508() }
	}

	// Returns accessibility focus to the more-controls button before dismissing.
	private fun dismissWith508() {
		activity?.findViewById<ImageView>(R.id.moreControlBtn)?.focus()
		dialog.dismiss()
	}

	companion object {
		const val TAG = "GuestActionsDialog"
	}
}
