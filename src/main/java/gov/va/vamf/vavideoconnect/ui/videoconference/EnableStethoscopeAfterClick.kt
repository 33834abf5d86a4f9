/*
 * Enables the binding's stethoscope view; nothing here actually suspends.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

suspend fun ConferenceActivity.enableStethoscopeAfterClick() {
    binding.stethoscopeView.isEnabled = true
}
