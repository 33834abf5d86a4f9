package gov.va.vamf.vavideoconnect.ui.videoconference

private suspend fun ConferenceActivity.enableStethoscopeAfterClickSecond() {
    // Only turns the stethoscope control back on; nothing else changes.
    binding.stethoscopeView.isEnabled = true
}
