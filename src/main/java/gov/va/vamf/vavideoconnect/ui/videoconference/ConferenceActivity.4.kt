package gov.va.vamf.vavideoconnect.ui.videoconference

import android.content.res.Configuration
import android.os.Bundle
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import androidx.fragment.app.FragmentManager
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.CallServiceCallBacks
import gov.va.vamf.vavideoconnect.ui.versionawareness.VersionAwarenessFragment
import gov.va.vamf.vavideoconnect.utils.CameraUtil
import gov.va.vamf.vavideoconnect.utils.focus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer

@AndroidEntryPoint
class ConferenceActivity : Hilt_ConferenceActivity(), CallServiceCallBacks, CoroutineScope {

    companion object {
        const val FRAGMENT_TAG = "VersionAwarenessFragment"
    }

    private val fm: FragmentManager = supportFragmentManager
    private var bluetoothDelegate: ConferenceBluetoothDelegate? = null
    private lateinit var localView: SurfaceViewRenderer
    private var callService: CallService? = null

    /**
     * Brief time delay before restoring the local video view's visibility.
     */
    private fun restoreLocalView(visibility: Int) {
        // The delay runs on the activity's own coroutine scope, so if that scope is cancelled
        // first the visibility is never restored.
        launch {
            delay(50)
            localView.setVisibility(visibility)
        }
    }

    private fun removeFragments() {
        val fragment = fm.findFragmentByTag(FRAGMENT_TAG)
        if (fragment != null) {
            val transaction = fm.beginTransaction()
            transaction.remove(fragment)
            // commitNow runs the removal synchronously, so the fragment is gone before this
            // returns and a following addFragments cannot find a stale tag match.
            transaction.commitNow()
        }
    }

    private fun addFragments() {
        // Fragment transactions must run on the main thread, so the add is dispatched there even
        // if called from a background callback.
        launch(Dispatchers.Main) {
            val transaction = fm.beginTransaction()
            transaction.setReorderingAllowed(true)
            transaction.add(
                R.id.versionAwarenessFragment,
                VersionAwarenessFragment(),
                FRAGMENT_TAG
            )
            // Allows the add after onSaveInstanceState without throwing, at the cost of the add
            // being lost if state is later restored.
            transaction.commitAllowingStateLoss()
        }
    }

    private fun observeInActiveLiveData() {
        vm.inActiveLiveData().observe(this) {
            // The bar only fades out while inactive with accessibility off; with accessibility on
            // it always stays shown.
            if (it && vm.isAccessibilityEnabled.not()) {
                animateHideConferenceBar()
            } else {
                animateShowConferenceBar()
            }
        }
    }

    private fun animateShowConferenceBar() {
        binding.callToolbar.wrapper.animate()
            .alpha(1f)
            .setDuration(100)
            .withEndAction {
                binding.callToolbar.wrapper.clearAnimation()
                binding.callToolbar.wrapper.visibility = VISIBLE
            }

        // The undocked signal layout only gets its alpha back here; updateSilentSignalButton
        // decides its visibility for the current configuration.
        binding.signalButtonLayoutUndocked?.let { layout ->
            layout.animate()
                .alpha(1f)
                .setDuration(100)
                .withEndAction {
                    layout.clearAnimation()

                    updateSilentSignalButton(layout.resources.configuration)
                }
        }
    }

    private fun animateHideConferenceBar() {
        binding.callToolbar.wrapper.animate()
            .alpha(0f)
            .setDuration(1000)
            .withEndAction {
                binding.callToolbar.wrapper.clearAnimation()
                // In landscape the faded bar is removed from layout; in portrait it stays VISIBLE
                // at alpha 0 and keeps its space.
                binding.callToolbar.wrapper.visibility =
                    if (binding.callToolbar.wrapper.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) GONE else VISIBLE
            }

        binding.signalButtonLayoutUndocked?.let {
            it.animate()
                .alpha(0f)
                .setDuration(1000)
                .withEndAction {
                    it.clearAnimation()
                    it.visibility = GONE
                }
        }
    }

