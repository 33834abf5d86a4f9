package gov.va.vamf.vavideoconnect.ui.videoconference

import kotlinx.coroutines.delay

// Briefly toggles the lock of a locked conference, then toggles it back after 3 seconds
internal suspend fun ConferenceActivity.relockConference() {
    // Unlocked conferences stay unchanged; the second toggle restores the lock.
    if (!vm.conferenceLocked) return
    toggleConferenceLock {}
    delay(3_000)
    toggleConferenceLock {}
}

// Admits every participant waiting in the waiting room (IVR callers included, as the list shows them)
internal fun admitAllParticipants(activity: ConferenceActivity) {
    activity.vm.participantManager.participantsInWaitingRoom.forEach {
        activity.callService?.unlockParticipant(it.uuid)
    }
}
