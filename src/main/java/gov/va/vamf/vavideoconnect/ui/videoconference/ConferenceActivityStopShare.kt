/*
 * Stops the presentation for a remote party, re-enables the stop button, then reports an explicit
 * failure.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import gov.va.vamf.vavideoconnect.R

internal suspend fun ConferenceActivity.stopShare(remoteParty: String) {
    val retval = callService?.stopPresentation(remoteParty)
    binding.stopShareBtn.isEnabled = true
    // A null result, which comes when no call service is bound, shows no dialog.
    if (retval == false) {
        val errorMsg =
            getString(
                R.string.pexip_event_error_dialog_message,
                getString(R.string.pexip_event_stop_presentation)
            )
        openPexipApiErrorDialog(errorMsg)
    }
}
