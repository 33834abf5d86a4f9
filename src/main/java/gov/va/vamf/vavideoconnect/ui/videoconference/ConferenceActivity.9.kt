package gov.va.vamf.vavideoconnect.ui.videoconference

import android.Manifest
import android.animation.Animator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.CallServiceCallBacks
import gov.va.vamf.vavideoconnect.ui.silentsignal.SilentSignalInfoDialog
import gov.va.vamf.vavideoconnect.ui.silentsignal.SilentSignalStatusAlert
import gov.va.vamf.vavideoconnect.utils.isTablet
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint
class ConferenceActivity : Hilt_ConferenceActivity(), CallServiceCallBacks, CoroutineScope {

    private val permissionRequestLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { isGranted ->
        val denialMessage = "Permission to access %s is required to use Conference"

        fun popToastAndFinish(needed: String) {
            Toast.makeText(this, String.format(denialMessage, needed), Toast.LENGTH_LONG).show()
            finish()
        }

        fun popToastPermissionGranted(granted: String) {
            Toast.makeText(this,
                String.format("%s permission granted", granted), Toast.LENGTH_SHORT).show()
        }

        when {
            // Only the first permission key found in the result is handled, in the order camera,
            // audio, notifications.
            isGranted.containsKey(Manifest.permission.CAMERA) -> {
                when {
                    isGranted[Manifest.permission.CAMERA] == true -> popToastPermissionGranted("Camera")

                    else -> popToastAndFinish("Camera")
                }
            }

            isGranted.containsKey(Manifest.permission.RECORD_AUDIO) -> {
                when {
                    isGranted[Manifest.permission.RECORD_AUDIO] == true ->
                        popToastPermissionGranted("Record Audio")

                    else -> popToastAndFinish("Record Audio")
                }
            }

            // A denied notification permission shows nothing and does not finish the activity,
            // unlike camera and audio.
            isGranted.containsKey(Manifest.permission.POST_NOTIFICATIONS) -> {
                when {
                    isGranted[Manifest.permission.POST_NOTIFICATIONS] == true ->
                        popToastPermissionGranted("Notifications")
                }
            }
        }
    }

