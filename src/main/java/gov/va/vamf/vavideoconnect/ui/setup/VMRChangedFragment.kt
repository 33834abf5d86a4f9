/*
 * Shows a notice that a virtual meeting room was cancelled or changed, using the conference name
 * and flags passed in its arguments. onCreateView reads the arguments and, for a cancellation,
 * enlarges and bolds the notice text. onViewCreated wires the close button, which hands control
 * back to MainActivity together with the patientLink flag.
 */
package gov.va.vamf.vavideoconnect.ui.setup

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.VmrChangedFragmentBinding
import gov.va.vamf.vavideoconnect.ui.MainActivity
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.px2sp
import gov.va.vamf.vavideoconnect.utils.getVeteranCrisisLineText

class VMRChangedFragment : Fragment() {
    private var binding: VmrChangedFragmentBinding by autoCleared()

    /**
     * Starts as true, but onCreateView overwrites it: Bundle.getBoolean gives false for a missing
     * key, and the value is null only when there are no arguments.
     */
    private var patientLink: Boolean? = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // True when there are no arguments at all; with arguments but no "isCancel" key,
        // getBoolean returns false.
        val isCancel = arguments?.getBoolean("isCancel") ?: true
        val conferenceName = arguments?.getString("conference")
        patientLink = arguments?.getBoolean("patientLink")

        binding = VmrChangedFragmentBinding.inflate(inflater, container, false)
        binding.conferenceChangedName.text = conferenceName
        binding.veteranCrisisHelp.crisisLineBtn.text = requireActivity().getVeteranCrisisLineText()

        if (isCancel) {
            // Converts the notice's current pixel size to sp and raises it to at least 22; a size
            // that converts to 16 becomes 22, while 28 stays 28.
            val bigTextSize =
                binding.changeNotice.textSize.px2sp.toInt().coerceAtLeast(22)
            val text = SpannableString(getString(R.string.conference_cancelled_notice))
            val sizeSpan = AbsoluteSizeSpan(bigTextSize, true)

            // apply returns the same string, so both spans cover the whole text from 0 to its
            // length; the inclusive flags also extend them over text inserted at either end.
            text.apply {
                setSpan(
                    sizeSpan,
                    0,
                    length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }.apply {
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }

            binding.changeNotice.text = text
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.closeBtn.setOnClickListener {
            close()
        }
    }

    /**
     * The cast throws if the fragment is hosted by any activity other than MainActivity.
     */
    private fun close() {
        (activity as MainActivity).closeVmrCancelledPage(this, patientLink)
    }
}
