package gov.va.vamf.vavideoconnect.ui.videoconference

import android.content.IntentFilter
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.asLiveData
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.model.SilentSignal
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.CallServiceCallBacks
import gov.va.vamf.vavideoconnect.services.videoconference.ZoomImageView
import gov.va.vamf.vavideoconnect.ui.silentsignal.SilentSignalDismissDialog
import gov.va.vamf.vavideoconnect.utils.update
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer

/**
 * Conference screen. Handles the presentation and remote video layouts, the VA Cares host
 * alert and silent signals, phone call monitoring, accessibility state, and the dialogs
 * shown during a conference.
 */
@AndroidEntryPoint
class ConferenceActivity : Hilt_ConferenceActivity(), CallServiceCallBacks,
    CoroutineScope by MainScope() {

    private lateinit var remoteView: SurfaceViewRenderer
    lateinit var presentationView: ImageView
    lateinit var presentationZoomView: ZoomImageView
    private lateinit var localView: SurfaceViewRenderer

    private val fm = supportFragmentManager

    fun setupPresentationView() {
        presentationView.run {
            alpha = 0.5f

            binding.presentationViewLayout.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_YES

            // A view can have only one parent, and addView throws if it still has one, so the view
            // is detached from any earlier container first.
            if (parent != null) {
                (parent as ViewGroup).removeView(this)
            }
            binding.presentationViewLayout.addView(this)
            binding.presentationViewLayout.setOnClickListener {
                vm.isPresentationViewSwapped = !vm.isPresentationViewSwapped
                swapPresentationAndRemoteViews()
                binding.presentationViewLayout.announceForAccessibility(
                    getString(R.string.presentation_views_swapped)
                )
            }

            (layoutParams as LinearLayout.LayoutParams)
                .apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                    // Assigning the changed params back makes the view pick up the full-size
                    // layout; changing the object alone does not cause a new layout.
                    layoutParams = this
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
        }
    }

    private fun removePresentationView() {
        binding.presentationViewLayout.removeAllViews()
        binding.presentationViewLayout.setOnClickListener(null)
        binding.presentationViewLayout.announceForAccessibility(
            getString(R.string.presentation_ended)
        )
        // Screen readers skip the now-empty layout.
        binding.presentationViewLayout.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun resetPresentationAndRemoteViews() {
        binding.presentationViewLayout.removeAllViews()
        binding.remoteViewLayout.removeAllViews()
    }

    private fun swapPresentationAndRemoteViews() {
        // Both containers are emptied first so that neither remoteView nor a presentation view
        // still has a parent when it is added again.
        resetPresentationAndRemoteViews()
        setRemoteViewLayoutDimensionRatio()

        if (vm.isPresentationViewSwapped) {
            binding.remoteViewLayout.addView(presentationZoomView)
            presentationZoomView.fillLayout()
            presentationZoomView.fitToScreen()
            binding.presentationViewLayout.addView(remoteView)
        } else {
            // This restores the same half-transparent look that setupPresentationView gives the
            // presentation view when it is not swapped.
            presentationView.alpha = 0.5f
            binding.remoteViewLayout.addView(remoteView)
            binding.presentationViewLayout.addView(presentationView)
        }

        // Reset the localView so the localView is always on top
        binding.localViewLayout.run {
            removeView(localView)
            addView(localView)
        }
    }

    private fun setRemoteViewLayoutDimensionRatio() {
        (binding.remoteViewLayout.layoutParams as ConstraintLayout.LayoutParams)
            .apply {
                dimensionRatio =
                    if (vm.inLandscape && vm.isPresentationViewSwapped) {
                        // A null ratio in landscape lets the swapped presentation use the whole
                        // container; every other case keeps a 16:9 box.
                        null
                    } else {
                        "16:9"
                    }
                binding.remoteViewLayout.layoutParams = this
            }
        binding.remoteViewLayout.requestLayout()
    }

    private fun listenForPhonecalls(listen: Boolean) {
        if (listen) {
            IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED).also {
                // Registration happens only when listen is true. Passing false changes nothing
                // here.
                registerReceiver(phoneCallMonitor, it)
            }
        }
    }

    private fun setVACaresListener() {
        if (vm.signalEnabled) {

            // VA.CARES button
            //
            // Clicking on the VA.CARES logo shows the silent signal dialog.
            val bundle = Bundle().apply {
                putString(
                    getString(R.string.ecrc_number_key),
                    vm.ecrcNumber
                )
            }

            // The bundle is built once, when the listener is set. Every dialog opened by a click
            // gets the ecrcNumber read at that time.
            binding.vaCaresHostAlert.setOnClickListener {
                SilentSignalDialog().apply {
                    arguments = bundle
                    // This uses the same tag as showHostSignalActivationModal, so both paths open
                    // the same dialog.
                    show(fm, SILENT_SIGNAL_FRAGMENT_TAG)
                }
            }

            // Handle polling for silent signals from the server. The VA.CARES logo is shown
            // while a silent signal is active.

            // Show the current state
            binding.vaCaresHostAlert.visibility =
                if (vm.isSilentSignalActive) View.VISIBLE else View.INVISIBLE

            // Start polling only if it has not been started yet, to avoid getting 2 instances.
            if (!vm.pullSilentSignalStarted) {
                // This is passed as a function so the connection state is read each time it is
                // called, rather than captured once here.
                val isConnected = {
                    CallService.isConnected()
                }
                vm.pullSilentSignals(
                    CallService.getParticipantUuid(),
                    vm.signalInterval,
                    isConnected
                )
                    .asLiveData(context = Dispatchers.Main)
                    .observe(this) {
                        binding.vaCaresHostAlert.visibility =
                            if (isSilentSignalsActive(it)) View.VISIBLE else View.INVISIBLE
                        // Polling has no pending work, so the callback is empty. An activation
                        // simply shows its modal.
                        verifySilentSignals(it) {}
                    }
                vm.pullSilentSignalStarted = true
            }
        }
    }

    private fun activateHostSignalLogo() {
        vm.isSilentSignalActive = true

        // isVisible true sets VISIBLE, while false sets GONE. That differs from the INVISIBLE used
        // by the polling observer.
        binding.vaCaresHostAlert.isVisible = true
        binding.vaCaresHostAlert.announceForAccessibility(
            getString(R.string.silent_signal_received)
        )
    }

    private fun deactivateHostSignalLogo() {
        vm.isSilentSignalActive = false

        binding.vaCaresHostAlert.announceForAccessibility(
            getString(R.string.silent_signal_deactivated)
        )
        binding.vaCaresHostAlert.isVisible = false
    }

    private fun showHostSignalActivationModal() {
        SilentSignalDialog().show(
            fm,
            SILENT_SIGNAL_FRAGMENT_TAG
        )
    }

    private fun showHostSignalDeactivationModal() {
        SilentSignalDismissDialog().show(
            fm,
            SILENT_SIGNAL_DISMISS_FRAGMENT_TAG
        )
    }

    fun verifySilentSignals(silentSignals: List<SilentSignal>, callback: () -> Unit) {
        val silentSignalsChange = vm.silentSignalHost.update(silentSignals)

        // See whether the silent signal state has changed. That would indicate
        // the UI should be changed.
        if (silentSignalsChange.isActive != vm.isSilentSignalActive) {
            if (silentSignalsChange.isActive) {
                activateHostSignalLogo()
            } else {
                deactivateHostSignalLogo()
            }
        }

        // See whether a silent signal was activated or deactivated, and show the
        // matching modal.
        if (silentSignalsChange.hasActivation) {
            showHostSignalActivationModal()
        }

        // This is not exclusive with the activation check, so one update can show both modals.
        if (silentSignalsChange.hasDeactivation) {
            showHostSignalDeactivationModal()
        }

        // The participant manager is only refreshed when something was activated or deactivated. A
        // poll with no change leaves it as it is.
        if (silentSignalsChange.hasActivation || silentSignalsChange.hasDeactivation) {
            for (silentSignal in silentSignals) {
                vm.participantManager.updateSilentSignal(silentSignal)
            }
        }

        // If the user must decide whether to participate in the silent signal,
        // simply do not do anything and wait for the user to make a selection.
        // The call back contains work that must to be done, but should not be
        // done while the user must make a selection.

        if (!silentSignalsChange.hasActivation) {
            callback()
        }
    }

    /**
     * Returns true if any active silent signals exist.
     *
     * @param silentSignals The list of silent signals to examine.
     * @return True if at least one silent signal is active.  False otherwise.
     */
    private fun isSilentSignalsActive(silentSignals: List<SilentSignal>): Boolean {
        // An empty list gives false, so the logo is hidden when no signals are returned.
        return silentSignals.any {
            it.silentSignal
        }
    }

    fun onDisconnectAll(callback: () -> Unit) {
        // Show the disconnect background while waiting 500ms to check for a silent signal stop
        binding.disconnectBg.isVisible = true
        // MainScope runs on the main thread, so the views can be changed after the delay and the
        // request.
        launch {
            delay(500)
            val silentSignals =
                vm.retrieveSilentSignals(CallService.getParticipantUuid())
            binding.disconnectBg.isVisible = false
            // A null result skips the check and runs the callback at once. A list goes through
            // verifySilentSignals, which holds the callback back while an activation waits for the
            // user.
            silentSignals?.let {
                verifySilentSignals(it, callback)
            } ?: callback()
        }
    }

    private fun checkNumberOfParticipantsForAccessibility() {
        if (vm.isHost) {
            binding.remoteViewLayout.apply {
                // Only hosts get this. With a size of 1 or less, the remote area gets a
                // description for screen readers. Otherwise it is hidden from them.
                if (vm.participantManager.size > 1) {
                    contentDescription = null
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                } else {
                    contentDescription = getString(R.string.no_participants_accessibility)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                }
            }
        }
    }

    private fun openMustEnableCameraMicrophoneDialog(final: Boolean, callback: () -> Unit) {
        GenericDialog().apply {
            setCallbacks(DialogDismissCallbacks(callback))
            // final picks which flag is set and which tag the dialog is shown under.
            if (final) {
                setMustEnableCameraMicrophoneFinalDialog(true)
                show(supportFragmentManager, TAG_MUST_ENABLE_CAMERA_MICROPHONE_FINAL_DIALOG)
            } else {
                setMustEnableCameraMicrophoneDialog(true)
                show(supportFragmentManager, TAG_MUST_ENABLE_CAMERA_MICROPHONE_DIALOG)
            }
        }
    }

    fun onLayout(layout: String) {
        if (vm.configService.hideSelfView(layout)) {
            // The button is updated only when the hidden state actually changes, not on every
            // layout event.
            if (!vm.selfViewHidden) {
                vm.selfViewHidden = true
                updateHideShowSelfViewBtn()
            }
        } else {
            if (vm.selfViewHidden) {
                vm.selfViewHidden = false
                updateHideShowSelfViewBtn()
            }
        }
    }

    private fun getHost(): String {
        // A missing extra becomes the string "null" through toString(), so a String is always
        // passed.
        return CallService.getHost(
            intent.getStringExtra(
                getString(R.string.vmr_history_conference_key)
            ).toString()
        )
    }

    /**
     * Display an error dialog for a Pexip API error.
     * @param eventMessage The message to display on the modal.
     */
    fun openPexipApiErrorDialog(eventMessage: String) {
        GenericDialog().apply {
            title = getString(R.string.pexip_event_error_dialog_title)
            content = eventMessage
            positiveButton = getString(R.string.pexip_event_error_dialog_ok)
        }.show(fm, CONFERENCE_ERROR_DIALOG_FRAGMENT_TAG)
    }

    private fun monitorAccessibility() {
        val am = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager

        vm.isAccessibilityEnabled = am.isEnabled

        // The current state is applied once here, because the listener below fires only on later
        // changes.
        showMissingButtons()

        val accessibilityStateChangeListener =
            AccessibilityManager.AccessibilityStateChangeListener { enabled ->
                vm.isAccessibilityEnabled = enabled
                setSignalListener()
                showMissingButtons()
            }
        am.addAccessibilityStateChangeListener(accessibilityStateChangeListener)
    }

    private fun showMissingButtons() {
        // The conference bar is shown or hidden only in landscape, and only to follow the
        // accessibility setting. In portrait it is left untouched.
        if (vm.inLandscape) {
            if (vm.isAccessibilityEnabled) {
                animateShowConferenceBar()
            } else {
                animateHideConferenceBar()
            }
        }
    }

    companion object {
        private const val CONFERENCE_ERROR_DIALOG_FRAGMENT_TAG = "ConferenceErrorDialog"
        private const val SILENT_SIGNAL_FRAGMENT_TAG = "SilentSignalDialog"
        private const val SILENT_SIGNAL_DISMISS_FRAGMENT_TAG = "SilentSignalDismissDialog"

        private const val TAG_MUST_ENABLE_CAMERA_MICROPHONE_DIALOG =
            "MustEnableCameraMicrophoneDialog"

        private const val TAG_MUST_ENABLE_CAMERA_MICROPHONE_FINAL_DIALOG =
            "MustEnableCameraMicrophoneFinalDialog"
    }

    // phone call monitor
    private val phoneCallMonitor = PhoneCallMonitor()
}