    /**
     * Every launch in this activity runs on the main thread under this one job, so cancelling the
     * job stops all of them together.
     */
    private var job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private var netWorkLossToast: Toast? = null
    private var isWiredMicrophoneDisconnected = false
    private var isWifiLostToastDisplayed: Boolean = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleIntents(intent)
        }
    }

    private fun setPressAndHoldListener() {
        // The undocked binding is nullable, so the touch listener may end up attached to nothing.
        val silentSignalGuestBinding = if (vm.isDocked) {
            binding.silentSignalGuest
        } else {
            binding.silentSignalGuestUndocked
        }

        // Remove old click listeners if present
        binding.silentSignalGuest.silentSignalButtonArea.setOnClickListener(null)

        binding.silentSignalGuestUndocked?.silentSignalButtonArea?.setOnClickListener(null)

        // One job is shared by the listener's DOWN and UP events, so UP can cancel the timer that
        // DOWN started.
        var pressAndHoldJob: Job? = null

        silentSignalGuestBinding?.silentSignalButtonArea?.setOnTouchListener { view, event ->
            when (event.action and MotionEvent.ACTION_MASK){
                MotionEvent.ACTION_DOWN -> {
                    view.isPressed = true
                    pressAndHoldJob = launch {
                        // The dialog opens only if the finger stays down for the full threshold,
                        // because ACTION_UP cancels this job before it runs.
                        delay(PRESS_AND_HOLD_THRESHOLD_MILLIS)
                        showSignalInfoDialog()
                    }
                }
                MotionEvent.ACTION_UP -> {
                    view.isPressed = false
                    pressAndHoldJob?.apply {
                        if (isActive) {
                            cancel()
                        }
                    }
                }
            }

            // Consuming every event keeps the gesture coming to this view; returning false on
            // ACTION_DOWN would stop ACTION_UP from arriving.
            true
        }
    }

    internal fun enableGuestSignal() {
        // The flag is updated only when the send succeeds, so after a network error it keeps its
        // previous value.
        vm.guestSendSilentSignal(CallService.participantUuid, false) { success ->
            if (success) {
                showSignalDeactivated()
                vm.guestSignalSent = false
            } else {
                showSignalNetworkErrorAlert()
            }
        }
    }

    internal fun disableGuestSignal() {
        vm.guestSendSilentSignal(CallService.participantUuid, true) { success ->
            if (success) {
                showSignalSentAlert()
                vm.guestSignalSent = true
            } else {
                showSignalNetworkErrorAlert()
            }
        }
    }

    private fun showSignalInfoDialog() {
        // Dialogs are shown through the main dispatcher, so a callback on any thread can request
        // one.
        launch(Dispatchers.Main) {
            SilentSignalInfoDialog().show(supportFragmentManager, TAG)
        }
    }

    private fun showAlert(title: String, body: String) {
        launch(Dispatchers.Main) {
            SilentSignalStatusAlert(
                alertTitle = title,
                alertBody = body
            ).show(
                supportFragmentManager,
                TAG
            )
        }
    }

    private fun showSignalSentAlert() = showAlert(
        title = getString(R.string.guest_activation_alert_title),
        body = getString(R.string.guest_activation_alert_body),
    )

    private fun showSignalDeactivated() = showAlert(
        title = getString(R.string.guest_deactivation_alert_title),
        body = getString(R.string.guest_deactivation_alert_body),
        )

    private fun showSignalNetworkErrorAlert() = showAlert(
        title = "Network Error",
        body = "Failed to send.",
    )

    private fun updateSidePanel() {
        val hideShowSidePanelBtn = binding.hideShowSidePanelBtn
        val sidePanel = binding.sidePanel

        if (vm.sidePanelOpen) {
            showSidePanel(sidePanel, hideShowSidePanelBtn, activity = this)
        } else {
            // During an orientation change the panel is hidden at once and the icons are reset on
            // the next main-thread turn; otherwise it slides out.
            if (vm.orientationUpdating) {
                hideSidePanel(sidePanel, hideShowSidePanelBtn, activity = this)
                launch(Dispatchers.Main) {
                    /**
                     * Initialize raised hand and missed chats
                     */
                    initRaisedHandAndMissedChats()
                }
            } else if(!vm.orientationUpdating) {
                hideSidePanelWithAnimation(hideShowSidePanelBtn, activity = this, sidePanel)
            }
        }
    }

    /*
      * Update the stop share button, anything to do with the stop share button goes here.
     */
    private fun updateStopShareButton() {
        // Hosts alone can see the button, and the layout is not changed for non-hosts.
        if (!vm.isHost) {
            binding.stopShareBtn.visibility = View.INVISIBLE
            return
        }

        if (vm.isPresenting)
            binding.stopShareBtn.visibility = View.VISIBLE
        else
            binding.stopShareBtn.visibility = View.INVISIBLE

        val constraintLayoutParams =
            binding.stopShareBtn.layoutParams as
                    ConstraintLayout.LayoutParams
        // Phones in landscape with the panel open get fixed pixel margins and padding that are not
        // scaled by density.
        if (vm.inLandscape && vm.sidePanelOpen && !isTablet()) {
            constraintLayoutParams.topMargin = 16   // in pixels
            constraintLayoutParams.rightMargin = 5
            binding.stopShareBtn.setPadding(2,10,2,10)
        } else {
            constraintLayoutParams.topMargin = vm.stopShareBtnTopMargin
            constraintLayoutParams.rightMargin = vm.stopShareBtnRightMargin
            binding.stopShareBtn.setPadding(
                vm.stopShareBtnPadding,
                vm.stopShareBtnPadding,
                vm.stopShareBtnPadding,
                vm.stopShareBtnPadding)
        }
        // Assigning the params again makes the view lay out with the new margins.
        binding.stopShareBtn.layoutParams = constraintLayoutParams
    }

    private fun hasNewMessages() : Boolean {
        return vm.participantManager.hasUnreadMessage() || vm.hasNewGroupChatMessage
    }

    private fun isChatClosed() : Boolean {
        return (vm.inLandscape && !vm.sidePanelOpen)
    }

    private fun shouldShowChatNotificationIcon() : Boolean {
        return hasNewMessages() && isChatClosed()
    }

    private fun showChatNotificationIcon() {
        binding.missedChatsIcon?.visibility = View.VISIBLE
    }

    private fun resetChatNotificationIcon() {
        vm.hasNewGroupChatMessage = false
        vm.hasNewDirectChatMessage = false
        vm.missedChats.value = 0
        binding.missedChatsIcon?.visibility = View.GONE
    }

    private fun onChatMessageReceived(isDirect: Boolean, uuid: String) {
        // While chat is open the flags are left unchanged, and the icon check below then fails.
        if (isChatClosed()) {
            if (isDirect) {
                val activeUserUuuid = directChatViewModal.activeUser
                // A direct message is flagged only when its sender is not the active chat and that
                // conversation holds more than one message; with one message, or none, it is not
                // flagged.
                this.vm.hasNewDirectChatMessage = (
                        !(activeUserUuuid != null && activeUserUuuid == uuid) &&
                                (directChatViewModal.getMessages(uuid)?.size ?: 0) > 1)
            } else {
                vm.hasNewGroupChatMessage = true
            }
        }

        if (shouldShowChatNotificationIcon()) {
            showChatNotificationIcon()
        }
    }

    /**
     * Hide the raised hand icons and reset the chat notification icon
     */
    internal fun resetRaisedHandAndMissedChats() {
        this.binding.mainRaisedHandIcon?.visibility = View.GONE
        this.binding.mainRaisedHandOnlyIcon?.visibility = View.GONE
        this.resetChatNotificationIcon()
    }

    /**
     * Initialize the raised hand and missed chats icons
     */
    internal fun initRaisedHandAndMissedChats() {
        this.binding.missedChatsIcon?.visibility = View.GONE
        this.vm.missedChats.value = 0
        this.binding.mainRaisedHandIcon?.visibility = View.GONE
        // Any raised hand shows the hand-only icon, since missed chats were just cleared to zero.
        if (this.vm.participantsWithHandRaised.count() > 0) {
            this.binding.mainRaisedHandOnlyIcon?.visibility = View.VISIBLE // To show raised hand
        } else {
            this.binding.mainRaisedHandOnlyIcon?.visibility = View.GONE
        }
    }

    /**
     * Observe the count of missing chats and raised hands and show scaffolding in real time
     */
    private fun observeRaisedHandAndMissingChats() {
        this.vm.handRaisedLiveFlag.observe(this) { handRaisedFlag ->
            when {
                // In portrait, or with the panel open, the icons stay as they are.
                !this@ConferenceActivity.vm.inLandscape || this@ConferenceActivity.vm.sidePanelOpen -> {
                    // Do not change anything, these icons should not be displayed
                }
                this@ConferenceActivity.vm.inLandscape && !this@ConferenceActivity.vm.sidePanelOpen -> {
                    if (handRaisedFlag) {
                        // This throws if missedChats holds null; the init and reset methods set it
                        // to 0. When chats are missed, the combined hand-and-chat icon replaces
                        // the hand-only one.
                        if (this@ConferenceActivity.vm.missedChats.value!! > 0) {
                            this.binding.mainRaisedHandIcon?.visibility = View.VISIBLE
                            this.binding.mainRaisedHandOnlyIcon?.visibility = View.GONE
                        } else {
                            this.binding.mainRaisedHandOnlyIcon?.visibility = View.VISIBLE
                            this.binding.mainRaisedHandIcon?.visibility = View.GONE
                        }
                    } else {
                        this.binding.mainRaisedHandIcon?.visibility = View.GONE
                        this.binding.mainRaisedHandOnlyIcon?.visibility = View.GONE
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "ConferenceActivity"
    }
}

private fun hideSidePanel(
    sidePanel: RelativeLayout?,
    hideShowSidePanelBtn: ImageView?,
    activity: ConferenceActivity
) {
    sidePanel?.visibility = View.GONE
    hideShowSidePanelBtn?.setImageResource(R.drawable.ic_baseline_arrow_forward_ios_24)
    hideShowSidePanelBtn?.contentDescription = activity.getString(R.string.show_side_panel)
}

private fun showSidePanel(sidePanel: RelativeLayout?, hideShowSidePanelBtn: ImageView?, activity: ConferenceActivity) {
    sidePanel?.visibility = View.VISIBLE
    // The panel starts transparent and fades in to full opacity; missed chats are cleared only
    // once it is fully shown.
    sidePanel?.alpha = 0f
    hideShowSidePanelBtn?.setImageResource(R.drawable.ic_baseline_arrow_back_ios_24)
    hideShowSidePanelBtn?.contentDescription = activity.getString(R.string.hide_side_panel)
    sidePanel?.animate()?.apply {
        translationX(0f)
        alpha(1f)
        // This listener stays on the view's animator until replaced, and each show or hide call
        // replaces it.
        setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {

            }

            override fun onAnimationEnd(animator: Animator) {
                activity.resetRaisedHandAndMissedChats()
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        })
    }
}

private fun hideSidePanelWithAnimation(
    hideShowSidePanelBtn: ImageView?,
    activity: ConferenceActivity,
    sidePanel: RelativeLayout?
) {
    hideShowSidePanelBtn?.announceForAccessibility(activity.getString(R.string.side_panel_hidden))
    /**
     * animate the side panel, when possible
     */
    sidePanel?.animate()?.apply {
        // The panel slides left by its own width; if it has not been laid out, the width is 0 and
        // it only fades.
        translationX(-sidePanel.width.toFloat())
        alpha(0f)
        setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
                // The panel is made gone only after the slide ends, so the animation stays
                // visible.
                hideSidePanel(sidePanel, hideShowSidePanelBtn, activity)
                activity.initRaisedHandAndMissedChats()
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }
        })
    }
}
