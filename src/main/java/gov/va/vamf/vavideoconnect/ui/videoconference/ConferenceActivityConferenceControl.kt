package gov.va.vamf.vavideoconnect.ui.videoconference

import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import gov.va.vamf.vavideoconnect.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Setup the blur background option in the overflow menu.
 * Only enabled when the front camera is active.
 */
fun ConferenceActivity.setupBlurControl(blurBtn: Button, dismiss: () -> Unit) {
    // Blur is offered only with the front camera; otherwise the button stays disabled and grey.
    if (vm.useFrontCamera) {
        blurBtn.apply {
            isEnabled = true
            text = if (vm.bgBlured)
                getString(R.string.disable_blur_background)
            else
                getString(R.string.enable_blur_background)
            setOnClickListener {
                // The flag flips even when callService is null, since the call is skipped, not
                // awaited.
                vm.bgBlured = !vm.bgBlured
                this@setupBlurControl.callService?.blurBackground(vm.bgBlured)
                dismiss()
            }
        }
    } else {
        blurBtn.apply {
            isEnabled = false
            text = getString(R.string.enable_blur_background)
            setTextColor(ContextCompat.getColor(context, R.color.gray))
            contentDescription = getString(R.string.blur_not_available_description)
        }
    }
}

/**
 * After a delay of seven minutes, the AutoLockDialog is shown
 * unless the conference has already been locked.
 */
fun ConferenceActivity.initAutoLockDialog() {
    AutoLockDialog.openAutoLockJob = lifecycleScope.launch {
        // 7 * 60 * 1000 = 420000 ms. Tied to lifecycleScope, so it ends with the activity.
        delay(7 * 60 * 1000)
        if (!vm.conferenceLocked) {
            AutoLockDialog.autoLockDialog = AutoLockDialog(vm.inLandscape, vm.sidePanelOpen)
            AutoLockDialog.autoLockDialog?.show(
                supportFragmentManager,
                "TransferParticipantDialog"
            )
        }
    }
}

/**
 * Delay a configurable amount of time, and then lock the conference
 * unless it has already been locked.
 */
fun ConferenceActivity.delayLockConference(mi: Long) {
    // Stored so clearAutoLock can cancel it; mi is in milliseconds.
    AutoLockDialog.delayedAutoLockJob = lifecycleScope.launch {
        delay(mi)
        if (!vm.conferenceLocked) {
            // Empty success callback; a failure still opens the error dialog.
            lockConference(true) { }
        }
    }
}

/**
 * Locks the conference
 */
fun ConferenceActivity.lockConference(lock: Boolean, success: () -> Unit) {
    callService?.hostLockConference(lock) { result ->
        if (result) {
            vm.conferenceLocked = lock
            updateConferenceLockedIcon()
            success()
        } else {
            // State is unchanged on failure, so an unlocked conference reports a failed lock.
            val lockUnlock = if (!vm.conferenceLocked) {
                getString(R.string.pexip_event_lock_conference)
            } else {
                getString(R.string.pexip_event_unlock_conference)
            }

            val msg =
                getString(R.string.pexip_event_error_dialog_message, lockUnlock)
            openPexipApiErrorDialog(msg)
        }
    }
}

/**
 * Cancel any active AutoLockDialog or delay.
 */
fun ConferenceActivity.clearAutoLock() {
    // Each entry is nulled after cancelling, so repeated calls do nothing and new ones can be
    // stored.
    AutoLockDialog.autoLockDialog?.dismiss()
    AutoLockDialog.autoLockDialog = null

    AutoLockDialog.openAutoLockJob?.cancel()
    AutoLockDialog.openAutoLockJob = null

    AutoLockDialog.delayedAutoLockJob?.cancel()
    AutoLockDialog.delayedAutoLockJob = null
}

/**
 * Toggle conference lock state
 */
fun ConferenceActivity.toggleConferenceLock(success: () -> Unit) {
    val lock = !vm.conferenceLocked
    callService?.hostLockConference(lock) { result ->
        if (result) {
            // Set only after the server confirms, to the value that was requested (the room's
            // update event may have set it already).
            vm.conferenceLocked = lock
            updateConferenceLockedIcon()
            success()
        } else {
            val lockUnlock = if (!vm.conferenceLocked) {
                getString(R.string.pexip_event_lock_conference)
            } else {
                getString(R.string.pexip_event_unlock_conference)
            }

            val msg =
                getString(R.string.pexip_event_error_dialog_message, lockUnlock)
            openPexipApiErrorDialog(msg)
        }
    }
}
