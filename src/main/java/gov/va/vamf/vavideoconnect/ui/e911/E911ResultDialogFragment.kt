/*
 * Shows a non-cancelable alert dialog that reports the result of an E911 step: address
 * pre-validation, an emergency contact request, or a disconnected participant. onCreateDialog
 * inflates the binding and builds the AlertDialog first. onCreateView then reads the arguments
 * bundle and fills the title and message for the given status. For a found contact, a styled
 * transfer number appears when the dialog shows, and a countdown timer refreshes the instruction
 * text every second, announces the remaining time for accessibility, and on finishing notifies the
 * close listener and dismisses. The Close button, wired in onStart, also notifies the listener,
 * cancels the timer and dismisses, and onDestroyView cancels any timer still running.
 */
package gov.va.vamf.vavideoconnect.ui.e911

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.telephony.PhoneNumberUtils
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.E911ResultDialogBinding
import gov.va.vamf.vavideoconnect.services.api.vsis.utils.PreValidateAddressStatus
import gov.va.vamf.vavideoconnect.services.api.vsis.utils.RequestEmergencyContactStatus
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.durationInMMSS

@AndroidEntryPoint
class E911ResultDialogFragment : Hilt_E911ResultDialogFragment() {

    companion object {
        const val TAG = "E911ResultDialogFragment"
    }

