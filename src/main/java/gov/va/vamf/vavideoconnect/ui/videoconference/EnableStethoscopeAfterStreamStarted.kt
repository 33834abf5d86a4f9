/*
 * Enables the stethoscope view; declared suspend though it never suspends.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

suspend fun ConferenceActivity.enableStethoscopeAfterStreamStarted() {
    binding.stethoscopeView.isEnabled = true
}
