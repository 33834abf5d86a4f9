/*
 * Opens the Pexip API error dialog with a formatted message whose argument is the livestream-send
 * event string.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import gov.va.vamf.vavideoconnect.R

suspend fun ConferenceActivity.showPexipStreamStartError() {
    openPexipApiErrorDialog(
        getString(
            R.string.pexip_event_error_dialog_message,
            getString(R.string.pexip_event_send_eko_livestream)
        )
    )
}
