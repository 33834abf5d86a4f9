/*
 * Shows a non-cancelable dialog that counts down five minutes before the conference locks, letting
 * the user lock now, delay ten minutes, or dismiss and keep the remaining time. onCreateDialog
 * inflates the binding, builds the AlertDialog, positions its window by orientation and sidebar
 * state, wires the buttons to ConferenceActivity.delayLockConference, and starts a one-second
 * CountDownTimer. Each tick refreshes the title and stores the remaining time in duration.
 * Rotation repositions the window through the same layout helpers, and dismiss and onDestroyView
 * cancel the timer.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.AutoLockDialogBinding
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.durationInMMSS
import gov.va.vamf.vavideoconnect.utils.getVideoViewHeight
import gov.va.vamf.vavideoconnect.utils.isTablet

import kotlin.math.abs

import kotlinx.coroutines.Job

/**
 * isLandscape picks the initial layout; isSideBarOpened only changes the landscape window offsets.
 */
class AutoLockDialog(
    private val isLandscape: Boolean,
    private val isSideBarOpened: Boolean
) : DialogFragment() {

    private var binding: AutoLockDialogBinding by autoCleared()
    private var countDownTimer: CountDownTimer? = null
    /**
     * Overwritten on every tick with the milliseconds left, so the dismiss button delays the lock
     * only until the countdown would have ended.
     */
    private var duration: Long = FIVE_MIN
    /**
     * Assigned in onCreateDialog; dismiss and both layout helpers touch it, so they must run after
     * that.
     */
    private lateinit var dialog: AlertDialog

    companion object {
        const val TAG = "AutoLockDialog"
        const val FIVE_MIN = 5 * 60 * 1000L
        const val SEVEN_MIN = 7 * 60 * 1000L
        const val TEN_MIN = 10 * 60 * 1000L
        /**
         * These offsets are written into the window attributes' x and y, which shift the window
         * from its gravity position.
         */
        const val PHONE_LAND_SIDEBAR_OPENED_Y_OFFSET = -60
        const val PHONE_LAND_SIDEBAR_OPENED_X_OFFSET = 280
        const val TABLET_LAND_SIDEBAR_OPENED_X_OFFSET = 230
        const val LAND_Y_OFFSET = -80

        var autoLockDialog: AutoLockDialog? = null
        var openAutoLockJob: Job? = null
        var delayedAutoLockJob: Job? = null
    }

    override fun getTheme(): Int {
        return R.style.Theme_VAVideoConnect_Dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // DialogFragment runs onCreateDialog before onCreateView, so binding is already inflated
        // here.
        return binding.root
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflating through a ContextThemeWrapper applies the dialog theme from getTheme to the
        // layout.
        binding = AutoLockDialogBinding.inflate(LayoutInflater.from(ContextThemeWrapper(requireContext(), theme)))

        dialog = AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .create()

        dialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (isLandscape) {
                setupLayoutForLandscape()
            } else {
                setupLayoutForPortrait()
            }
            // Back presses and outside touches won't close the dialog, so one of the buttons or
            // the timer must end it.
            isCancelable = false
        }

        // A delay of zero locks the conference immediately.
        binding.nowBtn.setOnClickListener {
            (requireActivity() as ConferenceActivity).delayLockConference(0)
            dismiss()
        }

        binding.tenMinBtn.setOnClickListener {
            (requireActivity() as ConferenceActivity).delayLockConference(TEN_MIN)
            dismiss()
        }

        binding.dismissBtn.setOnClickListener {
            (requireActivity() as ConferenceActivity).delayLockConference(duration)
            dismiss()
        }

        // count down from five minutes, keeping track of the remaining time
        countDownTimer = object : CountDownTimer(FIVE_MIN, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                duration = millisUntilFinished
                binding.title.text = Html.fromHtml(
                    getString(R.string.auto_lock_dialog_title, millisUntilFinished.durationInMMSS()),
                    Html.FROM_HTML_MODE_LEGACY
                )
                // Ticks rarely land exactly on 60,000 ms, so a 500 ms window catches at most one
                // tick; a tick at 60,012 ms gives a difference of 12 and announces, while 59,012
                // ms gives 988 and does not.
                if (abs(millisUntilFinished - 60 * 1000L) < 500) {
                    binding.title.announceForAccessibility(
                        getString(
                            R.string.auto_lock_announcement,
                            "1 minute"
                        )
                    )
                }
            }

            // The isShowing check keeps a timer that finishes after the dialog was closed from
            // locking the conference.
            override fun onFinish() {
                // if it counts down to zero will lock the conference immediately
                if (dialog.isShowing) {
                    (requireActivity() as ConferenceActivity).delayLockConference(0)
                    dismiss()
                }
            }
        }.start()

        return dialog
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // when screen rotation occurs, move the dialog as configuration change
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupLayoutForLandscape()
        } else {
            setupLayoutForPortrait()
        }
    }

    /**
     * Closes both the fragment and the AlertDialog and stops the timer so no later tick or
     * onFinish acts.
     */
    override fun dismiss() {
        super.dismiss()
        dialog.dismiss()
        countDownTimer?.cancel()
    }

    override fun onDestroyView() {
        countDownTimer?.cancel()
        super.onDestroyView()
    }

    private fun setupLayoutForLandscape() {
        val params =
            binding.autoLockDialogContent.layoutParams as ConstraintLayout.LayoutParams
        // Clearing the start constraint while keeping end, top and bottom pins the content to the
        // end edge, centered vertically.
        params.startToStart = ConstraintLayout.LayoutParams.UNSET
        params.endToEnd = binding.autoLockDialog.id
        params.topToTop = binding.autoLockDialog.id
        params.bottomToBottom = binding.autoLockDialog.id
        binding.autoLockDialogContent.requestLayout()

        dialog.window?.let { window ->
            window.setGravity(Gravity.CENTER)
            val windowLayoutParams = window.attributes
            // Set first as the landscape default; a phone with the sidebar open replaces it below.
            windowLayoutParams.y = LAND_Y_OFFSET
            if (isSideBarOpened) {
                if (requireActivity().isTablet()) {
                    windowLayoutParams.x = TABLET_LAND_SIDEBAR_OPENED_X_OFFSET
                } else {
                    windowLayoutParams.y = PHONE_LAND_SIDEBAR_OPENED_Y_OFFSET
                    windowLayoutParams.x = PHONE_LAND_SIDEBAR_OPENED_X_OFFSET
                }
            }
            // Reassigning the attributes is what makes the window apply the new gravity and
            // offsets.
            window.attributes = windowLayoutParams
        }
    }

    private fun setupLayoutForPortrait() {
        val params =
            binding.autoLockDialogContent.layoutParams as ConstraintLayout.LayoutParams
        params.startToStart = binding.autoLockDialog.id
        params.endToEnd = binding.autoLockDialog.id
        params.topToTop = binding.autoLockDialog.id
        binding.autoLockDialogContent.requestLayout()

        dialog.window?.let { window ->
            window.setGravity(Gravity.TOP)
            val windowLayoutParams = window.attributes
            // Places the dialog from the top at half the video view's height, and resetting x
            // clears any landscape offset left after rotation.
            windowLayoutParams.y = (getVideoViewHeight() / 2).toInt()
            windowLayoutParams.x = 0
            window.attributes = windowLayoutParams
        }
    }
}