    private fun callControlToolbarListeners() {

        binding.callToolbar.toggleMicBtn.setOnClickListener {
            vm.micMuted = vm.micMuted.not()
            callService?.muteAudioOrVideo("audio", vm.micMuted)
            updateMicBtn()
        }

        binding.callToolbar.toggleVideoBtn.setOnClickListener {
            vm.videoMuted = vm.videoMuted.not()
            callService?.muteAudioOrVideo("video", vm.videoMuted)
            updateVideoBtn()
        }

        binding.callToolbar.toggleCameraBtn.setOnClickListener {
            // The camera flag flips only after the switch succeeds; a missing service counts as
            // failure and leaves state unchanged.
            val success = callService?.switchCamera(vm.useFrontCamera.not()) ?: false
            if (success) {
                vm.useFrontCamera = vm.useFrontCamera.not()
                updateCameraBtn()
                // Blur is only applied on the front camera. vm.bgBlured stays true on the back
                // camera, so switching back turns blur on again.
                if (vm.bgBlured) {
                    if (vm.useFrontCamera.not()) {
                        callService?.blurBackground(false)
                    } else {
                        callService?.blurBackground(true)
                    }
                }

                // Devices without a flashlight never show or update the flashlight button.
                if (CameraUtil.hasFlashlight(applicationContext)) {
                    updateFlashlightBtn()
                }
            }
        }

        binding.callToolbar.moreControlBtn.setOnClickListener {
            if (vm.isHost) {
                HostControlsDialog().show(fm, "HostControlsDialog")
            } else {
                // The bundle keys come from string resources, so whatever reads these arguments
                // must use the same resource keys.
                GuestActionsDialog().apply {

                    arguments = Bundle().apply {
                        putBoolean(
                            this@ConferenceActivity.getString(R.string.is_cc_available_key),
                            this@ConferenceActivity.vm.isLiveCaptionsAvailable
                        )
                        putBoolean(
                            this@ConferenceActivity.getString(R.string.is_cc_enabled_key),
                            this@ConferenceActivity.vm.isLiveCaptionsEnabled
                        )
                    }

                    show(fm, "GuestActionsDialog")
                }
            }
        }

        binding.callToolbar.hangupBtn.setOnClickListener {
            // Disabled at once so repeated taps cannot start a second disconnect.
            binding.callToolbar.hangupBtn.isEnabled = false

            // A host with signal enabled disconnects straight away; everyone else confirms through
            // the dialog first.
            if (vm.isHost && vm.signalEnabled) {
                binding.disconnectInProgress.visibility = VISIBLE
                launch { hangupDisconnect(this@ConferenceActivity) }
            } else {
                openDisconnectDialog(binding.callToolbar.hangupBtn)
            }
        }

        binding.hideShowSelfView.setOnClickListener {
            vm.selfViewHidden = vm.selfViewHidden.not()
            updateHideShowSelfViewBtn()
        }

        binding.hideShowPeripheralStack.setOnClickListener {
            vm.peripheralsMinimized = vm.peripheralsMinimized.not()
            updateHideShowPeripheralStackBtn()
            binding.hideShowPeripheralStack.focus()
        }

        binding.callToolbar.toggleRaiseHandBtn.setOnClickListener {

            if (vm.isStarted) {
                // Requests the opposite of the current hand state; vm.handRaised is not changed
                // here.
                callService?.buzz(
                    CallService.participantUuid,
                    vm.handRaised.not()
                ) { success ->
                    if (!success) {
                        // The failed request was the opposite of vm.handRaised, so an unraised
                        // hand means raising failed.
                        val action =
                            if (!vm.handRaised) getString(R.string.pexip_event_raise_hand) else getString(
                                R.string.pexip_event_lower_hand
                            )
                        val message = getString(R.string.pexip_event_error_dialog_message, action)
                        openPexipApiErrorDialog(message)
                    }
                }
            }
        }
    }

    private fun updateMicBtn() {
        with(binding.callToolbar.toggleMicBtn) {
            if (vm.micMuted) {
                setImageResource(R.drawable.ic_baseline_mic_off_24)
                contentDescription = getString(R.string.microphone_unmute)
                tag = R.drawable.ic_baseline_mic_off_24
            } else {
                setImageResource(R.drawable.ic_baseline_mic_24)
                contentDescription = getString(R.string.microphone_mute)
                tag = R.drawable.ic_baseline_mic_24
            }
        }
    }

    private fun updateVideoBtn() {
        with(binding.callToolbar.toggleVideoBtn) {
            if (vm.videoMuted) {
                setImageResource(R.drawable.ic_baseline_videocam_off_24)
                contentDescription = getString(R.string.video_enable)
                tag = R.drawable.ic_baseline_videocam_off_24
            } else {
                setImageResource(R.drawable.ic_baseline_videocam_24)
                contentDescription = getString(R.string.video_disable)
                tag = R.drawable.ic_baseline_videocam_24
            }
        }
    }

    private fun updateCameraBtn() {
        binding.callToolbar.toggleCameraBtn.apply {
            contentDescription = if (vm.useFrontCamera) {
                getString(R.string.switch_to_back_camera)
            } else {
                getString(R.string.switch_to_front_camera)
            }
        }
    }

    private fun updateFlashlightBtn() {
        with(binding.flashlightBtn) {
            // The front camera has no flashlight, so the button is hidden and the flag is reset.
            // Switching back to the rear camera starts with it off.
            if (vm.useFrontCamera) {
                visibility = GONE
                vm.flashlightOn = false
            } else {
                visibility = VISIBLE

                if (vm.flashlightOn) {
                    setImageResource(R.drawable.ic_flashlight)
                    contentDescription = getString(R.string.flashlight_button)
                    tag = R.drawable.ic_flashlight
                } else {
                    setImageResource(R.drawable.ic_off_flashlight)
                    contentDescription = getString(R.string.flashlight_off_button)
                    tag = R.drawable.ic_off_flashlight
                }
            }
        }
    }

    private fun setFlashlightBtnClickListener() {
        updateFlashlightBtn()
        binding.flashlightBtn.setOnClickListener {
            vm.flashlightOn = vm.flashlightOn.not()

            val success = callService?.turnOnFlashlight(vm.flashlightOn) ?: false
            if (success) {
                updateFlashlightBtn()
            }
        }
    }

    fun updateConferenceLockedIcon() {
        // INVISIBLE rather than GONE keeps the icon's space, so neighbouring views do not shift
        // when the lock changes.
        binding.conferenceLockedIcon.visibility = if (vm.conferenceLocked) VISIBLE else INVISIBLE
    }


    private fun updateHideShowPeripheralStackBtn() {

        with(binding.hideShowPeripheralStack) {
            bluetoothDelegate?.updateLayout()
            if (vm.peripheralsMinimized) {
                setImageResource(R.drawable.ic_baseline_open_in_full_24)
                contentDescription = getString(R.string.bluetooth_show_peripherals)

                // Skips the spoken announcement while the layout is rebuilt for a rotation, so
                // only real toggles are announced.
                if (!vm.orientationUpdating) {
                    announceForAccessibility(getString(R.string.bluetooth_peripherals_hidden))
                }
            } else {
                setImageResource(R.drawable.ic_baseline_close_fullscreen_24)
                contentDescription = getString(R.string.bluetooth_hide_peripherals)

                if (!vm.orientationUpdating) {
                    announceForAccessibility(getString(R.string.bluetooth_peripherals_shown))
                }
            }

        }
    }


}
