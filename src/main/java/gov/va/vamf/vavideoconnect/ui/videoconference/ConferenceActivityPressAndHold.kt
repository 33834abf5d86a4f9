package gov.va.vamf.vavideoconnect.ui.videoconference

import kotlinx.coroutines.delay

/**
 * Suspends only on the clearing path; enabling returns without delay.
 */
internal suspend fun ConferenceActivity.holdGuestSignal() {
    if (vm.isGuestSignalSent) {
        enableGuestSignal()
    } else {
        // Keep the signal shown for 1.5 seconds before clearing it
        delay(1500L)
        disableGuestSignal()
    }
}
