/*
 * Shows a non-cancelable dialog of bulleted guidance in two text groups, where a key phrase in
 * most bullets can be tapped to open a SilentSignalToast with extra wording. onCreateDialog
 * inflates the binding and builds the AlertDialog, and onCreateView then uses both to fill the two
 * TextViews, so it depends on that order. onStart wires the close button. Each tappable phrase
 * reads the dialog window's on-screen position at tap time and passes it to the popup.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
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
import gov.va.vamf.vavideoconnect.databinding.SilentSignalDialogBinding
import gov.va.vamf.vavideoconnect.ui.silentsignal.SilentSignalToast
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.focus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class SilentSignalDialog: DialogFragment(), CoroutineScope by MainScope() {

    private var binding by autoCleared<SilentSignalDialogBinding>()
    private lateinit var dialog: AlertDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // DialogFragment runs onCreateDialog before onCreateView, so the lateinit dialog and the
        // binding are already set here; otherwise the lateinit access would throw.
        dialog.setCanceledOnTouchOutside(false)
        binding.topGroup.text = topGroup()
        binding.bottomGroup.text = bottomGroup()

        // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the phrases
        // render but never open their popups.
        binding.topGroup.movementMethod = LinkMovementMethod.getInstance()
        binding.bottomGroup.movementMethod = LinkMovementMethod.getInstance()

        return binding.root
    }

    /*
    * Inflates the SilentSignalDialog, and sets the layout we built in silent_signal_dialog.xml
    * */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = SilentSignalDialogBinding.inflate(LayoutInflater.from(requireContext()))
        dialog = AlertDialog.Builder(requireContext()).setView(binding.root).create()

        // isCancelable is only set to false when the window exists; the transparent window
        // background lets the layout's own background show.
        dialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isCancelable = false
        }

        return dialog
    }

    override fun onStart() {
        super.onStart()

        binding.closeBtn.setOnClickListener{
            // Moves focus back to the host activity's app_name view, if present, before
            // dismissing.
            activity?.findViewById<TextView>(R.id.app_name)?.let { it.focus() }
            dialog.dismiss()
        }
    }

    /**
     * Each bullet string ends in a newline so it forms its own paragraph, which BulletSpan needs
     * to draw one bullet per item.
     */
    private fun bottomGroup(): SpannableStringBuilder {
        val bulletPointFour = "\tApologize for an emergency or technical issue.\n"
        val bulletPointFourSpan: SpannableString =
            createSpan(bulletPointFour,"emergency or technical issue.",
            "I'm sorry, I am being paged for an emergency. " +
                    "I am going to have to let you go but someone will contact you to reschedule.")

        val bulletPointFive = "\tAsk for a time to reschedule the session.\n"
        val bulletPointFiveSpan: SpannableString =
            createSpan(bulletPointFive, "reschedule",
            "Is there a time that would be best for us to contact you?")

        val bulletPointSix = "\tDocument patient activation of Virtual Silent Signal" +
                " using the VA VIRTUAL SILENT SIGNAL template.\n"
        // This bullet has no tappable phrase, so it only gets a BulletSpan instead of going
        // through createSpan.
        val bulletPointSixSpan = SpannableString(bulletPointSix)
        bulletPointSixSpan.setSpan(BulletSpan(), 0, bulletPointSix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return SpannableStringBuilder().append(
            bulletPointFourSpan).append(
            bulletPointFiveSpan).append(
            bulletPointSixSpan)
    }

    private fun topGroup(): SpannableStringBuilder {
        val bulletPointOne = "\tDo not acknowledge the signal verbally or in chat.\n"
        val bulletPointOneSpan = SpannableString(bulletPointOne)
        bulletPointOneSpan.setSpan(BulletSpan(), 0, bulletPointOne.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val bulletPointTwoDesc = "Subtle, non-verbal acknowledgement"
        val bulletPointTwo = "\tUse eye contact and discreetly nod to affirm.\n"
        val bulletPointTwoSpan: SpannableString =
            createSpan(bulletPointTwo,"discreetly nod", bulletPointTwoDesc)

        val bulletPointThreeDesc = "How old were you when you joined the military?" +
                " Do you have any plans for the day? etc."
        val bulletPointThree = "\tStop discussing sensitive issues and switch to a harmless topic.\n"
        val bulletPointThreeSpan: SpannableString =
            createSpan(bulletPointThree,"harmless topic.", bulletPointThreeDesc)

        val bulletPointFourDesc = "Watch for signs of distress or discomfort."
        val bulletPointFour = "\tRemain online to observe facial expressions and body language.\n"
        val bulletPointFourSpan: SpannableString =
            createSpan(bulletPointFour,"observe",bulletPointFourDesc)

        return SpannableStringBuilder().append(
            bulletPointOneSpan).append(
            bulletPointTwoSpan).append(
            bulletPointThreeSpan).append(
            bulletPointFourSpan)
    }

    /*
    * Creates a span that takes a statement, searches through it for a keyword phrase,
    * and opens a popup when the phrase is clicked.
    * */
    private fun createSpan(statement: String, parse: String,
                           popUpText: String): SpannableString {
        // The phrase must occur in the statement: indexOf returns -1 when it does not, and setSpan
        // then receives a negative start and throws. Only the first occurrence is linked. Example:
        // for "reschedule" in "\tAsk for a time to reschedule the session.\n", startIndex is 19
        // and endIndex is 29.
        val startIndex = statement.indexOf(parse)
        val endIndex = startIndex + parse.length

        val span = object : ClickableSpan() {
            override fun onClick(p0: View) {
                // location receives the decor view's screen x and y; only the y value,
                // location[1], is passed so the popup can be placed relative to the dialog's top.
                val location = IntArray(2)
                dialog.window?.decorView?.getLocationOnScreen(location)
                SilentSignalToast(popUpText,location[1])
                    .show(parentFragmentManager, TAG)
            }
        }

        val spannedText = SpannableString(statement)
        // The bullet covers the whole statement while the clickable span covers only the phrase;
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside both spans.
        spannedText.setSpan(BulletSpan(), 0, statement.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannedText.setSpan(span, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannedText
    }

    companion object {
        const val TAG = "SilentSignalDialog"
    }
}
