package gov.va.vamf.vavideoconnect.ui.videoconference

import gov.va.vamf.vavideoconnect.data.model.SilentSignal

import timber.log.Timber

/**
 *  Send the flag of the guests to the host.
 *
 *  @param uuid - the session of the veteran
 *  @param signal - the flag of the video conference for hosts by guests, true with flag
 *  @param model - view Model
 *  @param status - called with true when the signal was sent successfully, false otherwise.
 */
suspend fun sendGuestSilentSignal(
    uuid: String,
    signal: Boolean,
    model: ConferenceActivityViewModel,
    status: (Boolean) -> Unit
) {
    // Stays false unless a 2xx response arrives, so a failure and an exception look the same to
    // the caller.
    var success = false
    val silentSignal = SilentSignal(uuid, signal)

    try {
        val response =
            model.vsisService.sendSilentSignal(model.conferenceSessionInfo(uuid), silentSignal)
        if (response.isSuccessful) {
            Timber.tag("ConferenceActivityViewModel").d("send silent signal successful: %s", response.body())
            success = true
        } else {
            Timber.tag("ConferenceActivityViewModel").d("send silent signal fails: %s", response.body())
        }
    } catch (e: Exception) {
        Timber.tag("ConferenceActivityViewModel").e("send silent signal error: %s", e.stackTraceToString())
    }

    // Called exactly once, after the try/catch, whatever the outcome.
    status(success)
}
