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
import gov.va.vamf.vavideoconnect.databinding.SilentSignalHostInfoBinding
import gov.va.vamf.vavideoconnect.ui.silentsignal.SilentSignalToast
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.focus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Dialog containing information about how a host should deal with a silent signal raised by a
 * patient
 */
class SilentSignalHostInfoDialog : DialogFragment(), CoroutineScope by MainScope() {

    private var binding by autoCleared<SilentSignalHostInfoBinding>()
    private lateinit var dialog: AlertDialog

    /**
     * Creates a spannable object out of a sentence and the keywords we want to make a span out of
     * @param sentence complete sentence containing the keywords
     * @param keywords words to make a span out of
     * @param message message to be displayed in the toast when a span is clicked
     * @return a spannable object that is a span over the keywords of an original string
     */
    private fun createSpan(
        sentence: String,
        keywords: String,
        message: String
    ): SpannableString {
        // keywords must occur in sentence. If not, indexOf gives -1 and setSpan rejects the
        // negative start. Only the first occurrence becomes clickable.
        val start = sentence.indexOf(keywords)
        val end = start + keywords.length

        val spannableString = SpannableString(sentence)
        // BulletSpan is a paragraph style, so it covers the whole sentence and relies on the
        // trailing "\n" to end the paragraph.
        spannableString.setSpan(
            BulletSpan(),
            0,
            sentence.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Taps reach this span only because the TextViews get LinkMovementMethod in onCreateView.
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                val location = IntArray(2)
                // The toast gets the dialog's top edge on screen (location[1] is y). If the window
                // is null, the array stays at 0.
                dialog.window?.decorView?.getLocationOnScreen(location)
                val toast = SilentSignalToast(
                    message,
                    location[1],
                )
                toast.show(parentFragmentManager, TAG)
            }
        }

        spannableString.setSpan(
            clickableSpan,
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }

    /**
     * Creates spans of certain parts of the words to make clickable
     * @return a spannable string builder composed of the spanned text for the TextView.
     */
    private fun topGroup(): SpannableStringBuilder {
        // Every item starts with a tab and ends with "\n" so each one forms its own bulleted
        // paragraph. This first item has no clickable part.
        val doNotAcknowledge = "\tDo not acknowledge the signal verbally or in chat.\n"
        var s1 = SpannableString(doNotAcknowledge)
        s1.setSpan(
            BulletSpan(),
            0,
            doNotAcknowledge.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val text1 = "\tUse eye contact and discreetly nod to affirm.\n"
        val subword1 = "discreetly nod"
        var s2 = createSpan(
            text1,
            subword1,
            "Subtle, non-verbal acknowledgement"
        )

        val text2 = "\tStop discussing sensitive issues and switch to a harmless topic.\n"
        // The keyword includes the trailing period and must match the sentence text exactly.
        val subword2 = "harmless topic."
        var s3 = createSpan(
            text2,
            subword2,
            "How old were you when you joined the military? Do you have any plans for the day? etc."
        )

        val text3 = "\tRemain online to observe facial expressions and body language.\n"
        val subword3 = "observe"
        var s4 = createSpan(
            text3,
            subword3,
            "Watch for signs of distress or discomfort."
        )

        val groupBuilder = SpannableStringBuilder()
        // The order of the appends is the order the bullets are shown.
        return groupBuilder.append(s1).append(s2).append(s3).append(s4)
    }

    /**
     * Creates spans of certain parts of the words to make clickable
     * @return a spannable string builder composed of the spanned text for the TextView.
     */
    private fun bottomGroup(): SpannableStringBuilder {
        val text4 = "\tApologize for an emergency or technical issue.\n"
        // The keyword includes the trailing period and must match the sentence text exactly.
        val subword4 = "emergency or technical issue."
        var s5 = createSpan(
            text4,
            subword4,
            "I'm sorry, I am being paged for an emergency. I am going to have to let you go but someone will contact you to reschedule."
        )

        val text5 = "\tAsk for a time to reschedule the session.\n"
        val subword5 = "reschedule"
        var s6 = createSpan(
            text5,
            subword5,
            "Is there a time that would be best for us to contact you?"
        )

        val document =
            "\tDocument patient activation of Virtual Silent Signal using the VA VIRTUAL SILENT SIGNAL template.\n"
        var s7 = SpannableString(document)
        s7.setSpan(
            BulletSpan(),
            0,
            document.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val groupBuilder = SpannableStringBuilder()
        return groupBuilder.append(s5).append(s6).append(s7)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // DialogFragment calls onCreateDialog before onCreateView, so dialog and binding are
        // already set here.
        dialog.setCanceledOnTouchOutside(false)
        binding.apply {
            topGroup.text = topGroup()
            bottomGroup.text = bottomGroup()

            // Without LinkMovementMethod, the ClickableSpans would never receive taps.
            topGroup.movementMethod = LinkMovementMethod.getInstance()
            bottomGroup.movementMethod = LinkMovementMethod.getInstance()
        }

        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = SilentSignalHostInfoBinding.inflate(LayoutInflater.from(this.requireContext()))
        dialog = AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .create()
        if (dialog.window != null) {
            // The transparent window lets the layout's own background show. Back presses and
            // outside taps no longer dismiss, so closeBtn is the only way out.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isCancelable = false
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()

        binding.closeBtn.setOnClickListener {
            // Focus moves to the activity's app_name view before the dialog goes. This is skipped
            // if the activity or view is absent.
            activity?.findViewById<TextView>(R.id.app_name)?.focus()
            dialog.dismiss()
        }
    }

    companion object {
        const val TAG = "SilentSignalHostInfoDialog"
    }
}