    // Keep a reference so we can also cancel/stop if accessibility button pressed
    private var countDownTimer: CountDownTimer? = null
    /**
     * Starts as the default resource number and is replaced from the arguments whenever a bundle
     * exists; it is substituted into the service-unavailable messages.
     */
    private lateinit var ecrcNumber: String
    /**
     * 600000 ms is ten minutes. It is used only when the fragment has no arguments, since any
     * arguments bundle overwrites it.
     */
    private var e911ContactExpirationInMs: Long = 600000L
    /**
     * Assigned in onCreateDialog, which DialogFragment runs before onCreateView, so the message
     * builders and the show listener can already use it.
     */
    internal lateinit var dialog: AlertDialog
    /**
     * Called both when Close is pressed and when the countdown finishes while the dialog is still
     * showing.
     */
    internal var onCloseListener: OnCloseListener? = null
    // Allows binding variable to be destroyed
    var binding by autoCleared<E911ResultDialogBinding>()
        private set

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Assigned before the arguments check so the lateinit field is initialized even without
        // arguments; reading it uninitialized in a message builder would throw.
        ecrcNumber = getString(R.string.ecrc_default_number)
        arguments?.let {
            ecrcNumber = it.getString(getString(R.string.ecrc_number_key)).toString()
            e911ContactExpirationInMs = it.getLong(getString(R.string.
                        e911_contact_expiration_time_key))
        }
        // The result type is compared by equality with resource strings; if nothing matches, the
        // dialog keeps the layout's default texts.
        when (arguments?.get(getString(R.string.e911_result_type_key))) {
            getString(R.string.e911_pre_validate_address_result) -> {
                preValidateAddressDialog()
            }
            getString(R.string.e911_request_emergency_contact_result) -> {
                requestEmergencyContactDialog()
            }
            getString(R.string.e911_participant_disconnected) -> {
                participantDisconnectedDialog()
            }
        }
        // This is the same view already placed in the AlertDialog by onCreateDialog.
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // Wired here rather than in onCreateView so the button handler is set once the dialog and
        // binding both exist.
        listenOnClose()
    }

    override fun onDestroyView() {
        // Cancelling here stops onTick from writing to the binding after autoCleared has released
        // it.
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroyView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = E911ResultDialogBinding.inflate(LayoutInflater.from(requireContext()))
        dialog = AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .create()
        // Inside apply the receiver is Window, which has no setCancelable, so that call resolves
        // to the fragment's own setCancelable(false) and also blocks back-press dismissal. The
        // transparent background lets the layout's own shape show.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.apply {
            setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
            setCancelable(false)
        }
        return dialog
    }

    fun setOnCloseListener(onCloseListener: OnCloseListener) {
        this.onCloseListener = onCloseListener
    }

    /**
     * Allows notification to be sent when the 'Close' button is pressed
     */
    interface OnCloseListener {
        /**
         * The default empty body lets implementers skip overriding it.
         */
        fun accessibilityOnBtnPressed() {}
    }

    private fun listenOnClose() {
        binding.e911ResultCloseBtn.setOnClickListener {
            onCloseListener?.accessibilityOnBtnPressed()
            // Cancelling before dismissing keeps onFinish from later notifying the listener a
            // second time.
            countDownTimer?.cancel()
            dialog.dismiss()
        }
    }

    private fun preValidateAddressDialog() {
        // The status is stored under the enum class's simple name. The else branch covers a
        // missing or unrecognized status and reuses the pre-validation-unavailable message.
        when (arguments?.get(PreValidateAddressStatus::class.java.simpleName)) {
            PreValidateAddressStatus.VALIDATED -> {
                binding.e911ResultTitle.text = getString(R.string.e911_address_validated)
                binding.e911ResultMessage.text = getString(R.string.e911_address_validated_msg)
            }
            PreValidateAddressStatus.INVALID -> {
                binding.e911ResultTitle.text = getString(R.string.e911_address_invalid)
                binding.e911ResultMessage.text = getString(R.string.e911_address_invalid_msg)
            }
            PreValidateAddressStatus.THE_911_SERVICE_UNAVAILABLE -> {
                binding.e911ResultTitle.text = getString(R.string.e911_911_service_unavailable)
                binding.e911ResultMessage.text =
                    getString(R.string.e911_911_service_unavailable_msg, ecrcNumber)
            }
            PreValidateAddressStatus.VALIDATION_SERVICE_UNAVAILABLE -> {
                binding.e911ResultTitle.text =
                    getString(R.string.e911_pre_validation_unavailable)
                // The resource holds HTML markup, so ecrcNumber is formatted in first and the
                // result is parsed into styled text.
                binding.e911ResultMessage.text =
                    Html.fromHtml(
                        getString(
                        R.string.e911_pre_validation_unavailable_msg, ecrcNumber),
                        Html.FROM_HTML_MODE_LEGACY)
            }
            PreValidateAddressStatus.MISSING_REQUIRED_FIELDS -> {
                binding.e911ResultTitle.text =
                    getString(R.string.e911_address_required_fields_missing)
                binding.e911ResultMessage.text =
                    getString(R.string.e911_address_required_fields_missing_msg)
            }
            else -> {
                binding.e911ResultTitle.text = getString(R.string.e911_request_error)
                binding.e911ResultMessage.text =
                    Html.fromHtml(getString(R.string.
                    e911_pre_validation_unavailable_msg, ecrcNumber),
                        Html.FROM_HTML_MODE_LEGACY)
            }
        }
    }

    private fun requestEmergencyContactDialog() {
        when (arguments?.get(RequestEmergencyContactStatus::class.java.simpleName)) {
            RequestEmergencyContactStatus.CONTACT_FOUND -> {

                // Fill in the contact details once the dialog is shown
                dialog.setOnShowListener { dialogInterface ->
                    binding.e911ResultTitle.text = getString(R.string.e911_emergency_contact_found)

                    // The transfer number must be in the arguments as a String for this cast to
                    // succeed.
                    val transferNumber = arguments?.
                    get(getString(R.string.e911_transfer_number_key)) as String

                    // The number is formatted with US conventions, for example 2025550123 becomes
                    // (202) 555-0123. Each of the three spans then covers the whole string, from 0
                    // to its length.
                    val spannable: Spannable = SpannableString(PhoneNumberUtils.formatNumber(transferNumber, "US"))
                    spannable.setSpan(
                        ForegroundColorSpan(Color.RED),
                        0,
                        spannable.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannable.setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        spannable.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // Size 30, true means the size is in dip
                    spannable.setSpan(
                        AbsoluteSizeSpan(30, true),
                        0,
                        spannable.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    this.binding.e911ResultMessage.text = spannable

                    binding.e911ResultInstr.isVisible = true
                    // With the default 600000 ms and a 1000 ms interval, onTick runs about once a
                    // second for ten minutes.
                    countDownTimer = object : CountDownTimer(e911ContactExpirationInMs, 1000) {
                        // Changes announcement message every 10 seconds
                        var timeToAnnounce = 0
                        override fun onTick(millisUntilFinished: Long) {
                            val countdownMsg = getString(R.string.e911_emergency_contact_countdown_msg,
                                millisUntilFinished.durationInMMSS())
                            binding.e911ResultInstr.text = countdownMsg
                            // After ten ticks, near 590000 ms remaining, an announcement fires and
                            // the counter resets. Once less than 10000 ms remain, the counter
                            // passes 10 without resetting, so no more announcements occur.
                            timeToAnnounce++
                            if (timeToAnnounce == 10 && millisUntilFinished >= 10000) {
                                timeToAnnounce = 0
                                binding.e911ResultCloseBtn.announceForAccessibility(
                                    createAnnouncement(millisUntilFinished)
                                )
                            }
                        }
                        override fun onFinish() {
                            // Dismissal and notification happen only if the dialog is still
                            // showing.
                            if(dialog.isShowing) {
                                onCloseListener?.accessibilityOnBtnPressed()
                                dialog.dismiss()
                            }

                        }
                    }.start()
                }
            }
            RequestEmergencyContactStatus.INPUT_INVALID -> {
                binding.e911ResultTitle.text = getString(R.string.e911_emergency_contact_invalid)
                binding.e911ResultMessage.text =
                    getString(R.string.e911_emergency_contact_invalid_msg)
            }
            RequestEmergencyContactStatus.SERVICE_UNAVAILABLE -> {
                binding.e911ResultTitle.text = getString(R.string.e911_911_service_unavailable)
                binding.e911ResultMessage.text =
                    getString(R.string.e911_911_service_unavailable_msg, ecrcNumber)
            }
            RequestEmergencyContactStatus.MISSING_REQUIRED_FIELDS -> {
                binding.e911ResultTitle.text =
                    getString(R.string.e911_emergency_num_required_fields_missing)
                binding.e911ResultMessage.text =
                    getString(R.string.e911_emergency_num_required_fields_missing_msg)
            }
            else -> {
                binding.e911ResultTitle.text =
                    Html.fromHtml(
                        getString(R.string.e911_emergency_contact_request_error),
                        Html.FROM_HTML_MODE_LEGACY)
                binding.e911ResultMessage.text =
                    Html.fromHtml(
                        getString(R.string.
                        e911_emergency_contact_service_unavailable_msg, ecrcNumber),
                        Html.FROM_HTML_MODE_LEGACY)
            }
        }
    }

    private fun participantDisconnectedDialog() {
        // The participant value from the arguments is inserted into an HTML message, and the close
        // button is relabeled with the OK text.
        binding.e911ResultTitle.text = getString(R.string.e911_participant_disconnected)
        binding.e911ResultMessage.text =
            Html.fromHtml(getString(R.string.e911_participant_disconnected_msg,
                arguments?.get(getString(R.string.e911_participant_key))),
                Html.FROM_HTML_MODE_LEGACY)
        binding.e911ResultCloseBtn.text = getString(R.string.e911_result_ok_btn_txt)
    }

    // Builds the spoken accessibility announcement for the remaining time
    internal fun createAnnouncement(duration: Long): String {
        var announcement: String
        // Integer division truncates. For example, 125999 ms gives 125 seconds, which is 2 minutes
        // and 5 seconds and produces "2 minutes and 5 seconds".
        val seconds = duration / 1000
        val secondsLeft = seconds % 60
        val minutes = seconds / 60

        // Branches are chosen from the minute and second parts. For example, 60000 ms gives "1
        // minute", 61000 ms gives "one minute and 1 seconds", and 900 ms gives 0 of each and falls
        // to "0 seconds".
        announcement = when {
            minutes > 1 && secondsLeft >= 1 ->
                String.format("%d minutes and %d seconds", minutes, secondsLeft)
            minutes == 1L && secondsLeft >= 1 ->
                String.format("one minute and %d seconds", secondsLeft)
            minutes == 0L && secondsLeft >= 1 ->
                String.format("%d seconds", secondsLeft)
            minutes > 1 && secondsLeft == 0L ->
                String.format("%d minutes and 0 seconds", minutes)
            minutes == 1L && secondsLeft == 0L ->
                String.format("1 minute")
            else ->
                String.format("0 seconds")
        }

        // The phrase is wrapped in the localized announcement template before being spoken.
        return getString(R.string.e911_emergency_contact_accessibility_announcement, announcement)
    }
}
