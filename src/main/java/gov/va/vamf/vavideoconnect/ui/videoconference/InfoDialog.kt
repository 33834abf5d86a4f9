/*
 * Shows a non-cancelable info popup whose header shows the app version and whose buttons either
 * swap the body for the EULA page or help text, or close the popup. onCreateDialog inflates the
 * binding and wraps it in an AlertDialog, onCreateView returns that same root, and onStart wires
 * the click handlers. Views from the swapped-in layouts are looked up through the dialog, because
 * the binding only covers the first layout. Closing calls focus on the activity's more-controls
 * button.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.InfoDialogBinding
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.focus

class InfoDialog: DialogFragment() {
    /**
     * Assigned in onCreateDialog, and every other method reads it after that.
     */
    private var binding by autoCleared<InfoDialogBinding>()
    private lateinit var dialog: AlertDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Returns the root that onCreateDialog already inflated, since DialogFragment calls
        // onCreateDialog before this method, so no second view is inflated here.
        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = InfoDialogBinding.inflate(LayoutInflater.from(requireContext()))

        dialog = AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .create()

        dialog.window?.let {
            // A zero color is fully transparent, so the layout draws its own background.
            // isCancelable false stops back presses and outside taps from closing the popup.
            it.setBackgroundDrawable(ColorDrawable(0))
            isCancelable = false
        }

        return dialog
    }

    override fun onStart() {
        super.onStart()

        binding.title.text = getString(R.string.app_version_text, "1.12.11")

        binding.eulaBtn.setOnClickListener {
            // Swaps the container's content for the EULA layout. Its views are found through the
            // dialog because the binding does not hold them.
            replaceLayout(R.layout.info_dialog_eula)

            dialog.findViewById<WebView>(R.id.eulaWebView)?.apply {
                settings.defaultFontSize = 12
                loadUrl("file:///android_asset/eula.html")
            }

            dialog.findViewById<TextView>(R.id.info_eula_title)?.apply {
                focus()
            }

            dialog.findViewById<TextView>(R.id.dismissBtn)?.setOnClickListener {
                dismiss()
            }
        }

        binding.helpBtn.setOnClickListener {
            replaceLayout(R.layout.info_dialog_help)

            // Makes links inside the help text respond to taps.
            dialog.findViewById<TextView>(R.id.helpContent)?.apply {
                movementMethod = LinkMovementMethod.getInstance()
            }

            dialog.findViewById<TextView>(R.id.info_help_title)?.apply {
                focus()
            }

            dialog.findViewById<TextView>(R.id.dismissBtn)?.setOnClickListener {
                dismiss()
            }
        }

        binding.dismissBtn.setOnClickListener {
            dismiss()
        }
    }

    private fun replaceLayout(layout: Int) {
        binding.replaceLayout.apply {
            // Inflated with the container as parent for its layout params but not attached, then
            // added after the old children are cleared, so repeated taps never stack layouts.
            val newView = layoutInflater.inflate(layout, this, false)
            removeAllViews()
            addView(newView)
        }
    }

    /**
     * If the fragment has no activity or the button is missing, the null checks skip the refocus.
     */
    override fun dismiss() {
        super.dismiss()

        // Focus moreOptions button again when InfoDialog is closed
        activity?.findViewById<ImageView>(R.id.moreControlBtn)?.apply {
            focus()
        }
    }

    companion object {
        const val TAG = "InfoDialog"
    }
}
