/*
 * Marks the stethoscope view enabled; no state other than isEnabled changes.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

suspend fun ConferenceActivity.enableStethoscopeAfterStreamFailed() {
    binding.stethoscopeView.isEnabled = true
}
