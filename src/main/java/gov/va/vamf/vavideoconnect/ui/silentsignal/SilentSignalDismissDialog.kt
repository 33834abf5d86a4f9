/*
 * Shows a modal dialog listing two bulleted privacy tips, each with a key phrase that can be
 * tapped to open a SilentSignalToast carrying a longer explanation. onCreateDialog inflates the
 * binding and builds the AlertDialog; onCreateView, which runs afterwards, fills the message from
 * toolTips() and enables link handling. Only the close button dismisses it, after moving focus to
 * the host activity's app_name view.
 */
package gov.va.vamf.vavideoconnect.ui.silentsignal

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.BulletSpan
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.SilentSignalDismissDialogBinding
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.focus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class SilentSignalDismissDialog : DialogFragment(), CoroutineScope by MainScope() {
    private lateinit var dialog: AlertDialog
    private var binding by autoCleared<SilentSignalDismissDialogBinding>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false)
        binding.message.text = toolTips()
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        binding.message.movementMethod = LinkMovementMethod.getInstance()
        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = SilentSignalDismissDialogBinding.inflate(LayoutInflater.from(requireContext()))
        dialog = AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .create()
        dialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Set only when the window exists; when false, back press and outside taps cannot
            // cancel the dialog.
            isCancelable = false
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        binding.close.setOnClickListener {
            // Focus goes to the activity's app_name view, when found, before the dialog closes.
            activity?.let { thisActivity ->
                thisActivity.findViewById<TextView>(R.id.app_name)?.focus()
            }
            dialog.dismiss()
        }
    }

    private fun toolTips(): SpannableStringBuilder {
        val tip1 = createSpan("	Discreetly check if it’s a good time to talk.\n",
            "good time to talk.",
        "We talk about very personal things here sometimes. Is this a good time to talk?")
        val tip2 = createSpan("	Use a code word or phrase if established.\n",
            "code word",
            "Pre-established word or phrase to indicate loss of privacy.")
        return SpannableStringBuilder().append(tip1).append(tip2)
    }

    private fun createSpan(sentence: String,
                           keywords: String,
                           message: String): SpannableString {
        // Get the starting and ending position of keywords
        val start = sentence.indexOf(keywords)
        val end = start + keywords.length
        val spannableString = SpannableString(sentence)
        // The bullet covers the whole sentence; its trailing newline makes each tip a paragraph of
        // its own, which BulletSpan applies to.
        spannableString.setSpan(BulletSpan(), 0, sentence.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // display tool tips
                val position = IntArray(2)
                // position stays 0, 0 when the window or decor view is null; only the y
                // coordinate, position[1], is passed on.
                dialog.window?.decorView?.let { thisWindow ->
                    thisWindow.getLocationOnScreen(position)
                }
                val messageBox = SilentSignalToast(message, position[1])
                // Shown through the parent fragment manager under this dialog's TAG.
                messageBox.show(parentFragmentManager, TAG)
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    companion object {
        const val TAG = "SilentSignalDismissDialog"
    }
}
