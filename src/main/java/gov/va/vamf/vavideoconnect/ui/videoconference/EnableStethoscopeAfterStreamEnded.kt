/*
 * Re-enables the stethoscope view by setting isEnabled to true, nothing else.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

suspend fun ConferenceActivity.enableStethoscopeAfterStreamEnded() {
    binding.stethoscopeView.isEnabled = true
}
