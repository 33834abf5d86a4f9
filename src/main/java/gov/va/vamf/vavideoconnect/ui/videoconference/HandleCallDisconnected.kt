/*
 * Tears down the conference first, then opens the disconnected dialog.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

suspend fun ConferenceActivity.handleCallDisconnected() {
    disconnectFromConference()
    openDisconnectedDialog()
}
