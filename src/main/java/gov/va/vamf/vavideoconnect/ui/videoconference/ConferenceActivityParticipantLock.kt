package gov.va.vamf.vavideoconnect.ui.videoconference

import kotlinx.coroutines.delay

// Briefly toggles the lock of a locked conference, then toggles it back after 3 seconds
internal suspend fun ConferenceActivity.relockConference() {
    // Unlocked conferences stay unchanged; the second toggle restores the lock.
    if (!vm.conferenceLocked) return
    toggleConferenceLock(this) {}
    delay(3_000)
    toggleConferenceLock(this) {}
}
